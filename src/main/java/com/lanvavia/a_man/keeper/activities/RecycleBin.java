/*
 * Shows the items returned by MyUtils.getListOfNotes(this, 2, false) in a fixed linear list,
 * newest first, under the "Recycle bin" title. Users can search and select items to restore or
 * delete for good. onCreate builds the results and adapter once, and the search listener filters
 * those results into the adapter. prepareToSelect, updateText and undoSelectionPrepared move the
 * toolbar into and out of selection mode, and a confirmed action in askOneMoreTime also leaves it.
 * No layout or sort choice is stored.
 */
package com.lanvavia.a_man.keeper.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.adapters.MyMainRecyclerAdapter;
import com.lanvavia.a_man.keeper.helpers.MyUtils;
import com.lanvavia.a_man.keeper.models.MyRecyclerView;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class RecycleBin extends AppCompatActivity {

    private CoordinatorLayout cl;
    private Toolbar toolbar;
    private MyRecyclerView recyclerView;
    /**
     * Full date-descending results. Search and undoSelectionPrepared both start from this list.
     */
    private List<NoteTodoRecording> results;
    /**
     * Created once in setUpRecyclerView and never replaced; later changes only swap its list.
     */
    private MyMainRecyclerAdapter adapter = null;
    private TextView cabText;
    private ImageView cabImageSelection;
    /**
     * True while the selection menu is showing. In that state back and home leave selection mode
     * instead of closing the activity.
     */
    public boolean isCabMode = false;
    /**
     * Select-all toggle. It is reset to false whenever selection mode starts.
     */
    public boolean all = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_bin);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cl = findViewById(R.id.coordinatorLayout);
        recyclerView = findViewById(R.id.recyclerview);
        View emptyView = findViewById(R.id.empty_view);
        cabImageSelection = findViewById(R.id.toolbar_image);
        cabText = findViewById(R.id.toolbar_text);
        cabText.setVisibility(View.GONE);
        cabImageSelection.setVisibility(View.GONE);
        recyclerView.setEmptyView(emptyView);
        // selectAll receives the value of all before it flips, so taps alternate selectAll(false)
        // and selectAll(true).
        cabImageSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!all) {
                    selectAll(all);
                    all = true;
                } else {
                    selectAll(all);
                    all = false;
                }
            }
        });
        getSupportActionBar().setTitle("Recycle bin");
        setUpRecyclerView();
    }

    private void selectAll(boolean all) {
        adapter.selectAll(all);
    }

    private void setUpRecyclerView() {
        // Sorted only once, so the order is always newest first.
        RealmQuery<NoteTodoRecording> queryResult = MyUtils.getListOfNotes(this, 2, false);
        results = queryResult.findAllSorted("date", Sort.DESCENDING);
        adapter = new MyMainRecyclerAdapter(this, cl, results);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

    }

    public void onBackPressed() {
        if (isCabMode) {
            undoSelectionPrepared();
        } else {
            // Outside selection mode, the static NoteTodoRecording.recycled flag is set before the
            // activity finishes.
            NoteTodoRecording.recycled = true;
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recycle_bin, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        // Both callbacks filter the full results, not the list currently shown, so clearing the
        // query shows everything again.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                final List<NoteTodoRecording> filteredModelList = filter(results, query);
                adapter.updateList(filteredModelList);
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                final List<NoteTodoRecording> filteredModelList2 = filter(results, newText);
                adapter.updateList(filteredModelList2);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        return true;
    }


    /**
     * Matches a case-insensitive substring in the title or content, lowercasing with the default
     * locale, and skips null fields. For example, "Milk" keeps an item whose content reads "buy
     * milk". An empty query copies every item.
     */
    private List<NoteTodoRecording> filter(List<NoteTodoRecording> results, String newText) {
        newText = newText.toLowerCase();
        final List<NoteTodoRecording> filteredModelList = new ArrayList<>();
        if (newText.length() == 0) {
            filteredModelList.addAll(results);
        } else
            for (NoteTodoRecording model : results) {
                if ((model.getTitle() != null && model.getTitle().toLowerCase().contains(newText)) || (model.getContent() != null && model.getContent().toLowerCase().contains(newText))) {
                    filteredModelList.add(model);
                }
            }
        return filteredModelList;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // The int code selects the action in askOneMoreTime: 2 restores and 1 deletes.
            case R.id.restore:
                askOneMoreTime("Restore!", "Restore selected items?", 2);
                return true;
            case R.id.delete_forever:
                askOneMoreTime("Delete forever!", "Deletion from recycle bin deletes item forever.\nAction is irreversible, are you sure?", 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Yes runs the action on the adapter's selected items and then leaves selection mode; No only
     * closes the dialog. Any i other than 1 restores.
     */
    private void askOneMoreTime(String title, String messege, final int i) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(messege);
        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (i == 1) {
                            adapter.deleteAllSelected();
                        } else {
                            adapter.restoreAllSelected();
                        }
                        undoSelectionPrepared();
                        dialog.cancel();
                    }
                });
        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * The adapter shows the full list again with its selection cleared, then the normal menu
     * (through onCreateOptionsMenu) and title are restored.
     */
    private void undoSelectionPrepared() {
        adapter.updateList(results);
        adapter.clearSelectionList();
        invalidateOptionsMenu();
        getSupportActionBar().setTitle("Recycle bin");
        cabText.setVisibility(View.GONE);
        cabImageSelection.setVisibility(View.GONE);
        isCabMode = false;
    }

    /**
     * Replaces the toolbar menu with menu_recycle_bin_cab. Later, invalidateOptionsMenu in
     * undoSelectionPrepared rebuilds the normal menu.
     */
    public void prepareToSelect() {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_recycle_bin_cab);
        all = false;
        getSupportActionBar().setTitle("");
        cabText.setText("0 selected");
        cabText.setVisibility(View.VISIBLE);
        cabImageSelection.setVisibility(View.VISIBLE);
        isCabMode = true;
    }

    /**
     * Uses the first two items of menu_recycle_bin_cab. Both are hidden when nothing is selected
     * and both are shown for any count from one up, so size 3 shows both.
     */
    public void updateText(int size) {
        cabText.setText(size + " selected");
        if (size == 0) {
            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.getMenu().getItem(1).setVisible(false);
        } else {
            toolbar.getMenu().getItem(0).setVisible(true);
            toolbar.getMenu().getItem(1).setVisible(true);
        }
    }
}
