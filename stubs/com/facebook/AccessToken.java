package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken (the sign-in service can't be reached here): the
 * current sign-in, of which there is none, so getCurrentAccessToken() is null until something
 * sets one; LoginManager.logOut() clears it.
 */
public final class AccessToken {

    private static AccessToken atual;

    private AccessToken() {}

    public static synchronized AccessToken getCurrentAccessToken() {
        return atual;
    }

    public static synchronized void setCurrentAccessToken(final AccessToken accessToken) {
        atual = accessToken;
    }
}
