/*
 * Read-only login reply holding a token and a nested reply of the same type in result.
 */
package com.telriza.bollywoodactressalbum.models;

public class LoginResponse {
    private LoginResponse result;
    private String token;

    public LoginResponse getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }
}
