// Plain stand-in for MapLibre Android's PropertyFactory (the real SDK's native core can't load
// under Robolectric): each property is a name with the value given (plain or Expression).
package org.maplibre.android.style.layers

/**
 * Every value is accepted unchecked as Any, whereas the real overloads take only specific types
 * (colour int or string, Float, Expression) and return typed PropertyValues.
 */
object PropertyFactory {
    fun visibility(value: String) = PropertyValue("visibility", value)
    fun circleColor(value: Any) = PropertyValue("circle-color", value)
    fun circleRadius(value: Any) = PropertyValue("circle-radius", value)
    fun circleStrokeWidth(value: Any) = PropertyValue("circle-stroke-width", value)
    fun circleStrokeColor(value: Any) = PropertyValue("circle-stroke-color", value)
    fun iconImage(value: Any) = PropertyValue("icon-image", value)
    fun iconSize(value: Any) = PropertyValue("icon-size", value)
    fun iconRotate(value: Any) = PropertyValue("icon-rotate", value)
    fun iconRotationAlignment(value: Any) = PropertyValue("icon-rotation-alignment", value)
    fun iconAnchor(value: Any) = PropertyValue("icon-anchor", value)
    fun iconAllowOverlap(value: Any) = PropertyValue("icon-allow-overlap", value)
    fun iconIgnorePlacement(value: Any) = PropertyValue("icon-ignore-placement", value)
    fun textField(value: Any) = PropertyValue("text-field", value)
    fun textSize(value: Any) = PropertyValue("text-size", value)
    fun textOffset(value: Any) = PropertyValue("text-offset", value)
    fun textColor(value: Any) = PropertyValue("text-color", value)
    fun textHaloColor(value: Any) = PropertyValue("text-halo-color", value)
    fun textHaloWidth(value: Any) = PropertyValue("text-halo-width", value)
    fun textAllowOverlap(value: Any) = PropertyValue("text-allow-overlap", value)
    fun textIgnorePlacement(value: Any) = PropertyValue("text-ignore-placement", value)
}
