/*
 * Gson model whose tab list arrives nested under a result object of the same type.
 */
package com.telriza.bollywoodactressalbum.models;

import java.util.List;

public class PageTabResponse {
    private PageTabResponse result;
    private List<PageTab> tabs;

    public PageTabResponse getResult() {
        return result;
    }


    public List<PageTab> getTabs() {
        return tabs;
    }
}
