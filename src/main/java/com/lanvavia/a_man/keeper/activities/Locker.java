/*
 * Lists the items returned by MyUtils.getListOfNotes(this, 3, false) under the "Vault" title.
 * Users can search, switch between a linear list and a two-column staggered grid, flip the date
 * order, and select items to share, delete for good or restore. onCreate loads the layout and sort
 * flags from the "MyPrefs" preferences, builds the query once and gives the sorted results to
 * MyMainRecyclerAdapter. onPause writes both flags back and onResume applies them again. The
 * adapter holds the selected items and this activity holds isCabMode; prepareToSelect, updateText
 * and undoSelectionPrepared move the toolbar into and out of selection mode.
 */
package com.lanvavia.a_man.keeper.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Locker extends AppCompatActivity {

    /**
     * Passed to the adapter's constructor along with the results.
     */
    private CoordinatorLayout cl;
    private Toolbar toolbar;
    private RecyclerView.LayoutManager lManager;
    private MyRecyclerView recyclerView;
    /**
     * Full sorted results. Search filters copy from it and undoSelectionPrepared puts it back into
     * the adapter, so it is reassigned each time the sort changes.
     */
    private List<NoteTodoRecording> results;
    /**
     * Built once in setUpRecyclerView. setAdapterDataSort runs it again with a new order, so the
     * query itself is never rebuilt.
     */
    private RealmQuery<NoteTodoRecording> queryResult;
    /**
     * While null, setAdapterDataSort creates and attaches a new adapter. After that the same
     * instance is reused and only its list is swapped.
     */
    private MyMainRecyclerAdapter adapter = null;
    private TextView cabText;
    private ImageView cabImageSelection;
    /**
     * True while the selection menu is showing. In that state onBackPressed leaves selection mode
     * instead of closing the activity.
     */
    public boolean isCabMode = false;
    /**
     * Select-all toggle. It is reset to false whenever selection mode starts.
     */
    public boolean all = false;
    /**
     * True shows a two-column vertical staggered grid and false a linear list. It is saved under
     * "LayoutPreferenceLocker" in onPause.
     */
    public boolean stag = false;
    /**
     * True sorts by date ascending, so the most recent items are at the bottom. It is saved under
     * "SortPreferenceLocker" in onPause.
     */
    public boolean down = false;
    private SharedPreferences sharedpreferences;
    private Menu menu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker);
        View emptyView = findViewById(R.id.empty_view);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cl = findViewById(R.id.coordinatorLayout);
        recyclerView = findViewById(R.id.recyclerview);
        cabImageSelection = findViewById(R.id.toolbar_image);
        cabText = findViewById(R.id.toolbar_text);
        cabText.setVisibility(View.GONE);
        cabImageSelection.setVisibility(View.GONE);
        recyclerView.setEmptyView(emptyView);
        // selectAll receives the value of all before it flips. Taps therefore alternate
        // selectAll(false) and selectAll(true), starting with false after prepareToSelect.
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
        // get preferences
        sharedpreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The contains checks keep the field defaults when nothing has been saved yet. Both flags
        // must be loaded before setUpRecyclerView reads them.
        if (sharedpreferences.contains("LayoutPreferenceLocker")) {
            stag = sharedpreferences.getBoolean("LayoutPreferenceLocker", false);
        }
        if (sharedpreferences.contains("SortPreferenceLocker")) {
            down = sharedpreferences.getBoolean("SortPreferenceLocker", false);
        }
        getSupportActionBar().setTitle("Vault");
        setUpRecyclerView();
    }

    private void selectAll(boolean all) {
        adapter.selectAll(all);
    }

    private void setUpRecyclerView() {
        // Only the query is built here. Order and layout come from down and stag, which onCreate
        // has already loaded.
        queryResult = MyUtils.getListOfNotes(this, 3, false);
        setAdapterDataSort();
        setLayoutManagerType();
    }

    private void setAdapterDataSort() {
        // For example, down true gives oldest first, so the newest item ends up last in the list.
        if (down) {
            results = queryResult.findAllSorted("date", Sort.ASCENDING);
        } else {
            results = queryResult.findAllSorted("date", Sort.DESCENDING);
        }
        // The first call attaches a new adapter. Later calls, from the sort toggle or onResume,
        // swap the list on the same adapter instance and redraw it.
        if (adapter == null) {
            adapter = new MyMainRecyclerAdapter(this, cl, results);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateList(results);
            adapter.notifyDataSetChanged();
        }
    }

    private void setLayoutManagerType() {
        // Each call creates a new manager that replaces the current one.
        if (stag) {
            lManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(lManager);
        } else {
            lManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(lManager);
        }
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
    protected void onPause() {
        // Both flags are written on every pause, so the stored values match the last toggles.
        // apply writes them in the background.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("LayoutPreferenceLocker", stag);
        editor.putBoolean("SortPreferenceLocker", down);
        editor.apply();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Right after onCreate, this applies the flags loaded there a second time. Later it picks
        // up whatever is stored under the keys. Re-sorting also replaces any filtered list the
        // adapter was showing with the full results.
        if (sharedpreferences.contains("LayoutPreferenceLocker")) {
            stag = sharedpreferences.getBoolean("LayoutPreferenceLocker", false);
            setLayoutManagerType();
        }
        if (sharedpreferences.contains("SortPreferenceLocker")) {
            down = sharedpreferences.getBoolean("SortPreferenceLocker", false);
            setAdapterDataSort();
        }
        super.onResume();
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_vault, menu);
        // Kept so onOptionsItemSelected can relabel the toggles. Items are addressed by position,
        // so index 1 of menu_vault must be the layout toggle and index 2 the sort toggle.
        this.menu = menu;
        // The icon and title describe what a tap will switch to, not the current state. In grid
        // mode, for example, the item offers "Show listed".
        if (stag) {
            menu.getItem(1).setIcon(R.drawable.ic_list_view);
            menu.getItem(1).setTitle("Show listed");
        } else {
            menu.getItem(1).setIcon(R.drawable.ic_stag_view);
            menu.getItem(1).setTitle("Show staggered");
        }
        if (down) {
            menu.getItem(2).setIcon(R.drawable.ic_sort_up);
            menu.getItem(2).setTitle("Recent up");
        } else {
            menu.getItem(2).setIcon(R.drawable.ic_sort_down);
            menu.getItem(2).setTitle("Recent down");
        }
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        // Both callbacks filter the full results, not the list currently shown. Each keystroke
        // therefore filters from scratch, and clearing the query shows everything again.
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


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_toggle_view:
                // Does the same as setLayoutManagerType but also relabels the menu item. The new
                // flag is stored only in onPause.
                if (!stag) {
                    lManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(lManager);
                    menu.getItem(1).setIcon(R.drawable.ic_list_view);
                    menu.getItem(1).setTitle("Show listed");
                    stag = true;
                } else {
                    lManager = new LinearLayoutManager(this);
                    recyclerView.setLayoutManager(lManager);
                    menu.getItem(1).setIcon(R.drawable.ic_stag_view);
                    menu.getItem(1).setTitle("Show staggered");
                    stag = false;
                }
                break;
            case R.id.action_sort:
                // down is flipped before setAdapterDataSort because that method reads it to choose
                // the order.
                if (down) {
                    down = false;
                    setAdapterDataSort();
                    menu.getItem(2).setIcon(R.drawable.ic_sort_down);
                    menu.getItem(2).setTitle("Recent down");
                } else {
                    down = true;
                    setAdapterDataSort();
                    menu.getItem(2).setIcon(R.drawable.ic_sort_up);
                    menu.getItem(2).setTitle("Recent up");
                }
                return true;
            case R.id.share:
                // Sharing runs only when exactly one item is selected. With none or several
                // nothing is sent, but the event is still consumed.
                if (adapter.selectedData.size() == 1) {
                    NoteTodoRecording toBeSend = adapter.selectedData.get(0);
                    Intent shareIntent = new Intent();
                    // For a note whose uuid does not start with "note", the uuid is used as a file
                    // path and sent as an image stream along with the text. Notes with that prefix
                    // are sent as plain text only.
                    if (toBeSend.isNote() && !toBeSend.getUuid().startsWith("note")) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toBeSend.getTitle() + "\n" + toBeSend.getContent());
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile((new File(toBeSend.getUuid()))));
                        shareIntent.setType("image/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Share note"));
                    } else if (toBeSend.isNote() && toBeSend.getUuid().startsWith("note")) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toBeSend.getTitle() + "\n" + toBeSend.getContent());
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, "Share note"));
                    } else if (toBeSend.isTodo()) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toBeSend.getTitle() + "\n" + toBeSend.getContent());
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, "Share todo list"));
                    } else if (toBeSend.isRecording()) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toBeSend.getTitle() + "\n" + toBeSend.getContent());
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile((new File(toBeSend.getUuid()))));
                        shareIntent.setType("audio/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Share audio note"));
                    }
                }
                return true;
            case R.id.delete_forever:
                // The int code selects the action in askOneMoreTime: 1 deletes and 2 restores.
                askOneMoreTime("Delete forever!", "Deletion from vault deletes item forever.\nAction is irreversible, are you sure?", 1);
                return true;
            case R.id.unlock:
                askOneMoreTime("Restore!", "Items will no longer be secure.\nRestore selected items to main list?", 2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Nothing changes until the user confirms. Yes runs the action on the adapter's selected items
     * and leaves selection mode, while No only closes the dialog. Any i other than 1 restores.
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
     * Matches a case-insensitive substring in the title or content, lowercasing with the default
     * locale. A null field never matches. For example, the query "Milk" keeps an item titled "Buy
     * milk". An empty query returns a new list holding every item.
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

    /**
     * The adapter shows the full list again with its selection cleared, then the menu is built
     * anew through onCreateOptionsMenu, so its toggles follow stag and down.
     */
    private void undoSelectionPrepared() {
        adapter.updateList(results);
        adapter.clearSelectionList();
        invalidateOptionsMenu();
        getSupportActionBar().setTitle("Vault");
        cabText.setVisibility(View.GONE);
        cabImageSelection.setVisibility(View.GONE);
        isCabMode = false;
    }

    /**
     * Replaces the toolbar menu with menu_vault_cab. Later, invalidateOptionsMenu in
     * undoSelectionPrepared rebuilds the normal menu. Resetting all makes the first select-all tap
     * pass false.
     */
    public void prepareToSelect() {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_vault_cab);
        all = false;
        getSupportActionBar().setTitle("");
        cabText.setText("0 selected");
        cabText.setVisibility(View.VISIBLE);
        cabImageSelection.setVisibility(View.VISIBLE);
        isCabMode = true;
    }

    /**
     * Items are shown or hidden by position in menu_vault_cab. With none selected the first three
     * are hidden; with one, all three are shown; with two or more, the third is hidden. For
     * example, size 4 shows items 0 and 1 only.
     */
    public void updateText(int size) {
        cabText.setText(size + " selected");
        if (size == 0) {
            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.getMenu().getItem(1).setVisible(false);
            toolbar.getMenu().getItem(2).setVisible(false);
        } else if (size == 1) {
            toolbar.getMenu().getItem(0).setVisible(true);
            toolbar.getMenu().getItem(1).setVisible(true);
            toolbar.getMenu().getItem(2).setVisible(true);
        } else {
            toolbar.getMenu().getItem(0).setVisible(true);
            toolbar.getMenu().getItem(1).setVisible(true);
            toolbar.getMenu().getItem(2).setVisible(false);
        }
    }
}
