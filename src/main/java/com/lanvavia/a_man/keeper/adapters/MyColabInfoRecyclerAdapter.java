/*
 * Shows the users one item is shared with, and removes a user by editing Firebase Realtime
 * Database under the "shares" node. Emails serve as keys with every '.' turned into ',', because
 * Firebase keys may not contain dots. A removal is a chain of single reads and full writes. When
 * more users remain, the removed user's item list gets this item's shared flag cleared, the user
 * is taken out of the log's sharedWith, and the log is saved. When the last user goes, the owner's
 * item list and data entry are marked unshared as well before the log is saved. Database access
 * goes through MainActivity's mDatabase, and rows are redrawn only after the log write completes.
 */
package com.lanvavia.a_man.keeper.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.models.SharedItem;
import com.lanvavia.a_man.keeper.models.SharedItemLog;
import com.lanvavia.a_man.keeper.models.UserName;

import java.util.ArrayList;

public class MyColabInfoRecyclerAdapter extends RecyclerView.Adapter<MyColabInfoRecyclerAdapter.MyColabIViewHolder> {
    /**
     * Taken from the log's getSharedWith() when the adapter is built; rows and the click handler
     * index into it.
     */
    public ArrayList<UserName> users;
    private LayoutInflater inflater;
    /**
     * Set only when the context's class is exactly MainActivity; getClass comparison does not
     * accept a subclass. removeUser reaches the database through it.
     */
    private MainActivity mainActivity = null;
    private Context mContext;
    private SharedItemLog sharedItemLog;
    /**
     * One dialog serves every removal. It is dismissed when the chain ends, whether it ends in
     * success or in removeFailed.
     */
    private ProgressDialog progressDialog;

    public MyColabInfoRecyclerAdapter(Context c, SharedItemLog shareItemLog) {
        this.mContext = c;
        this.sharedItemLog = shareItemLog;
        this.users = shareItemLog.getSharedWith();
        inflater = LayoutInflater.from(this.mContext);

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("Just a sec");
        progressDialog.setMessage("removing user from shared list");
        // The user may close the dialog; the pending database calls carry on regardless.
        progressDialog.setCancelable(true);

        if (c.getClass() == MainActivity.class)
            mainActivity = (MainActivity) c;
    }

    public class MyColabIViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, email;
        ImageView remove;

        public MyColabIViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.email = itemView.findViewById(R.id.email);
            this.remove = itemView.findViewById(R.id.remove);
            this.remove.setOnClickListener(MyColabIViewHolder.this);
        }

        /**
         * position is not used; the row shows only name and email.
         */
        public void setData(UserName current, int position) {
            this.name.setText(current.getName());
            this.email.setText(current.getEmail());
        }

        @Override
        public void onClick(View v) {
            // A row that is being removed has no position any more; a second tap on it is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (v.getId()) {
                case R.id.remove:
                    // The name is read for the toast before removeUser starts any database work.
                    Toast.makeText(mContext, "Removing " + users.get(getAdapterPosition()).getName(), Toast.LENGTH_SHORT).show();
                    removeUser(getAdapterPosition());
                    break;
            }
        }
    }

    @Override
    public MyColabIViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_colab_info, parent, false);
        return new MyColabIViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyColabIViewHolder holder, int position) {
        UserName currentUser = users.get(position);
        holder.setData(currentUser, position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    private void removeUser(int adapterPosition) {
        // The user is kept, not the position: the list may shrink before the writes complete.
        final UserName user = users.get(adapterPosition);
        // The size is checked before anything changes. With two or more users, only the removed
        // user's side and the log change; with exactly one, the item stops being shared at all, so
        // the owner's records are updated too.
        if (users.size() > 1) {
            progressDialog.show();
            mainActivity.mDatabase.child("shares")
                    .child(user.getEmail().replace(".", ","))
                    .child("items").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The whole items node is read, and entries are copied in order, with only
                    // this item's entry flagged unshared. setValue with the list then replaces the
                    // node, and Firebase stores its children under the keys "0", "1" and so on.
                    ArrayList<SharedItem> items = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        SharedItem shareItem = child.getValue(SharedItem.class);
                        // Entries are matched to the log by item id, compared as text.
                        if (shareItem.getItemId().contentEquals(sharedItemLog.getItemId())) {
                            shareItem.setShared(false);
                        }
                        items.add(shareItem);
                    }
                    mainActivity.mDatabase.child("shares")
                            .child(user.getEmail().replace(".", ","))
                            .child("items").setValue(items).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The log is rewritten only after the user's items write succeeds.
                            if (!task.isSuccessful()) {
                                removeFailed(user);
                                return;
                            }
                            // The removed object is the user captured at click time, so later
                            // changes to positions do not pick a different entry.
                            sharedItemLog.getSharedWith().remove(user);
                            // The log is stored at shares/<owner key>/log/<item id>, and the whole
                            // object is written, including the shortened sharedWith.
                            mainActivity.mDatabase.child("shares")
                                    .child(sharedItemLog.getOwner().replace(".", ","))
                                    .child("log").child(sharedItemLog.getItemId()).setValue(sharedItemLog)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // This write's success is not checked: the dialog
                                            // closes and the rows redraw in either case.
                                            progressDialog.dismiss();
                                            // The rows are redrawn only after the log write
                                            // finishes, so the list stays unchanged while the
                                            // writes are pending.
                                            notifyDataSetChanged();
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled or refused read ends the removal before anything has been
                    // written.
                    removeFailed(user);
                }
            });
        } else {
            mainActivity.mDatabase.child("shares")
                    .child(user.getEmail().replace(".", ","))
                    .child("items").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ArrayList<SharedItem> items = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        SharedItem shareItem = child.getValue(SharedItem.class);
                        if (shareItem.getItemId().contentEquals(sharedItemLog.getItemId())) {
                            shareItem.setShared(false);
                        }
                        items.add(shareItem);
                    }
                    mainActivity.mDatabase.child("shares")
                            .child(user.getEmail().replace(".", ","))
                            .child("items").setValue(items).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                removeFailed(user);
                                return;
                            }
                            // Once the user's copy is saved, the owner's own item list is read and
                            // the same item is flagged there.
                            mainActivity.mDatabase.child("shares")
                                    .child(sharedItemLog.getOwner().replace(".", ","))
                                    .child("items").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    ArrayList<SharedItem> items = new ArrayList<>();
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                                        SharedItem shareItem = child.getValue(SharedItem.class);
                                        if (shareItem.getItemId().contentEquals(sharedItemLog.getItemId())) {
                                            shareItem.setShared(false);
                                        }
                                        items.add(shareItem);
                                    }
                                    // The owner's list is written back whole, in the same way as
                                    // the user's list.
                                    mainActivity.mDatabase.child("shares")
                                            .child(sharedItemLog.getOwner().replace(".", ","))
                                            .child("items").setValue(items).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (!task.isSuccessful()) {
                                                removeFailed(user);
                                                return;
                                            }
                                            // The shared flag's write is not awaited. The log
                                            // write below starts straight away, without waiting
                                            // for its result.
                                            mainActivity.mDatabase.child("shares")
                                                    .child(sharedItemLog.getOwner().replace(".", ","))
                                                    .child("data").child(sharedItemLog.getItemId()).child("shared").setValue(false);
                                            // From here on, the last-user branch ends just as the
                                            // other branch does: drop the user, save the log, then
                                            // redraw.
                                            sharedItemLog.getSharedWith().remove(user);
                                            mainActivity.mDatabase.child("shares")
                                                    .child(sharedItemLog.getOwner().replace(".", ","))
                                                    .child("log").child(sharedItemLog.getItemId()).setValue(sharedItemLog)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // Closes the dialog and redraws after the log write,
                                                            // whatever that write's result.
                                                            progressDialog.dismiss();
                                                            notifyDataSetChanged();
                                                        }
                                                    });
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // A failed read of the owner's list leaves the user's updated
                                    // copy in place and stops there.
                                    removeFailed(user);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    removeFailed(user);
                }
            });
        }
    }

    /**
     * A read or write that failed stops the removal there; the dialog closes and says so.
     */
    private void removeFailed(UserName user) {
        // dismiss is called even if the dialog was never shown, so one path covers both branches.
        progressDialog.dismiss();
        Toast.makeText(mContext, "Could not remove " + user.getName(), Toast.LENGTH_SHORT).show();
    }
}
