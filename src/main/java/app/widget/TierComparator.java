/*
 * Orders items by a wrapped comparator and, only when it reports a tie, by each item's orig value.
 */
package app.widget;

import app.gameutil.NumberUtils;
import app.util.BaseComparator;

import java.util.Comparator;

/**
 * Comparator that orders by the delegate, then by original index
 * as a tiebreaker.
 */
public final class TierComparator implements Comparator {
    public final BaseComparator delegate;

    public TierComparator(BaseComparator delegate) {
        this.delegate = delegate;
    }

    public final int compare(Object a, Object b) {
        int cmp = delegate.compare(a, b);
        if (cmp != 0) return cmp;
        // Both arguments must be DepthSortedItem instances here, or the casts throw
        // ClassCastException.
        return NumberUtils.compareValues(((DepthSortedItem) a).orig, ((DepthSortedItem) b).orig);
    }
}
