/*
 * Orders repeaters by ascending distanceM, nearest first, via compareValues.
 */
package com.calledor.arpt.ui

import com.calledor.arpt.data.Repeater

class RepeaterDistanceComparator : Comparator<Repeater> {
    override fun compare(o1: Repeater, o2: Repeater): Int = compareValues(o1.distanceM, o2.distanceM)
}
