package com.lanvavia.a_man.keeper.helpers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.activities.MakeNote;
import com.lanvavia.a_man.keeper.activities.MakeTodo;
import com.lanvavia.a_man.keeper.models.LockerCredentials;
import com.lanvavia.a_man.keeper.models.MyEditText;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class HandleSecureNotificationClick extends AppCompatActivity {
    private Dialog dialog;
    private NoteTodoRecording notificatedAtionItem;
    private LockerCredentials credentials;
    private MyEditText cred;
    private CoordinatorLayout coord;
    private Realm rNoteDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        rNoteDb = Realm.getInstance(new RealmConfiguration.Builder(this).name("notes.realm").build());
        // The item is looked up by its uuid field. The same "passeduuid" key is used again when
        // the editor is launched below.
        notificatedAtionItem = rNoteDb.where(NoteTodoRecording.class).equalTo("uuid", intent.getStringExtra("passeduuid")).findFirst();
        credentials = rNoteDb.where(LockerCredentials.class).findFirst();
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_locker_login);
        coord = dialog.findViewById(R.id.vault_cl);
        Button enter = dialog.findViewById(R.id.vault_enter);
        cred = dialog.findViewById(R.id.vault_credential);
        Button forgot = dialog.findViewById(R.id.vault_forgot);
        // The shared locker layout has a recovery button; it is hidden here, and only the enter
        // button gets a listener.
        forgot.setVisibility(View.GONE);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact, case-sensitive comparison of the typed text with the single stored
                // password.
                if (cred.getText().toString().contentEquals(credentials.getPassword())) {
                    if (notificatedAtionItem.isNote()) {
                        Intent intent = new Intent(getApplicationContext(), MakeNote.class);
                        intent.putExtra("passeduuid", notificatedAtionItem.getUuid());
                        NoteTodoRecording.isNew = false;
                        startActivity(intent);
                    } else if (notificatedAtionItem.isTodo()) {
                        Intent intent = new Intent(getApplicationContext(), MakeTodo.class);
                        intent.putExtra("passeduuid", notificatedAtionItem.getUuid());
                        NoteTodoRecording.isNew = false;
                        startActivity(intent);
                    }
                    // Dismissing the dialog and finishing the activity removes the prompt, so Back
                    // from the editor does not return to it.
                    dialog.dismiss();
                    finish();
                } else {
                    // On a wrong password the dialog stays open. The snackbar is anchored to the
                    // coordinator inside the dialog, and its "ok" action puts focus back on the
                    // password field.
                    Snackbar.make(coord, "Password incorrect", Snackbar.LENGTH_LONG)
                            .setAction("ok", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cred.requestFocus();
                                }
                            })
                            .setActionTextColor(Color.YELLOW).show();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Realm opened in onCreate, which the fields above were read from.
        rNoteDb.close();
    }
}
