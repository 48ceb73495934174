/*
 * Gson model where result holds album entries, each with aid, name and its photos; getList reads
 * the photos key.
 */
package com.telriza.bollywoodactressalbum.models;

import java.util.List;

public class SyncFavoritesResponse {
    private List<SyncFavoritesResponse> result;
    private List<GalleryList> photos;
    private String name, aid;


    public List<GalleryList> getList() {
        return photos;
    }

    public List<SyncFavoritesResponse> getResult() {
        return result;
    }

    public String getAid() {
        return aid;
    }

    public String getName() {
        return name;
    }
}
