/*
 * Keeps a process-wide map from a caller's key to the set of purchased chapter ids, tied to
 * whichever session user was seen last. Each accessor compares its saved user to
 * SessionManager.getCurrentUser() and empties the map when they differ.
 */
package com.cloud.reader.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;

public class PurchaseCache {
    /**
     * Maps hold references, so changing a returned set changes the cached entry itself.
     */
    private static HashMap<String, Set<String>> chapterCache = new HashMap<String, Set<String>>(0);

    /**
     * Captured when the class loads and compared by reference, not equals, so a new user object
     * for the same account still clears the map.
     */
    private static UserInfo2 zoneConfig = SessionManager.getCurrentUser();

    public static Set<String> getCachedChapters(String key) {
        // 登录用户为空或者不等于上次的user，则清空
        if ((zoneConfig == null && SessionManager.getCurrentUser() != null)
                || (zoneConfig != null && zoneConfig != SessionManager.getCurrentUser())) {
            chapterCache.clear();
            zoneConfig = SessionManager.getCurrentUser();
        }
        return chapterCache.get(key);
    }

    /**
     * 使得指定类型的章节缓存失效
     *
     * @param url
     */
    public static void invalidateCache(String url) {
        String lower = url.toLowerCase(Locale.getDefault());

        // Only a URL containing this fixed address drops all entries; any other URL leaves the
        // cache as it is.
        if (lower.indexOf("http://content.reader.example/iphone/bulkshopmonthlydetailv5.aspx") != -1) {
            if (chapterCache != null) {
                chapterCache.clear();
            }
        }
    }

    /**
     * 写入指定书籍的 章节ID缓存
     *
     * @param bookId
     * @param ids
     * @param extendesCache
     */
    public static void putCachedChapters(String bookId, Set<String> ids, boolean extendesCache) {
        // 登录用户为空或者不等于上次的user，则清空
        if ((!extendesCache && zoneConfig == null && SessionManager.getCurrentUser() != null)
                || (zoneConfig != null && zoneConfig != SessionManager.getCurrentUser())) {
            // With extendesCache true, a first non-null user after a null snapshot neither clears
            // nor updates the snapshot, so the next get or has call clears instead.
            chapterCache.clear();
            zoneConfig = SessionManager.getCurrentUser();
        }
        chapterCache.put(bookId, ids);
    }

    public static boolean hasCachedChapters(String bookId) {
        // 登录用户为空或者不等于上次的user，则清空
        if ((zoneConfig == null && SessionManager.getCurrentUser() != null)
                || (zoneConfig != null && zoneConfig != SessionManager.getCurrentUser())) {
            chapterCache.clear();
            zoneConfig = SessionManager.getCurrentUser();
        }

        Set<String> set = chapterCache.get(bookId);
        return set != null;
    }
}
