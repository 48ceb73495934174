/*
 * Serializable bean for one tab entry, with a getter and setter per field and defaults for label,
 * type and aspect.
 */
package com.telriza.bollywoodactressalbum.models;

import java.io.Serializable;

public final class TabItem implements Serializable {
    private String name;
    private String image;
    private String title;
    private String aid;
    private String pid;
    private String titleid;
    private String body;
    /**
     * These string defaults remain whenever a caller or Gson never sets label or type.
     */
    private String label = "default";
    private String type = "photo";
    /**
     * Because aspect is a primitive float, it is never null and stays 1.0 until it is set.
     */
    private float aspect = 1.0F;
    /**
     * Gson uses the field names isSound and isVibrate as JSON keys, while the accessors are named
     * isSound()/setSound and isVibrate()/setVibrate.
     */
    private boolean isSound, isVibrate;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getImage() {
        return this.image;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getAid() {
        return this.aid;
    }

    public final void setAid(String aid) {
        this.aid = aid;
    }

    public final String getPid() {
        return this.pid;
    }

    public final void setPid(String pid) {
        this.pid = pid;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String body) {
        this.body = body;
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

    public final float getAspect() {
        return this.aspect;
    }

    public final void setAspect(float aspect) {
        this.aspect = aspect;
    }

    public final boolean isSound() {
        return this.isSound;
    }

    public final void setSound(boolean isSound) {
        this.isSound = isSound;
    }

    public final boolean isVibrate() {
        return this.isVibrate;
    }

    public final void setVibrate(boolean isVibrate) {
        this.isVibrate = isVibrate;
    }

    public final String getTitleid() {
        return this.titleid;
    }

    public final void setTitleid(String titleid) {
        this.titleid = titleid;
    }
}
