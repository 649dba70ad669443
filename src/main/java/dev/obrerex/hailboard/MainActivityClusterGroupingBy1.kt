package dev.obrerex.hailboard

public class MainActivityClusterGroupingBy1(private val source: Iterable<Hail>) : Grouping<Hail, String> {
    public override fun sourceIterator(): Iterator<Hail> = source.iterator()
    public override fun keyOf(element: Hail): String {
        // Reports without a city are grouped under their county, suffixed "Co".
        return if (element.city.isEmpty()) "${element.county} Co" else element.city
    }
}
