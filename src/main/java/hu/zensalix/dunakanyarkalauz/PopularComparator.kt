/*
 * Orders by the wrapped comparator and breaks ties by popular, descending.
 */
package hu.zensalix.dunakanyarkalauz

import hu.zensalix.dunakanyarkalauz.MainActivity.Place

class PopularComparator(private val comparator: Comparator<Place>) : Comparator<Place> {
    override fun compare(a: Place, b: Place): Int = comparator.compare(a, b).takeIf { it != 0 }
        ?: compareValues(b.popular, a.popular)
}
