package com.lanvavia.a_man.keeper.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.activities.Locker;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.MakeAudioNote;
import com.lanvavia.a_man.keeper.activities.MakeNote;
import com.lanvavia.a_man.keeper.activities.MakeTodo;
import com.lanvavia.a_man.keeper.activities.RecycleBin;
import com.lanvavia.a_man.keeper.helpers.AudioBackgroundService;
import com.lanvavia.a_man.keeper.helpers.MyUtils;
import com.lanvavia.a_man.keeper.models.MyRecyclerView;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;
import com.lanvavia.a_man.keeper.models.TodoHolder;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyMainRecyclerAdapter extends RecyclerView.Adapter<MyMainRecyclerAdapter.MyViewHolder> {
    /**
     * Records in display order. An index into this list is the adapter position used by every
     * holder and by performDeletion. updateList replaces the whole list.
     */
    public List<NoteTodoRecording> dataList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Becomes true on the first long press so that later long presses don't re-enter selection
     * mode; only clearSelectionList sets it back to false.
     */
    private boolean longPressed = false;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set by the snackbar's UNDO action and read when that snackbar is dismissed; removeItem
     * clears it before each deletion so an earlier undo can't carry over.
     */
    private boolean undo = false;
    /**
     * Records picked in selection mode, held as the same objects found in dataList so that
     * contains and remove match them. The batch methods look each one up again in Realm by its
     * uuid.
     */
    public ArrayList<NoteTodoRecording> selectedData;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int note = 1, todo = 2, recording = 3;
    /**
     * At most one of these three host references is set. Every host-dependent branch tests them in
     * the order recycle bin, main, locker.
     */
    private RecycleBin recycleBin = null;
    private MainActivity mainActivity = null;
    private Locker locker = null;
    /**
     * Uuid of the record most recently passed to performDeletion. The undo callback reads it again
     * when its snackbar closes.
     */
    private String tUuid;

    /**
     * The context must be the host activity itself, because it is compared by class and cast to
     * reach the host's selection-mode flag and counter.
     */
    public MyMainRecyclerAdapter(Context context, CoordinatorLayout cl, List<NoteTodoRecording> list) {
        dataList = list;
        inflater = LayoutInflater.from(context);
        this.context = context;
        coordinatorLayout = cl;
        // The host is matched by exact class, so a subclass of one of these activities would leave
        // all three host fields null.
        if (context.getClass() == MainActivity.class) {
            mainActivity = ((MainActivity) context);
        } else if (context.getClass() == RecycleBin.class) {
            recycleBin = ((RecycleBin) context);
        } else if (context.getClass() == Locker.class) {
            locker = ((Locker) context);
        }
        selectedData = new ArrayList<>();
    }

    @Override
    public MyMainRecyclerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Starts as null; a view type outside 1 to 3 matches no case, and null is returned.
        MyViewHolder holder = null;
        View view;
        switch (viewType) {
            case note:
                view = inflater.inflate(R.layout.recycler_main_list_note_item, parent, false);
                holder = new MyNoteViewHolder(view);
                break;
            case todo:
                view = inflater.inflate(R.layout.recycler_main_list_todo_item, parent, false);
                holder = new MyTodoViewHolder(view);
                break;
            case recording:
                view = inflater.inflate(R.layout.recycler_main_list_record_item, parent, false);
                holder = new MyRecordingViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NoteTodoRecording currentNote = dataList.get(position);

        // Each branch casts to the holder type that onCreateViewHolder built for this view type.
        // It then resets the activated state from selectedData, because a recycled holder keeps
        // the state of the row it showed last.
        switch (holder.getItemViewType()) {
            case note:
                MyNoteViewHolder holderNote = (MyNoteViewHolder) holder;
                holderNote.setData(currentNote, position);
                holder.itemView.setActivated(selectedData.contains(currentNote));
                break;
            case todo:
                MyTodoViewHolder holderTodo = (MyTodoViewHolder) holder;
                holderTodo.setData(currentNote, position);
                holder.itemView.setActivated(selectedData.contains(currentNote));
                break;
            case recording:
                MyRecordingViewHolder holderRecord = (MyRecordingViewHolder) holder;
                holderRecord.setData(currentNote, position);
                holder.itemView.setActivated(selectedData.contains(currentNote));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // isValid screens out records whose Realm object is no longer usable. Such an item, or one
        // that is none of the three kinds, falls through to 0.
        NoteTodoRecording item = dataList.get(position);
        if (item.isValid()) {
            if (item.isNote()) {
                return note;
            } else if (item.isTodo()) {
                return todo;
            } else if (item.isRecording()) {
                return recording;
            }
        }

        return 0; //which will throw exception
    }



    /**
     * Deletes or recycles the record at position. If the main screen is in selection mode, its
     * undoSelectionPrepared is called afterwards.
     */
    public void removeItem(int position, MyRecyclerView recyclerView) {
        undo = false;
        performDeletion(position, coordinatorLayout, recyclerView);
        if (mainActivity != null && mainActivity.isCabMode)
            mainActivity.undoSelectionPrepared();

    }

    private void performDeletion(final int position, final CoordinatorLayout coordinatorLayout, final MyRecyclerView recyclerView) {
        // Opens its own Realm instance. The "notepr" branch closes it at once. The recycle branch
        // keeps it open until the snackbar is dismissed, because the undo callback still queries
        // and writes through it.
        final Realm realmDb = Realm.getInstance(new RealmConfiguration.Builder(context).name("notes.realm").build());
        tUuid = dataList.get(position).getUuid();

        // The record whose uuid is "notepr" is removed from the database outright, with no undo.
        // Every other record is only flagged as recycled.
        if (dataList.get(position).getUuid().contentEquals("notepr")) {
            realmDb.beginTransaction();
            NoteTodoRecording result = realmDb.where(NoteTodoRecording.class).equalTo("uuid", tUuid).findFirst();
            result.removeFromRealm();
            realmDb.commitTransaction();
            realmDb.close();
            notifyItemRemoved(position);


            Snackbar.make(coordinatorLayout, "Deleted", Snackbar.LENGTH_LONG).show();
        } else {

            // Soft delete: the row stays in the database with recycled set to true, so undo only
            // has to flip the flag back.
            realmDb.beginTransaction();
            NoteTodoRecording result = realmDb.where(NoteTodoRecording.class).equalTo("uuid", tUuid).findFirst();
            result.setRecycled(true);
            realmDb.commitTransaction();
            notifyItemRemoved(position);
            Snackbar.make(coordinatorLayout, "Moved to recycle bin!", Snackbar.LENGTH_LONG)
                    .setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            undo = true;
                        }
                    })
                    .setActionTextColor(Color.YELLOW)
                    .setCallback(new Snackbar.Callback() {
                        // Runs however the snackbar closes: by timeout, by swipe or after the
                        // action. If UNDO was pressed, the record is looked up again by tUuid, its
                        // recycled flag is cleared, it is announced as inserted at its old
                        // position, and the list scrolls to it. The Realm instance is closed in
                        // every case.
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            if (undo) {
                                NoteTodoRecording result = realmDb.where(NoteTodoRecording.class).equalTo("uuid", tUuid).findFirst();
                                realmDb.beginTransaction();
                                result.setRecycled(false);
                                realmDb.commitTransaction();

                                undo = false;
                                notifyItemInserted(position);
                                recyclerView.scrollToPosition(position);
                            }
                            realmDb.close();
                        }
                    }).show();
        }
    }

    /**
     * Swaps the backing list without notifying, so the caller must trigger the redraw itself.
     */
    public void updateList(List<NoteTodoRecording> results) {
        dataList = results;
    }

    /**
     * With unSelect false, every record of dataList is copied into selectedData; with true, the
     * selection is emptied. Either way all rows are redrawn and the host counter shows the new
     * size, for example 7 after selecting a seven-item list and 0 after unselecting.
     */
    public void selectAll(boolean unSelect) {
        if (!unSelect) {
            selectedData.clear();
            for (NoteTodoRecording data : dataList) {
                selectedData.add(data);
            }
        } else {
            selectedData.clear();
        }
        notifyDataSetChanged();
        if (recycleBin != null) {
            recycleBin.updateText(selectedData.size()); //Update Text

        } else if (mainActivity != null) {
            mainActivity.updateText(selectedData.size()); //Update Text
        } else if (locker != null) {
            locker.updateText(selectedData.size()); //Update Text

        }
    }

    /**
     * Applies the delete action to every selected record in one transaction, and the effect
     * depends on the host. selectedData itself is left as it is; clearSelectionList empties it.
     */
    public void deleteAllSelected() {
        Realm rNoteDb = Realm.getInstance(new RealmConfiguration.Builder(context).name("notes.realm").build());
        rNoteDb.beginTransaction();

        // In the recycle bin and the locker, deletion is permanent. A uuid ending in "jpg" or
        // "mp3" is a file path, so that file is deleted from storage before the record is removed.
        if (recycleBin != null || locker != null) {
            for (NoteTodoRecording sData : selectedData) {
                NoteTodoRecording result = rNoteDb.where(NoteTodoRecording.class).equalTo("uuid", sData.getUuid()).findFirst();
                if (result.getUuid().endsWith("jpg") || result.getUuid().endsWith("mp3")) {
                    File temp = new File(result.getUuid());
                    temp.delete();
                }
                result.removeFromRealm();
            }
        } else if (mainActivity != null) {
            // On the main screen, the "notepr" record is removed at once. Every other record is
            // moved to the recycle bin with its alarm set to "0", a one-character value that
            // setData shows as a plain date with no reminder.
            for (NoteTodoRecording sData : selectedData) {
                NoteTodoRecording result = rNoteDb.where(NoteTodoRecording.class).equalTo("uuid", sData.getUuid()).findFirst();
                if (result.getUuid().contentEquals("notepr")) {
                    result.removeFromRealm();
                } else {
                    result.setRecycled(true);
                    result.setAlarm("0");
                }
            }
        }
        notifyDataSetChanged();
        rNoteDb.commitTransaction();
        rNoteDb.close();
    }

    /**
     * Reverses an earlier move for each selected record. In the recycle bin it clears the recycled
     * flag; in the locker it unhides the file and clears the secure flag. When the host is
     * MainActivity, the loop changes nothing.
     */
    public void restoreAllSelected() {
        Realm rNoteDb = Realm.getInstance(new RealmConfiguration.Builder(context).name("notes.realm").build());
        rNoteDb.beginTransaction();
        for (NoteTodoRecording sData : selectedData) {
            NoteTodoRecording result = rNoteDb.where(NoteTodoRecording.class).equalTo("uuid", sData.getUuid()).findFirst();
            if (recycleBin != null) {
                result.setRecycled(false);
            } else if (locker != null) {
                // Note records whose uuid doesn't start with "note ", and all recordings, use a
                // file path as their uuid. The file name loses its first character, the dot that
                // moveToVaultAllSelected added, and the uuid is rewritten to match. For example,
                // "/a/bo/.rec.mp3" becomes "/a/bo/rec.mp3": indexOf("o/") is 3, so the kept prefix
                // is "/a/bo/".
                if ((result.isNote()&& !result.getUuid().startsWith("note "))|| result.isRecording()) {
                    File temp = new File(result.getUuid());
                    temp.renameTo(new File(result.getUuid().substring(0, result.getUuid().indexOf("o/") + 2) + temp.getName().substring(1, temp.getName().length())));
                    result.setUuid(result.getUuid().substring(0, result.getUuid().indexOf("o/") + 2) + temp.getName().substring(1, temp.getName().length()));
                }
                result.setSecure(false);
            }
        }
        notifyDataSetChanged();
        rNoteDb.commitTransaction();
        rNoteDb.close();
    }

    /**
     * Empties the selection, redraws the rows and re-arms the long press, so that the next long
     * press starts selection mode again.
     */
    public void clearSelectionList() {
        selectedData.clear();
        notifyDataSetChanged();
        longPressed = false;
    }

    /**
     * Pushes the current selection count to whichever host is set; pos does not affect the result.
     */
    private void updateText(int pos) {
        if (recycleBin != null) {
            recycleBin.updateText(selectedData.size()); //Update Text
        } else if (mainActivity != null) {
            mainActivity.updateText(selectedData.size()); //Update Text
        } else if (locker != null) {
            locker.updateText(selectedData.size()); //Update Text

        }
    }

    /**
     * Moves each selected record into the vault by setting its secure flag. The "notepr" record is
     * the exception: it only raises a toast and is left unchanged.
     */
    public void moveToVaultAllSelected() {
        Realm rNoteDb = Realm.getInstance(new RealmConfiguration.Builder(context).name("notes.realm").build());
        rNoteDb.beginTransaction();
        for (NoteTodoRecording sData : selectedData) {
            NoteTodoRecording result = rNoteDb.where(NoteTodoRecording.class).equalTo("uuid", sData.getUuid()).findFirst();
            if (!result.getUuid().contentEquals("notepr")) {
                // File-backed records get a dot prefixed to their file name. With uuid
                // "/a/bo/rec.mp3", indexOf("o/") is 3, so the prefix "/a/bo/" is kept and both the
                // file and the uuid become "/a/bo/.rec.mp3". Only the first "o/" in the path
                // counts. restoreAllSelected strips the dot again.
                if ((result.isNote()&& !result.getUuid().startsWith("note "))|| result.isRecording()) {
                    File temp = new File(result.getUuid());
                    temp.renameTo(new File(result.getUuid().substring(0, result.getUuid().indexOf("o/") + 2) + "." + temp.getName()));
                    result.setUuid(result.getUuid().substring(0, result.getUuid().indexOf("o/") + 2) + "." + temp.getName());
                }
                result.setSecure(true);
            } else {
                Toast.makeText(context, "Password of vault cannot be moved to vault", Toast.LENGTH_SHORT).show();
            }
        }
        rNoteDb.commitTransaction();
        rNoteDb.close();
        notifyDataSetChanged();
    }

    /**
     * Common base type, so that onCreateViewHolder can return any of the three card holders under
     * one type.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View itemView) {
            super(itemView);
        }


    }

    public class MyTodoViewHolder extends MyViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView date, title, todoText1, todoText2, todoText3, todoText4, todoText5, overFlowIndicator;
        private CheckBox todoCheckBox1, todoCheckBox2, todoCheckBox3, todoCheckBox4, todoCheckBox5;
        private LinearLayout todoContent1, todoContent2, todoContent3, todoContent4, todoContent5;
        private CardView cardTodo, shareCard, locationCard, reminderCard;
        private ImageView cardReminder, cardLocation, cardShare;
        /**
         * Read from the host on every click, so it follows the host's current isCabMode rather
         * than the value at creation.
         */
        private boolean cabMode;



        public MyTodoViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.main_todo_list_title);
            date = itemView.findViewById(R.id.main_todo_list_date);


//this is the linear layout that contain the todolist data (which is itself a linear layout)
            todoContent1 = itemView.findViewById(R.id.todocontent1);
            todoContent2 = itemView.findViewById(R.id.todocontent2);
            todoContent3 = itemView.findViewById(R.id.todocontent3);
            todoContent4 = itemView.findViewById(R.id.todocontent4);
            todoContent5 = itemView.findViewById(R.id.todocontent5);

//this is the list that contain the todolist checkboxes in the todo view (pretty self explanatory)
            todoCheckBox1 = itemView.findViewById(R.id.todocheck1);
            todoCheckBox2 = itemView.findViewById(R.id.todocheck2);
            todoCheckBox3 = itemView.findViewById(R.id.todocheck3);
            todoCheckBox4 = itemView.findViewById(R.id.todocheck4);
            todoCheckBox5 = itemView.findViewById(R.id.todocheck5);
            // The checkboxes only mirror stored state. Making them unclickable keeps a tap from
            // toggling them in the list.
            todoCheckBox1.setClickable(false);
            todoCheckBox2.setClickable(false);
            todoCheckBox3.setClickable(false);
            todoCheckBox4.setClickable(false);
            todoCheckBox5.setClickable(false);

//this is the list that contain the todolist titles in the todo view
            todoText1 = itemView.findViewById(R.id.todotext1);
            todoText2 = itemView.findViewById(R.id.todotext2);
            todoText3 = itemView.findViewById(R.id.todotext3);
            todoText4 = itemView.findViewById(R.id.todotext4);
            todoText5 = itemView.findViewById(R.id.todotext5);
            overFlowIndicator = itemView.findViewById(R.id.todooverflowindication);

            cardTodo = itemView.findViewById(R.id.card_todo);
            cardLocation = itemView.findViewById(R.id.located_image);
            cardReminder = itemView.findViewById(R.id.reminder_image);
            cardShare = itemView.findViewById(R.id.colabed_image);

            shareCard = itemView.findViewById(R.id.share_available);
            locationCard = itemView.findViewById(R.id.location_available);
            reminderCard = itemView.findViewById(R.id.reminder_available);

            // The holder handles both gestures itself and calls getAdapterPosition at event time
            // to find its record.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setData(NoteTodoRecording currentNote, int position) {
            //initialise every view's visibility as gone
            title.setVisibility(View.GONE);
            todoContent1.setVisibility(View.GONE);
            todoContent2.setVisibility(View.GONE);
            todoContent3.setVisibility(View.GONE);
            todoContent4.setVisibility(View.GONE);
            todoContent5.setVisibility(View.GONE);
            overFlowIndicator.setVisibility(View.GONE);
            locationCard.setVisibility(View.GONE);
            reminderCard.setVisibility(View.GONE);
            shareCard.setVisibility(View.GONE);
            // The card is tinted with the record's color string. The badge cards use
            // MyUtils.getColor(color, 1) of that color, and when that value equals #795548 the
            // badge icons are tinted white instead of black.
            cardTodo.setCardBackgroundColor(Color.parseColor(currentNote.getColor()));
            reminderCard.setCardBackgroundColor(MyUtils.getColor(currentNote.getColor(), 1));
            locationCard.setCardBackgroundColor(MyUtils.getColor(currentNote.getColor(), 1));
            shareCard.setCardBackgroundColor(MyUtils.getColor(currentNote.getColor(), 1));

            if (MyUtils.getColor(currentNote.getColor(), 1) == Color.parseColor("#795548")) {
                cardReminder.setColorFilter(Color.WHITE);
                cardLocation.setColorFilter(Color.WHITE);
                cardShare.setColorFilter(Color.WHITE);
            } else {
                cardReminder.setColorFilter(Color.BLACK);
                cardLocation.setColorFilter(Color.BLACK);
                cardShare.setColorFilter(Color.BLACK);
            }

            // These arrays let applyDataToViews fill rows by index 0 to 4.
            LinearLayout[] listContentLayouts = {todoContent1, todoContent2, todoContent3, todoContent4, todoContent5};
            CheckBox[] listChecks = {todoCheckBox1, todoCheckBox2, todoCheckBox3, todoCheckBox4, todoCheckBox5};
            TextView[] listTexts = {todoText1, todoText2, todoText3, todoText4, todoText5};

            if (currentNote.getTitle().length() > 0) {
                title.setVisibility(View.VISIBLE);

                title.setText(currentNote.getTitle());
            }

            // The alarm string decides the date line. A one-character value such as "0" means no
            // reminder and shows the record's date. A leading "*" marks a missed reminder, with
            // the millis following the star. Otherwise the millis come before the first comma, so
            // "12345,x" yields 12345, and the reminder badge is shown.
            if (currentNote.getAlarm().length() == 1) {
                date.setText(MyUtils.makeDateFromMillis(currentNote.getDate()));

            } else if (currentNote.getAlarm().startsWith("*")) {
                date.setText("Reminder missed on " + MyUtils.makeDateFromMillis(Long.parseLong(currentNote.getAlarm().substring(1, currentNote.getAlarm().length()))));
            } else {
                date.setText("Reminder on " + MyUtils.makeDateFromMillis(Long.parseLong(currentNote.getAlarm().substring(0, currentNote.getAlarm().indexOf(",")))));
                reminderCard.setVisibility(View.VISIBLE);
            }

            // The location badge shows for any non-empty location; a null location counts as none.
            if (currentNote.getLocation() != null && !currentNote.getLocation().isEmpty()) {
                locationCard.setVisibility(View.VISIBLE);
            }

            if (currentNote.isShared()) {
                shareCard.setVisibility(View.VISIBLE);
            }


            // Five or more items fill all five rows and show the overflow indicator. Fewer items
            // fill only that many rows: three items show rows one to three, and rows four and five
            // stay hidden from the reset above.
            if (currentNote.getListForTodo().size() >= 5) {
                overFlowIndicator.setVisibility(View.VISIBLE);
                applyDataToViews(listContentLayouts, currentNote, listChecks, listTexts, 5);
            } else {
                applyDataToViews(listContentLayouts, currentNote, listChecks, listTexts, currentNote.getListForTodo().size());
            }
        }

        /**
         * Fills the first i rows. Each row becomes visible, mirrors its item's checked flag and
         * shows the item's text. Callers pass at most 5, the length of the arrays.
         */
        private void applyDataToViews(LinearLayout[] listContentLayouts, NoteTodoRecording currentNote, CheckBox[] listChecks, TextView[] listTexts, int i) {
            for (int index = 0; index < i; index++) {

                listContentLayouts[index].setVisibility(View.VISIBLE);

                listChecks[index].setChecked(currentNote.getListForTodo().get(index).isTodoChecked());

                // Content of 60 or more characters is cut to its first 59 characters plus "...",
                // so a 75-character item displays as 62 characters.
                if (currentNote.getListForTodo().get(index).getContent().length() >= 60) {
                    listTexts[index].setText(currentNote.getListForTodo().get(index).getContent().substring(0, 59) + "...");
                } else
                    listTexts[index].setText(currentNote.getListForTodo().get(index).getContent());

                // Checked items are drawn in #FF5722 with strike-through; unchecked items in
                // #727272 with strike-through cleared. Both branches set their flags because a
                // recycled row may have been struck through before.
                if (listChecks[index].isChecked()) {
                    listTexts[index].setTextColor(Color.parseColor("#FF5722"));

                    listTexts[index].setPaintFlags(todoText1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    listTexts[index].setTextColor(Color.parseColor("#727272"));
                    listTexts[index].setPaintFlags(todoText1.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }

            }
        }

        @Override
        public void onClick(View v) {
            // Selection mode is read from whichever host is set.
            if (recycleBin != null) {
                cabMode = recycleBin.isCabMode;
            } else if (mainActivity != null) {
                cabMode = mainActivity.isCabMode;
            } else if (locker != null) {
                cabMode = locker.isCabMode;
            }

            if (!cabMode) {
                if (recycleBin != null) {
                    // In the recycle bin, a tap shows a read-only description instead of opening
                    // the editor. Checked items are struck through with a StrikethroughSpan, and
                    // each item ends with a newline.
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

                    for (TodoHolder todoHolder : dataList.get(getAdapterPosition()).getListForTodo()) {
                        if (todoHolder.isTodoChecked()) {
                            SpannableString sst = new SpannableString(todoHolder.getContent());
                            sst.setSpan(new StrikethroughSpan(), 0, todoHolder.getContent().length(), 0);
                            stringBuilder.append(sst);
                            stringBuilder.append("\n");
                        } else {
                            stringBuilder.append(todoHolder.getContent()).append("\n");
                        }
                    }

                    MyUtils.showDescriptionView(context, dataList.get(getAdapterPosition()).getUuid(), dataList.get(getAdapterPosition()).getTitle(), stringBuilder);
                } else {
                    // On the other hosts, a tap opens MakeTodo for this uuid. The static updatedAt
                    // and isNew fields are set before startActivity, marking an edit of the record
                    // at this position rather than a new one.
                    Intent i = new Intent(context, MakeTodo.class);
                    i.putExtra("passeduuid", dataList.get(getAdapterPosition()).getUuid());
                    NoteTodoRecording.updatedAt = getAdapterPosition();
                    NoteTodoRecording.isNew = false;
                    context.startActivity(i);
                }
            } else {
                // In selection mode, a tap toggles the record in selectedData, redraws this row's
                // activated state and refreshes the host counter.
                if (!selectedData.contains(dataList.get(getAdapterPosition()))) {
                    selectedData.add(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                } else {
                    selectedData.remove(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Only the first long press since the last clearSelectionList puts the host into
            // selection mode and selects this record; later ones do nothing. Returning true
            // consumes the gesture, so the click handler doesn't also run.
            if (!longPressed) {
                if (recycleBin != null) {
                    recycleBin.prepareToSelect();
                } else if (mainActivity != null) {
                    mainActivity.prepareToSelect();
                } else if (locker != null) {
                    locker.prepareToSelect();
                }
                if (!selectedData.contains(dataList.get(getAdapterPosition()))) {
                    selectedData.add(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                }

                longPressed = true;
            }
            return true;
        }


    }

    /**
     * Holder for plain note cards: title, text, date line, an optional photo and the three badges.
     */
    public class MyNoteViewHolder extends MyViewHolder implements View.OnClickListener, View.OnLongClickListener {


        private TextView date, title, content;
        private ImageView photo_image;
        private CardView shareCard, locationCard, reminderCard, cardNote;
        private ImageView cardReminder, cardLocation, cardShare;
        /**
         * Starts as false and is overwritten from the host on each click.
         */
        private boolean cabMode = false;



        public MyNoteViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_title);
            date = itemView.findViewById(R.id.list_date);
            content = itemView.findViewById(R.id.list_content);
            photo_image = itemView.findViewById(R.id.noteimage);
            cardNote = itemView.findViewById(R.id.card_note);
            cardLocation = itemView.findViewById(R.id.located_image);
            cardReminder = itemView.findViewById(R.id.reminder_image);
            cardShare = itemView.findViewById(R.id.colabed_image);

            shareCard = itemView.findViewById(R.id.share_available);
            locationCard = itemView.findViewById(R.id.location_available);
            reminderCard = itemView.findViewById(R.id.reminder_available);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        /**
         * Every optional view is hidden first, because the holder may still show a photo or badges
         * from the record it displayed before.
         */
        public void setData(NoteTodoRecording currentNote, int position) {
            title.setVisibility(View.GONE);
            content.setVisibility(View.GONE);
            photo_image.setVisibility(View.GONE);
            reminderCard.setVisibility(View.GONE);
            shareCard.setVisibility(View.GONE);
            locationCard.setVisibility(View.GONE);
            cardNote.setCardBackgroundColor(Color.parseColor(currentNote.getColor()));
            reminderCard.setCardBackgroundColor(MyUtils.getColor(currentNote.getColor(), 1));
            shareCard.setCardBackgroundColor(MyUtils.getColor(currentNote.getColor(), 1));
            locationCard.setCardBackgroundColor(MyUtils.getColor(currentNote.getColor(), 1));

            if (MyUtils.getColor(currentNote.getColor(), 1) == Color.parseColor("#795548")) {
                cardReminder.setColorFilter(Color.WHITE);
                cardLocation.setColorFilter(Color.WHITE);
                cardShare.setColorFilter(Color.WHITE);
            } else {
                cardReminder.setColorFilter(Color.BLACK);
                cardLocation.setColorFilter(Color.BLACK);
                cardShare.setColorFilter(Color.BLACK);
            }

            if (currentNote.getTitle().length() > 0) {
                title.setVisibility(View.VISIBLE);
                title.setText(currentNote.getTitle());
            }

            if (currentNote.getAlarm().length() == 1) {
                date.setText(MyUtils.makeDateFromMillis(currentNote.getDate()));

            } else if (currentNote.getAlarm().startsWith("*")) {
                date.setText("Reminder missed on " + MyUtils.makeDateFromMillis(Long.parseLong(currentNote.getAlarm().substring(1, currentNote.getAlarm().length()))));

            } else {
                date.setText("Reminder on " + MyUtils.makeDateFromMillis(Long.parseLong(currentNote.getAlarm().substring(0, currentNote.getAlarm().indexOf(",")))));
                reminderCard.setVisibility(View.VISIBLE);
            }
            // An empty location string leaves the location badge hidden.
            if (!currentNote.getLocation().isEmpty()) {
                locationCard.setVisibility(View.VISIBLE);
            }
            if (currentNote.isShared()) {
                shareCard.setVisibility(View.VISIBLE);
            }


            // A uuid that doesn't start with "note " is taken as an image file path. The photo is
            // shown and loaded only if that file exists.
            if (!currentNote.getUuid().startsWith("note ")) {

                File file = new File(currentNote.getUuid());

                if (file.exists()) {
                    photo_image.setVisibility(View.VISIBLE);
                    MyUtils.loadImage(context, currentNote.getUuid(), photo_image);
                }
            }

            if (currentNote.getContent().length() > 0) {
                content.setVisibility(View.VISIBLE);
                // The "notepr" record's content is masked with asterisks in the list.
                if (currentNote.getUuid().contentEquals("notepr")) {
                    content.setText("************");
                } else {
                    content.setText(currentNote.getContent());
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (recycleBin != null) {
                cabMode = recycleBin.isCabMode;
            } else if (mainActivity != null) {
                cabMode = mainActivity.isCabMode;
            } else if (locker != null) {
                cabMode = locker.isCabMode;
            }

            if (!cabMode) {

                // In the recycle bin, the note's plain content goes to the read-only description
                // view.
                if (recycleBin != null) {
                    MyUtils.showDescriptionView(context, dataList.get(getAdapterPosition()).getUuid(), dataList.get(getAdapterPosition()).getTitle(), new SpannableStringBuilder(dataList.get(getAdapterPosition()).getContent()));
                } else {

                    Intent i = new Intent(context, MakeNote.class);
                    i.putExtra("passeduuid", dataList.get(getAdapterPosition()).getUuid());
                    NoteTodoRecording.updatedAt = getAdapterPosition();
                    NoteTodoRecording.isNew = false;
                    context.startActivity(i);
                }

            } else {
                if (!selectedData.contains(dataList.get(getAdapterPosition()))) {
                    selectedData.add(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                } else {
                    selectedData.remove(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (!longPressed) {
                if (recycleBin != null) {
                    recycleBin.prepareToSelect();
                } else if (mainActivity != null) {
                    mainActivity.prepareToSelect();
                } else if (locker != null) {
                    locker.prepareToSelect();
                }

                if (!selectedData.contains(dataList.get(getAdapterPosition()))) {
                    selectedData.add(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                }

                longPressed = true;

            }
            return true;
        }


    }

    /**
     * Holder for audio recording cards. The uuid is the recording's file path, and the card
     * switches to a not-found message when that file is gone.
     */
    public class MyRecordingViewHolder extends MyViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView date, title, content, recordNotFound;
        private CardView shareCard, cardRecording;
        private LinearLayout ll;
        private ImageView cardShare;
        private boolean cabMode;


        public MyRecordingViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_title);
            date = itemView.findViewById(R.id.list_date);
            recordNotFound = itemView.findViewById(R.id.record_not_found);
            content = itemView.findViewById(R.id.record_content);
            ll = itemView.findViewById(R.id.record_data);
            cardShare = itemView.findViewById(R.id.colabed_image);
            shareCard = itemView.findViewById(R.id.share_available);
            cardRecording = itemView.findViewById(R.id.card_record);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setData(NoteTodoRecording currentNote, int position) {
            recordNotFound.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            shareCard.setVisibility(View.GONE);
            // The data layout is made visible on every bind, because a missing file may have
            // hidden it while the holder showed an earlier record.
            ll.setVisibility(View.VISIBLE);
            shareCard.setCardBackgroundColor(MyUtils.getColor(currentNote.getColor(), 1));
            cardRecording.setCardBackgroundColor(Color.parseColor(currentNote.getColor()));
            if (MyUtils.getColor(currentNote.getColor(), 1) == Color.parseColor("#795548")) {
                cardShare.setColorFilter(Color.WHITE);
            } else {
                cardShare.setColorFilter(Color.BLACK);
            }
            if (currentNote.getTitle().length() > 0) {
                title.setVisibility(View.VISIBLE);
                title.setText(currentNote.getTitle());
            }
            if (currentNote.isShared()) {
                shareCard.setVisibility(View.VISIBLE);
            }
            date.setText(MyUtils.makeDateFromMillis(currentNote.getDate()));

            // File existence is checked on every bind. For example, uuid "/a/bo/rec.mp3" with no
            // file present shows "Recording file named rec.mp3 not found".
            File file = new File(currentNote.getUuid());
            if (file.exists()) {
                // An existing file with empty content shows a prompt text instead of a blank line.
                if (currentNote.getContent().length() > 0) {
                    content.setText(currentNote.getContent());
                } else {
                    content.setText("<no description, click to add>");
                }
            } else {
                ll.setVisibility(View.GONE);
                recordNotFound.setText("Recording file named " + file.getName() + " not found");
                recordNotFound.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            if (recycleBin != null) {
                cabMode = recycleBin.isCabMode;
            } else if (mainActivity != null) {
                cabMode = mainActivity.isCabMode;
            } else if (locker != null) {
                cabMode = locker.isCabMode;
            }

            if (!cabMode) {

                if (recycleBin != null) {
                    MyUtils.showDescriptionView(context, dataList.get(getAdapterPosition()).getUuid(), dataList.get(getAdapterPosition()).getTitle(), new SpannableStringBuilder(dataList.get(getAdapterPosition()).getContent()));
                } else {
                    // Playback starts in AudioBackgroundService with the path and MediaMode 1,
                    // then MakeAudioNote opens on the same path. isNew is set to false before
                    // either starts.
                    String pathString = dataList.get(getAdapterPosition()).getUuid();
                    File recordingFile = new File(pathString);

                    if (recordingFile.exists()) {

                        Intent playbackServiceIntent = new Intent(context, AudioBackgroundService.class);
                        playbackServiceIntent.putExtra("PathString", pathString);
                        playbackServiceIntent.putExtra("MediaMode", 1);

                        Intent activityIntent = new Intent(context, MakeAudioNote.class);
                        activityIntent.putExtra("PathString", pathString);

                        NoteTodoRecording.isNew = false;
                        context.startService(playbackServiceIntent);
                        context.startActivity(activityIntent);

                    } else {

                        // If the file disappeared after the row was bound, a snackbar reports it.
                        // Its "ok" action rebinds this row, so setData then shows the not-found
                        // message.
                        Snackbar.make(coordinatorLayout, "Oops! File missing", Snackbar.LENGTH_LONG)
                                .setAction("ok", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        notifyItemChanged(getAdapterPosition());
                                    }
                                })
                                .setActionTextColor(Color.YELLOW)
                                .show();
                    }
                }
            } else {
                if (!selectedData.contains(dataList.get(getAdapterPosition()))) {
                    selectedData.add(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                } else {
                    selectedData.remove(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Same first-long-press rule as the other holders: enter selection mode once, select
            // this record, and consume the gesture.
            if (!longPressed) {
                if (recycleBin != null) {
                    recycleBin.prepareToSelect();
                } else if (mainActivity != null) {
                    mainActivity.prepareToSelect();
                } else if (locker != null) {
                    locker.prepareToSelect();
                }

                if (!selectedData.contains(dataList.get(getAdapterPosition()))) {
                    selectedData.add(dataList.get(getAdapterPosition()));
                    itemView.setActivated(selectedData.contains(dataList.get(getAdapterPosition())));
                    updateText(getAdapterPosition());
                }

                longPressed = true;
            }


            return true;
        }
    }
}
