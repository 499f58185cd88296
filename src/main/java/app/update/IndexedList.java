/*
 * Holds a read-only view of a list together with a separately supplied count, which is not checked
 * against the list's size.
 */
package app.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 不可变索引列表。
 */
public final class IndexedList {
    public final List items;
    public final int count;

    public IndexedList(ArrayList items, int count) {
        this.items = Collections.unmodifiableList(items);
        this.count = count;
    }
}
