/*
 * Tracks a position in a list; index starts at 0, and hasMore stays true while index < size.
 */
package app.net;

import java.util.ArrayList;

/**
 * Simple cursor over an ArrayList of items.
 */
public final class ListCursor {
    public final ArrayList items;
    public int index;

    public ListCursor(ArrayList list) {
        this.items = list;
        index = 0;
    }

    public final boolean hasMore() {
        return index < items.size();
    }
}
