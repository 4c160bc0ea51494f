// Stand-in for Google Play services (sign-in and Drive), which no registry serves: signing in always
// succeeds and the user's Drive is kept in a local folder of the app (files/drive).
package com.google.android.gms.drive;

/**
 * What a new Drive item is to be: its title.
 */
public class n {
    final String title;

    n(String title) {
        this.title = title;
    }

    /**
     * Builds a change set.
     */
    public static class a_2 {
        private String title;

        public a_2() {
        }

        /**
         * Sets the title.
         */
        public a_2 d(String title) {
            this.title = title;
            return this;
        }

        public n a() {
            return new n(title);
        }
    }
}
