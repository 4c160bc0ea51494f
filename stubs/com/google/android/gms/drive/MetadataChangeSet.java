// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

/**
 * What a new Drive item is to be: its title.
 */
public class MetadataChangeSet {
    final String title;

    MetadataChangeSet(String title) {
        this.title = title;
    }

    /**
     * Builds a change set.
     */
    public static class Builder {
        private String title;

        public Builder() {
        }

        /**
         * Sets the title.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
