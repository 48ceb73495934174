/*
 * Serializable model holding one tab name, with a plain getter and setter.
 */
package com.telriza.bollywoodactressalbum.models;

import java.io.Serializable;

public class PageTab implements Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
