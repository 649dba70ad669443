/*
 * Supplies a Kotlin Grouping that keys each hail report by its city.
 */
package dev.obrerex.hailboard

class ClusterGroupingByCity(private val source: Iterable<Hail>) : Grouping<Hail, String> {
    override fun sourceIterator(): Iterator<Hail> = source.iterator()
    override fun keyOf(element: Hail): String {
        // An empty city is keyed by its county plus " Co" instead.
        return if (element.city.isEmpty()) "${element.county} Co" else element.city
    }
}
