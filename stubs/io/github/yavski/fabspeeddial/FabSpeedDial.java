// Stand-in for io.github.yavski.fabspeeddial.FabSpeedDial (FabSpeedDial library): a floating
// action button that opens the menu named by its fabMenu layout attribute. Tapping the button
// inflates the menu, lets the listener prepare it (false keeps it closed) and shows one plain
// button per visible item, titled like the item; tapping one reports the item and closes.
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.SupportMenuInflater;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Each visible menu item is shown as a plain Button with only its title, while the library's
 * FabSpeedDial shows mini floating action buttons with the items' icons; the main button always
 * gets the ic_input_add icon, and fabMenu is the only layout attribute read here.
 */
public class FabSpeedDial extends LinearLayout {

    public interface MenuListener {
        boolean onPrepareMenu(NavigationMenu navigationMenu);

        boolean onMenuItemSelected(MenuItem menuItem);

        void onMenuClosed();
    }

    private final int menuId;
    private final LinearLayout itemsLayout;
    private MenuListener menuListener;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FabSpeedDial);
        menuId = a.getResourceId(R.styleable.FabSpeedDial_fabMenu, 0);
        a.recycle();

        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        itemsLayout.setGravity(Gravity.END);
        itemsLayout.setVisibility(GONE);
        addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        FloatingActionButton fab = new FloatingActionButton(context);
        fab.setImageResource(android.R.drawable.ic_input_add);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuOpen()) {
                    closeMenu();
                } else {
                    openMenu();
                }
            }
        });
        // The usual 16dp margin keeps the button whole off the screen's edges.
        LayoutParams fabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = Math.round(16 * getResources().getDisplayMetrics().density);
        fabParams.setMargins(margin, margin, margin, margin);
        addView(fab, fabParams);
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    private boolean isMenuOpen() {
        return itemsLayout.getVisibility() == VISIBLE;
    }

    private void openMenu() {
        NavigationMenu navigationMenu = new NavigationMenu(getContext());
        new SupportMenuInflater(getContext()).inflate(menuId, navigationMenu);
        if (menuListener != null && !menuListener.onPrepareMenu(navigationMenu)) {
            return;
        }
        itemsLayout.removeAllViews();
        for (int i = 0; i < navigationMenu.size(); i++) {
            final MenuItem item = navigationMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            Button button = new Button(getContext());
            button.setText(item.getTitle());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuListener != null) {
                        menuListener.onMenuItemSelected(item);
                    }
                    closeMenu();
                }
            });
            itemsLayout.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        itemsLayout.setVisibility(VISIBLE);
    }

    private void closeMenu() {
        itemsLayout.setVisibility(GONE);
        itemsLayout.removeAllViews();
        if (menuListener != null) {
            menuListener.onMenuClosed();
        }
    }
}
