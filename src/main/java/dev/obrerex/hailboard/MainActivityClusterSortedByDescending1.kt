package dev.obrerex.hailboard

public class MainActivityClusterSortedByDescending1<T>(private val reports: List<Hail>) : Comparator<T> {
    /**
     * Elements are indices into reports, and comparing b before a puts the largest size first.
     */
    public override fun compare(a: T, b: T): Int = compareValues(reports[b as Int].size, reports[a as Int].size)
}
