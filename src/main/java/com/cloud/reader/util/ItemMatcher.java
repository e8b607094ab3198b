package com.cloud.reader.util;

import org.a.b.a.o;

/**
 * Predicate over items; returns true when the item matches.
 */
public interface ItemMatcher {
    public boolean matches(o item);
}
