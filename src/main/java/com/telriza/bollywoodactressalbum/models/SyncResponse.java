/*
 * Gson model for synced favorites, where the wrapper's result carries list. Each ListItems entry
 * gives one album's aid and name together with the GalleryList photos stored under it.
 */
package com.telriza.bollywoodactressalbum.models;

import java.util.List;

public class SyncResponse {
    private List<ListItems> list;
    private SyncResponse result;

    public SyncResponse getResult() {
        return result;
    }

    public List<ListItems> getList() {
        return list;
    }

    public class ListItems {
        private String aid, name;
        private List<GalleryList> photos;

        public String getAid() {
            return aid;
        }

        public String getName() {
            return name;
        }

        public List<GalleryList> getPhotos() {
            return photos;
        }

    }
}
