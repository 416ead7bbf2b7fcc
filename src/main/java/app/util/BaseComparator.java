/*
 * Orders tank fish by their preview depth, nearest to the back first.
 */
package app.util;

import app.gameutil.NumberUtils;
import app.widget.DepthSortedItem;

import java.util.Comparator;

public final class BaseComparator implements Comparator {
    public final int compare(Object a, Object b) {
        return NumberUtils.compareValues(((DepthSortedItem) a).getPreviewDepthZ(), ((DepthSortedItem) b).getPreviewDepthZ());
    }
}
