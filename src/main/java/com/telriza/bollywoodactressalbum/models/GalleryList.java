/*
 * Mutable bean for one gallery entry, holding identifiers, image, title, aspect and display flags,
 * with one getter and, except for time, one setter per field. Gson fills it from server responses
 * and writes it to JSON for the favorites table. Implementing Serializable lets it go through
 * standard Java serialization.
 */
package com.telriza.bollywoodactressalbum.models;

import java.io.Serializable;

public final class GalleryList implements Serializable {
    private String pid;
    private String image;
    private String profile;
    /**
     * The boxed Float stays null when no aspect was given, unlike TabItem's primitive aspect,
     * which defaults to 1.0.
     */
    private Float aspect;
    private String aid;
    /**
     * time has no setter, so in this class it changes only through reflection, such as Gson
     * filling fields from JSON.
     */
    private String time;
    private String name;
    private String title;
    private String titleid;
    /**
     * Gson uses the implicit no-arg constructor, so these initializers run, and "default" and
     * "photo" remain when the JSON omits label or type.
     */
    private String label = "default";
    private String type = "photo";
    private String info;
    /**
     * Both flags start false, and their getters use the get prefix rather than is.
     */
    private boolean favorite;
    private boolean animation;

    public final String getPid() {
        return this.pid;
    }

    public final void setPid(String pid) {
        this.pid = pid;
    }

    public final String getImage() {
        return this.image;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final String getProfile() {
        return this.profile;
    }

    public final void setProfile(String profile) {
        this.profile = profile;
    }

    public final Float getAspect() {
        return this.aspect;
    }

    public final void setAspect(Float aspect) {
        this.aspect = aspect;
    }

    public final String getAid() {
        return this.aid;
    }

    public final void setAid(String aid) {
        this.aid = aid;
    }

    public final String getTime() {
        return this.time;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitleid() {
        return this.titleid;
    }

    public final void setTitleid(String titleid) {
        this.titleid = titleid;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getInfo() {
        return this.info;
    }

    public final void setInfo(String info) {
        this.info = info;
    }

    public final boolean getFavorite() {
        return this.favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final boolean getAnimation() {
        return this.animation;
    }

    public final void setAnimation(boolean animation) {
        this.animation = animation;
    }
}
