// Stand-in for io.realm.RealmConfiguration (old API: Builder(Context).name(...).build()). A
// configuration names one store: the realm name inside the app's files directory.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";

        public Builder(Context context) {
            directory = context.getFilesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name).getAbsolutePath());
        }
    }
}
