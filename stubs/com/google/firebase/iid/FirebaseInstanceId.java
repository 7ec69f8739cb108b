package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (the push registration service can't be reached
 * here): getToken() gives this install's token, made once at random and kept for the process.
 */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCIA = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "")
            + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCIA;
    }

    public String getToken() {
        return token;
    }
}
