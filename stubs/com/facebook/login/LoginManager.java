package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK's LoginManager (the sign-in service can't be reached here):
 * logOut() clears the current sign-in.
 */
public class LoginManager {

    private static final LoginManager INSTANCIA = new LoginManager();

    LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCIA;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
