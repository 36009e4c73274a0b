/*
 * Orders by the wrapped comparator and breaks ties by popular, descending. Every element must be a
 * MainActivity.Place.
 */
package hu.zensalix.dunakanyarkalauz

class PopularComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = comparator.compare(a, b).takeIf { it != 0 }
        ?: compareValues((b as MainActivity.Place).popular, (a as MainActivity.Place).popular)
}
