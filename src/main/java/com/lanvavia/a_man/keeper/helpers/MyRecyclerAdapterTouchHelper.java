package com.lanvavia.a_man.keeper.helpers;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.lanvavia.a_man.keeper.adapters.MyMainRecyclerAdapter;
import com.lanvavia.a_man.keeper.models.MyRecyclerView;

/**
 * Swipe support for the main list. A card swiped left or right goes to the adapter's removeItem,
 * which moves it to the recycle bin with UNDO. Cards cannot be dragged.
 */
public class MyRecyclerAdapterTouchHelper extends ItemTouchHelper.Callback {
    private MyMainRecyclerAdapter adapter;
    private MyRecyclerView recyclerView;

    public MyRecyclerAdapterTouchHelper(MyMainRecyclerAdapter adapter, MyRecyclerView recyclerView) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.removeItem(viewHolder.getAdapterPosition(), recyclerView);
    }
}
