/*
 * Immutable holder for what one handshake produces: the device id sent as the token, the ECDH
 * session key used to sign requests, the auth flag and any raw labels value.
 */
package com.selleto.square.api;

import javax.crypto.SecretKey;

public class SquareSession {
    private final String deviceD;
    private final SecretKey secretKey;
    private final boolean auth;
    private final Object labels;

    public SquareSession(String deviceD, SecretKey secretKey, boolean auth, Object labels) {
        this.deviceD = deviceD;
        this.secretKey = secretKey;
        this.auth = auth;
        this.labels = labels;
    }

    public String getDeviceD() { return deviceD; }
    public SecretKey getSecretKey() { return secretKey; }
    public boolean isAuth() { return auth; }
    public Object getLabels() { return labels; }
}
