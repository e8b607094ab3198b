/*
 * Predicate that decides whether a single zip archive entry matches.
 */
package com.cloud.reader.util;

import org.apache.tools.zip.ZipEntry;

public interface ItemMatcher {
    public boolean matches(ZipEntry item);
}
