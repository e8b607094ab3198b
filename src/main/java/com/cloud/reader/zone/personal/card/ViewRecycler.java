package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * A container of views with same type and recycling strategy.
 * 
 * @param <T> The type of item bound by {@link #createView(android.content.Context, int, int, Object)}.
 * @param <V> The type of view that is able to create by {@link #createView(android.content.Context, int, int, Object)}.
 */
public abstract class ViewRecycler<T, V extends View> {

    /**
     * Released views, handed out oldest first by acquire.
     */
    private final ArrayList<V> pool;

    public ViewRecycler() {
        pool = new ArrayList<V>();
    }

    public final V acquire() {
        // Returns null when empty; this class never calls createView itself.
        return !pool.isEmpty() ? pool.remove(0) : null;
    }

    /**
     * Duplicates are not checked; releasing one view twice lets acquire return it twice.
     */
    public final void release(V item) {
        pool.add(item);
    }

    public final void clear() {
        pool.clear();
    }

    public abstract V createView(Context context, int index, int total, T item);

}
