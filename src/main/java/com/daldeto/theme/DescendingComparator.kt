/*
 * Sorts catalogue cells by their time field.
 */
package com.daldeto.theme

/**
 * Orders cells newest first, by their time.
 */
class DescendingComparator: Comparator<DataCell> {

    override fun compare(first: DataCell, second: DataCell): Int {
        // The operands are swapped, so times 5 and 9 compare 9 with 5, which is positive, and the
        // cell with 9 sorts first.
        return second.time.compareTo(first.time)
    }

}
