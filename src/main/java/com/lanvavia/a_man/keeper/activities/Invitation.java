/*
 * Reads the "title" and "message" extras, falls back to built-in texts when either is empty,
 * launches the app-invite intent, and finishes once its result arrives. Request code 123 links the
 * launch to the result check.
 */
package com.lanvavia.a_man.keeper.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.lanvavia.a_man.keeper.R;

/**
 * Starts the Google app-invite flow, then closes itself once the flow has answered.
 */
public class Invitation extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String title = in.getStringExtra("title");
        String message = in.getStringExtra("message");

        // Both extras must be present, since isEmpty is called on them. One empty value replaces
        // both, e.g. a custom title with an empty message still ends up with the default title.
        if ((title.isEmpty()) || (message.isEmpty())) {
            title = "Invite friend";
            message = "Install NoteKeeper buddy.\nIts simple and awesome!";
        }
        
        // Build the app invite intent
        Intent intent = new AppInviteInvitation.IntentBuilder(title)
                .setMessage(message)
                .setCustomImage(Uri.parse("android.resource://com.lanvavia.a_man.keeper/2130903040"))
                .build();
        startActivityForResult(intent, 123);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored. Any result other than OK, including a
        // cancel, shows the error toast before the screen closes.
        if (requestCode == 123) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, R.string.invitation_error, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }
}
