// Plain stand-in for MapLibre Android's style layers (the real SDK's native core can't load
// under Robolectric): a layer keeps its source and the properties it was given.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue(val name: String, val value: Any)

open class Layer(val id: String, val sourceId: String) {
    val properties = mutableMapOf<String, Any>()
    var minZoom = 0f

    fun setProperties(vararg values: PropertyValue) {
        values.forEach { properties[it.name] = it.value }
    }

    fun withProperties(vararg values: PropertyValue): Layer = apply { setProperties(*values) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    var sourceLayer = ""
    private var filter: Expression? = null

    fun setFilter(filter: Expression) {
        this.filter = filter
    }
}
