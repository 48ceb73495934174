package com.google.firebase.appindexing;

/**
 * Stand-in for firebase-appindexing's Indexable (no registry serves that library): a name and a URL.
 */
public interface Indexable {
    /**
     * The library's Indexable has no such getters; this stub exposes name and URL.
     */
    String getName();

    String getUrl();

    class Builder {
        private String name;
        private String url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            final String name = this.name;
            final String url = this.url;
            return new Indexable() {
                public String getName() {
                    return name;
                }

                public String getUrl() {
                    return url;
                }
            };
        }
    }
}
