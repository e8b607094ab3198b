package com.talvevik.android.support.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * You can of course create your own implementation of a view recycler for your needs.
 */
public class ViewRecycler
{
    /**
     * Each view type maps to its own list of spare views; a list is created on first use by either
     * method.
     */
    private final Map<String, List<View>> viewsByType = new HashMap<>();

    private String viewTypeKey(int viewType)
    {
        return String.format(Locale.getDefault(), "view_type_%1$s", viewType);
    }

    // Get a recycled view for a specified view type if there is one. Else, returns null.
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public <V extends View> V getRecycledView(int viewType)
    {
        List<View> views = viewsByType.get(viewTypeKey(viewType));
        if (views == null)
        {
            views = new ArrayList<>();
            viewsByType.put(viewTypeKey(viewType), views);
        }
        // Hands out the oldest view first. The cast is unchecked, so asking for the wrong type
        // fails at the caller.
        return !views.isEmpty() ? (V) views.remove(0) : null;
    }

    // Add a view to the recycler for a specified view type.
    public void addRecycledView(int viewType, View view)
    {
        List<View> views = viewsByType.get(viewTypeKey(viewType));
        if (views == null)
        {
            views = new ArrayList<>();
            viewsByType.put(viewTypeKey(viewType), views);
        }
        // Duplicates are not checked; a view added twice can be handed out twice.
        views.add(view);
    }
}
