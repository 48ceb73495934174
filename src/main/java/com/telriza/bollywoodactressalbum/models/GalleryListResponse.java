/*
 * Gson model used both as the outer wrapper and as the nested result object, with the payload
 * fields read from the inner one.
 */
package com.telriza.bollywoodactressalbum.models;

import java.util.List;

public class GalleryListResponse {
    private List<GalleryList> list;
    private GalleryListResponse result;
    /**
     * page stays -1 when the JSON has no page key.
     */
    private int page=-1;
    private GalleryList album;

    public int getPage() {
        return page;
    }

    public GalleryListResponse getResult() {
        return result;
    }

    public List<GalleryList> getList() {
        return list;
    }

    public GalleryList getAlbum() {
        return album;
    }
}
