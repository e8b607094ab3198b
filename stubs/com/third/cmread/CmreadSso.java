/*
 * Stands in for com.third.cmread.CmreadSso of the China Mobile reading (CMRead) SDK, which is not
 * served. Without the SDK there is no CMRead account: no access token is ever issued, and a chapter
 * fetch answers with a message instead of chapter text.
 */
package com.third.cmread;

import com.third.cmread.api.ChapterResponse;
import com.third.cmread.api.SsoRequest;

public final class CmreadSso {

    /** Message of every fetch while the CMRead service cannot be reached. */
    public static final String NOT_AVAILABLE = "CMRead service not available";

    private CmreadSso() {
    }

    /** Fills response before returning; it gets no chapter, only the reason. */
    public static void fetchChapter(String bookId, String chapterId, ChapterResponse response) {
        response.setResult(null, NOT_AVAILABLE);
    }

    /** No token request can succeed without the CMRead service, so there is never a token. */
    public static String getAccessToken() {
        return null;
    }

    /** Prepares request for this user; execute() then asks for the token. */
    public static void requestSsoToken(String userId, String nickname, SsoRequest request) {
        request.setUser(userId, nickname);
    }
}
