/*
 * Orders spark points by ascending timeMs; equal times compare as equal.
 */
package com.sollano.wear

internal class SparkPointTimeComparator : Comparator<WearGlucoseStore.SparkPoint> {
    override fun compare(a: WearGlucoseStore.SparkPoint, b: WearGlucoseStore.SparkPoint): Int =
        compareValues(a.timeMs, b.timeMs)
}
