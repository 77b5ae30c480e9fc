package com.lanvavia.a_man.keeper.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.models.TodoHolder;

import java.util.ArrayList;

public class MyTodoRecyclerAdapter extends RecyclerView.Adapter<MyTodoRecyclerAdapter.MyTodoViewHolder> {
    public ArrayList<TodoHolder> dataList;
    private LayoutInflater inflater;
    /**
     * Used to scroll to an item appended by addListItem.
     */
    private RecyclerView recyclerview;
    /**
     * Set by a Snackbar's UNDO action and read and reset when that bar closes. One flag is shared
     * by every pending removal.
     */
    private boolean undo = false;
    /**
     * Anchor for both the "fill in this first" and "Task Removed!" snackbars.
     */
    private CoordinatorLayout coordinatorLayout;

    public MyTodoRecyclerAdapter(Context c, ArrayList<TodoHolder> l, RecyclerView r, CoordinatorLayout coordinatorLayout) {
        this.dataList = l;
        inflater = LayoutInflater.from(c);
        this.recyclerview = r;
        this.coordinatorLayout = coordinatorLayout;
    }

    @Override
    public MyTodoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recycler_todo_list_item, parent, false);
        return new MyTodoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyTodoViewHolder holder, int position) {
        TodoHolder currentNote = dataList.get(position);
        holder.setData(currentNote, position);
        // An empty item, such as one just appended, gets focus so typing goes straight into it.
        if (currentNote.getContent().isEmpty()) {
            holder.et.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class MyTodoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CheckBox cb;
        EditText et;
        ImageView iv;

        public MyTodoViewHolder(final View itemView) {
            super(itemView);
            cb = itemView.findViewById(R.id.todocheck);
            et = itemView.findViewById(R.id.todoedit);
            iv = itemView.findViewById(R.id.tododeleteimage);
            cb.setOnClickListener(MyTodoViewHolder.this);
            iv.setOnClickListener(MyTodoViewHolder.this);
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The model gets the trimmed text, so "  milk " is stored as "milk" while the
                    // field still shows the spaces.
                    dataList.get(getAdapterPosition()).setContent(s.toString().trim());
                }
            });
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        TodoHolder onlyOneEmptyTodoNote = new TodoHolder();
                        onlyOneEmptyTodoNote.setTodoChecked(false);
                        addListItem(onlyOneEmptyTodoNote);
                        handled = true;
                    }
                    return handled;
                }
            });
            et.setMovementMethod(LinkMovementMethod.getInstance());
        }

        public void setData(TodoHolder currentNote, int position) {
            cb.setChecked(currentNote.isTodoChecked());
            et.setText(currentNote.getContent());
            // Colour and strike-through are set both ways because a recycled row may still carry
            // another item's styling.
            if (currentNote.isTodoChecked()) {
                et.setTextColor(Color.parseColor("#FF5722"));
                et.setPaintFlags(et.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                et.setTextColor(Color.BLACK);
                et.setPaintFlags(et.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        @Override
        public void onClick(View v) {
            // A row that is being removed has no position any more; a second tap on it is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (v.getId()) {
                case R.id.todocheck:
                    // The checkbox has already toggled by the time the click arrives, so isChecked
                    // is the new state.
                    dataList.get(getAdapterPosition()).setTodoChecked(cb.isChecked());
                    if (dataList.get(getAdapterPosition()).isTodoChecked()) {
                        et.setTextColor(Color.parseColor("#FF5722"));
                        et.setPaintFlags(et.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        // With three items, checking the one at index 0 removes it, appends it at
                        // index 2, and reports notifyItemMoved(0, 2).
                        moveToLast(dataList.get(getAdapterPosition()), getAdapterPosition());
                    } else {
                        et.setTextColor(Color.BLACK);
                        et.setPaintFlags(et.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        moveToFirst(dataList.get(getAdapterPosition()), getAdapterPosition());
                    }
                    break;
                case R.id.tododeleteimage:
                    deleteItem(getAdapterPosition());
                    break;
            }
        }
    }

    public void addListItem(TodoHolder note) {
        // If the last item's content is "", nothing is added and a Snackbar asks for it to be
        // filled in. An empty list always accepts the new item.
        if (dataList.size() > 0 && dataList.get(dataList.size() - 1).getContent().isEmpty()) {
            final Snackbar snack = Snackbar.make(coordinatorLayout, "Kindly fill in this first!", Snackbar.LENGTH_LONG);
            snack.setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snack.dismiss();
                }
            }).setActionTextColor(Color.YELLOW);
            snack.show();
        } else {
            dataList.add(note);
            // The item is appended, reported as inserted at the last index, and scrolled into
            // view.
            notifyItemInserted(dataList.size() - 1);
            recyclerview.scrollToPosition(dataList.size() - 1);
        }
    }

    private void deleteItem(final int adapterPosition) {
        // Removes the row only when another row remains; otherwise the single row is cleared
        // below.
        if (dataList.size() > 1) {
            final TodoHolder temp = dataList.get(adapterPosition);
            dataList.remove(adapterPosition);
            notifyItemRemoved(adapterPosition);
            // The removed item and its index are captured, so UNDO reinserts that item at the
            // index it had when deleted.
            Snackbar.make(coordinatorLayout, "Task Removed!", Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undo = true;
                }
            }).setActionTextColor(Color.YELLOW).setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // The item returns only when the bar closes after UNDO, not at the moment of
                    // the tap.
                    if (undo) {
                        dataList.add(adapterPosition, temp);
                        undo = false;
                        notifyItemInserted(adapterPosition);
                    }
                }
            }).show();
        } else {
            // Clearing the text and check state keeps exactly one empty row instead of an empty
            // list.
            dataList.get(adapterPosition).setContent("");
            dataList.get(adapterPosition).setTodoChecked(false);
            notifyItemChanged(adapterPosition);
        }
    }

    private void moveToFirst(TodoHolder item, int position) {
        // Moving from position 4 puts the item at index 0 and shifts indices 0 to 3 down by one,
        // matching notifyItemMoved(4, 0).
        dataList.remove(position);
        dataList.add(0, item);
        notifyItemMoved(position, 0);
    }

    private void moveToLast(TodoHolder item, int location) {
        dataList.remove(location);
        dataList.add(item);
        // After the append, size - 1 is the item's new index; with five items, location 1 becomes
        // index 4.
        notifyItemMoved(location, dataList.size() - 1);
    }
}
