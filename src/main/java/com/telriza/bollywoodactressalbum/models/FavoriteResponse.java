/*
 * Read-only result of a favorite request: a status, a message and a nested result of the same
 * type.
 */
package com.telriza.bollywoodactressalbum.models;

public class FavoriteResponse {
    /**
     * The nested result may itself nest further; getResult returns null when it is absent.
     */
    private FavoriteResponse result;
    private int status;
    private String message;

    public FavoriteResponse getResult() {
        return result;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
