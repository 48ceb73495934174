package com.google.firebase.appindexing;

/**
 * Stand-in for firebase-appindexing's Action (no registry serves that library): what the user does
 * (its type), on which object (a title and a URL). Two actions with the same parts are equal, so the
 * action that ends is the one that started.
 */
public final class Action {
    private final String type;
    private final String name;
    private final String url;

    public Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) return false;
        Action other = (Action) o;
        return type.equals(other.type) && name.equals(other.name) && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return (type + name + url).hashCode();
    }
}
