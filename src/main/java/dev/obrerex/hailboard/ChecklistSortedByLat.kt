package dev.obrerex.hailboard

/** Orders the checklist's doors by latitude, ascending. */
class ChecklistSortedByLat : Comparator<Door> {
    /**
     * Sorts south to north; equal latitudes compare as equal.
     */
    override fun compare(a: Door, b: Door): Int =
        compareValues(a.lat, b.lat)
}
