/*
 * Orders indices into the reports list so that the largest size comes first.
 */
package dev.obrerex.hailboard

class ClusterSortedBySizeDescending(private val reports: List<Hail>) : Comparator<Int> {
    /**
     * Comparing b before a makes the order descending.
     */
    override fun compare(a: Int, b: Int): Int = compareValues(reports[b].size, reports[a].size)
}
