// Stand-in for Realm's RealmConfiguration: names the Realm file in the app's files folder.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder() {
            if (Realm.filesDir == null) {
                throw new IllegalStateException("Call Realm.init(Context) first");
            }
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * The version is ignored here, unlike Realm, which records it and checks for needed
         * migrations.
         */
        public Builder schemaVersion(long version) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.filesDir, name).getPath());
        }
    }
}
