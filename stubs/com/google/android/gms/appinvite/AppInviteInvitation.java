// Stand-in for com.google.android.gms.appinvite.AppInviteInvitation (Google Play services App
// Invites). IntentBuilder makes the Intent that opens the invite screen, carrying the title,
// message and image; the invite service itself is not part of the stand-in.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    public static final String EXTRA_TITLE = "com.google.android.gms.appinvite.TITLE";
    public static final String EXTRA_MESSAGE = "com.google.android.gms.appinvite.MESSAGE";
    public static final String EXTRA_CUSTOM_IMAGE = "com.google.android.gms.appinvite.CUSTOM_IMAGE";

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION_APP_INVITE);

        public IntentBuilder(CharSequence title) {
            intent.putExtra(EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            intent.putExtra(EXTRA_CUSTOM_IMAGE, imageUri);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
