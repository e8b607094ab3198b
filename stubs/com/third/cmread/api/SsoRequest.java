/*
 * Stands in for com.third.cmread.api.SsoRequest of the China Mobile reading (CMRead) SDK, which
 * is not served: the synchronous request for a CMRead access token. With no CMRead service there
 * is no token to obtain, so execute leaves CmreadSso.getAccessToken() empty.
 */
package com.third.cmread.api;

public class SsoRequest {
    private String userId;
    private String nickname;

    public void setUser(String userId, String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }

    /** Blocks until the request is done; the service is not reachable, so no token results. */
    public void execute() {
    }
}
