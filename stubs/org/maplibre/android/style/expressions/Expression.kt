// Plain stand-in for MapLibre Android's style expressions (the real SDK's native core can't
// load under Robolectric): an expression keeps its operator and arguments.
package org.maplibre.android.style.expressions

class Expression(val operator: String, vararg val arguments: Any) {
    class Stop(val value: Any, val output: Any)

    companion object {
        fun get(key: String) = Expression("get", key)
        fun literal(value: Any) = Expression("literal", value)
        fun toColor(input: Expression) = Expression("to-color", input)
        fun stop(value: Any, output: Any) = Stop(value, output)
        fun match(input: Expression, defaultOutput: Expression, vararg stops: Stop) =
            Expression("match", input, *stops.flatMap { listOf(it.value, it.output) }.toTypedArray(), defaultOutput)
    }
}
