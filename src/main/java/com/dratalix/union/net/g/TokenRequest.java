/*
 * Carries the token to exchange for a user, plus an optional extension; JobsTest expects the
 * extension echoed back.
 */
package com.dratalix.union.net.g;

public class TokenRequest {
    private String token;
    private String extension;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
