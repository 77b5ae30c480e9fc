/*
 * Lists backed-up items in cards showing title, content and date, each with delete and restore
 * icons. The context must be a BackupDetail activity, because the constructor casts it to one. A
 * tap on either icon goes back to that activity's askOneMoreTime, passing a prompt, a code (1 for
 * delete, 2 for restore) and the row's item, so confirming and carrying out the action happen
 * there. updateList only replaces the list reference and sends no notify call, so the rows change
 * when the RecyclerView is next told to redraw.
 */
package com.lanvavia.a_man.keeper.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.activities.BackupDetail;
import com.lanvavia.a_man.keeper.helpers.MyUtils;
import com.lanvavia.a_man.keeper.models.NoteTodoRecordingPojo;

import java.util.ArrayList;

public class MyBackupDetailAdapter extends RecyclerView.Adapter<MyBackupDetailAdapter.MyBackupDetailViewHolder> {
    public ArrayList<NoteTodoRecordingPojo> dataList;
    private LayoutInflater inflater;
    private Context context;
    private BackupDetail backupDetail;

    public MyBackupDetailAdapter(Context context, ArrayList<NoteTodoRecordingPojo> dataList) {
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Throws ClassCastException when the context is any other kind of object.
        backupDetail = (BackupDetail) context;
    }

    @Override
    public MyBackupDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recycler_backup_detail_item, parent, false);
        return new MyBackupDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyBackupDetailViewHolder holder, int position) {
        final NoteTodoRecordingPojo currentData = dataList.get(position);
        // setData receives the position but draws only from the item.
        holder.setData(currentData, position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void updateList(ArrayList<NoteTodoRecordingPojo> results) {
        dataList = results;
    }

    public class MyBackupDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title, date, content;
        private CardView card;
        private ImageView delete, restore;

        public MyBackupDetailViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_title);
            date = itemView.findViewById(R.id.list_date);
            content = itemView.findViewById(R.id.list_content);
            card = itemView.findViewById(R.id.card_backup_detail);
            delete = itemView.findViewById(R.id.backup_delete);
            restore = itemView.findViewById(R.id.backup_restore);
            // Both icons are tinted black whatever the card's background colour is.
            delete.setColorFilter(Color.parseColor("#000000"));
            restore.setColorFilter(Color.parseColor("#000000"));
            delete.setOnClickListener(MyBackupDetailViewHolder.this);
            restore.setOnClickListener(MyBackupDetailViewHolder.this);
            // The whole row is registered too, but onClick acts only on the delete and restore
            // ids.
            itemView.setOnClickListener(MyBackupDetailViewHolder.this);
        }

        public void setData(NoteTodoRecordingPojo currentData, int position) {
            // getColor must return a string Color.parseColor accepts, such as "#RRGGBB"; anything
            // else throws IllegalArgumentException.
            card.setCardBackgroundColor(Color.parseColor(currentData.getColor()));
            // An empty title or content shows a placeholder text instead of a blank line.
            if (currentData.getTitle().length() > 0) {
                title.setText(currentData.getTitle());
            } else {
                title.setText("*no title*");
            }

            if (currentData.getContent().length() > 0) {
                content.setText(currentData.getContent());
            } else {
                content.setText("*no content or description*");
            }

            // The date is formatted only when the alarm string is exactly one character long. Any
            // other length, including an empty string, shows "*date unknown*".
            if (currentData.getAlarm().length() == 1) {
                date.setText(MyUtils.makeDateFromMillis(currentData.getDate()));
            } else {
                date.setText("*date unknown*");
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so the item passed on is the one the row
            // shows now, even after inserts or removals above it.
            switch (v.getId()) {
                case R.id.backup_delete:
                    backupDetail.askOneMoreTime("Delete?", "This item will be deleted from the cloud", 1,
                            dataList.get(getAdapterPosition()));
                    break;
                case R.id.backup_restore:
                    backupDetail.askOneMoreTime("Restore?", "This item will be restored on device", 2,
                            dataList.get(getAdapterPosition()));
                    break;
            }
        }
    }
}
