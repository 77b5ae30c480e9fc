/*
 * Full-screen drawing screen built on DrawableView. onCreate sizes the canvas to the display and
 * restores the last stroke width. The options menu changes stroke width, stroke colour and
 * background colour, and can undo. Leaving always goes through a save prompt. The one config
 * object is shared state: menu actions change it, and onStop writes its stroke width back to the
 * "MyPrefs" preferences. backgroundColor tracks the last chosen background so that saveIt can
 * paint it under the strokes before storing the picture as a Base64 JPEG string under
 * "DrawingData".
 */
package com.lanvavia.a_man.keeper.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.lanvavia.a_man.keeper.R;

import java.io.ByteArrayOutputStream;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

public class FullScreenDraw extends AppCompatActivity {

    private DrawableView drawableView;
    /**
     * Single config instance handed to the view in onCreate; the menu's setStrokeWidth and
     * setStrokeColor calls change this same object, and onStop reads its width back.
     */
    private DrawableViewConfig config = new DrawableViewConfig();
    private SharedPreferences sharedpreferences; // For save and show picture
    private Toolbar toolbar;
    /**
     * Starts as white, is updated by every background menu action, and is read only by saveIt.
     */
    private int backgroundColor = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature and the fullscreen flags are requested before setContentView,
        // because Android rejects window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_full_screen_draw);

        // Enable actionBar
        toolbar = findViewById(R.id.toolbar);
        // The toolbar stands in for the hidden title bar; the home arrow it shows is routed to
        // onBackPressed in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Draw");

        // Initialize view for drawing
        drawableView = findViewById(R.id.drawing);
        // These preferences are read here for the stroke width and written again by onStop and
        // saveIt. A width of 20 is used when nothing was saved yet, so the first run starts at 20
        // and later runs resume the value stored by onStop.
        sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // Set previous (or default) stroke width
        if (sharedpreferences.contains("DrawingConfigStroke"))
            config.setStrokeWidth(sharedpreferences.getFloat("DrawingConfigStroke", 20));
        else
            config.setStrokeWidth(20);

        // Set maximum canvas size
        DisplayMetrics metrics = new DisplayMetrics();
        // The canvas is bounded to the display size in raw pixels, e.g. a 1080x1920 display gives
        // a canvas 1080 wide and 1920 high.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        config.setCanvasHeight(metrics.heightPixels);
        config.setCanvasWidth(metrics.widthPixels);

        // Additional configuration
        config.setShowCanvasBounds(true);
        // Zoom ranges from 1x to 3x, so the canvas can be enlarged but not zoomed out below its
        // own size.
        config.setMinZoom(1);
        config.setMaxZoom(3);
        config.setStrokeColor(Color.BLACK);

        // Update view
        drawableView.setConfig(config);
    }

    @Override
    public void onBackPressed() {
        // Back is intercepted: a dialog asks whether to save instead of closing at once. Both
        // answers finish the activity, and only Yes calls saveIt first.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Save");
        alertDialog.setMessage("Do you want to save this?");

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving runs before finish, so the picture is stored before the screen closes.
                saveIt();
                dialog.cancel();
                finish();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        alertDialog.show();
    }

    // Save IT!
    private void saveIt() {
        // Fills the obtained bitmap with backgroundColor, then draws the view's strokes from a
        // second obtainBitmap call on top, so the saved image shows the chosen background behind
        // the drawing.
        Bitmap bmp = drawableView.obtainBitmap();
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(drawableView.obtainBitmap(), 0, 0, null);

        // Then compress pic
        ByteArrayOutputStream baosCompress = new ByteArrayOutputStream();
        // JPEG at quality 100; JPEG stores no alpha channel, which is why the background is
        // painted in first.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baosCompress);

        // Put it to storage
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Only the latest drawing is kept: the Base64 text overwrites any earlier value under the
        // same key, and apply writes it asynchronously.
        editor.putString("DrawingData", Base64.encodeToString(baosCompress.toByteArray(), Base64.DEFAULT));
        editor.apply();
    }

    // Save stroke width to storage
    @Override
    protected void onStop() {
        // Runs each time the screen stops, including after finish, so the current stroke width is
        // read back by the next onCreate.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putFloat("DrawingConfigStroke", config.getStrokeWidth());
        editor.apply();
        super.onStop();
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_draw, menu);
        // Set colors for icons
        menu.findItem(R.id.action_pic_color_black).getIcon().setColorFilter(
                Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        // Each stroke-colour item's icon is tinted with its own colour. SRC_ATOP keeps the icon's
        // shape and replaces its colour.
        menu.findItem(R.id.action_pic_color_violet).getIcon().setColorFilter(
                Color.parseColor("#9400D3"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_indigo).getIcon().setColorFilter(
                Color.parseColor("#3F51B5"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_blue).getIcon().setColorFilter(
                Color.parseColor("#2196F3"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_green).getIcon().setColorFilter(
                Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_yellow).getIcon().setColorFilter(
                Color.parseColor("#FFEB3B"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_orange).getIcon().setColorFilter(
                Color.parseColor("#FF9800"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_red).getIcon().setColorFilter(
                Color.parseColor("#F44336"), PorterDuff.Mode.SRC_ATOP);

        // The background items get the same palette, so each stroke choice and its background twin
        // show the same swatch.
        menu.findItem(R.id.action_pic_color_background_black).getIcon().setColorFilter(
                Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_background_violet).getIcon().setColorFilter(
                Color.parseColor("#9400D3"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_background_indigo).getIcon().setColorFilter(
                Color.parseColor("#3F51B5"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_background_blue).getIcon().setColorFilter(
                Color.parseColor("#2196F3"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_background_green).getIcon().setColorFilter(
                Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_background_yellow).getIcon().setColorFilter(
                Color.parseColor("#FFEB3B"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_background_orange).getIcon().setColorFilter(
                Color.parseColor("#FF9800"), PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_pic_color_background_red).getIcon().setColorFilter(
                Color.parseColor("#F44336"), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // answer stays true for every item handled here; only unknown ids take the superclass
        // result.
        boolean answer = true;
        switch (item.getItemId()) {
            // The toolbar's home arrow goes through the same save dialog as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_size_plus:
                // Width changes by 5 per tap, e.g. 20 becomes 25 and then 30; onStop persists
                // whatever value is current.
                config.setStrokeWidth(config.getStrokeWidth() + 5.0f);
                break;
            case R.id.action_size_minus:
                config.setStrokeWidth(config.getStrokeWidth() - 5.0f);
                break;
            case R.id.action_pic_color_black:
                config.setStrokeColor(Color.BLACK);
                break;
            case R.id.action_pic_color_violet:
                config.setStrokeColor(Color.parseColor("#9400D3"));
                break;
            case R.id.action_pic_color_indigo:
                config.setStrokeColor(Color.parseColor("#3F51B5"));
                break;
            case R.id.action_pic_color_blue:
                config.setStrokeColor(Color.BLUE);
                break;
            case R.id.action_pic_color_green:
                config.setStrokeColor(Color.GREEN);
                break;
            case R.id.action_pic_color_yellow:
                config.setStrokeColor(Color.YELLOW);
                break;
            case R.id.action_pic_color_orange:
                config.setStrokeColor(Color.parseColor("#FF9800"));
                break;
            case R.id.action_pic_color_red:
                config.setStrokeColor(Color.RED);
                break;
            case R.id.action_pic_color_white:
                config.setStrokeColor(Color.WHITE);
                break;
            case R.id.action_pic_color_background_black:
                setBackground(Color.BLACK);
                break;
            case R.id.action_pic_color_background_violet:
                setBackground(Color.parseColor("#9400D3"));
                break;
            case R.id.action_pic_color_background_indigo:
                setBackground(Color.parseColor("#3F51B5"));
                break;
            case R.id.action_pic_color_background_blue:
                setBackground(Color.BLUE);
                break;
            case R.id.action_pic_color_background_green:
                setBackground(Color.GREEN);
                break;
            case R.id.action_pic_color_background_yellow:
                setBackground(Color.YELLOW);
                break;
            case R.id.action_pic_color_background_orange:
                setBackground(Color.parseColor("#FF9800"));
                break;
            case R.id.action_pic_color_background_red:
                setBackground(Color.RED);
                break;
            case R.id.action_pic_color_background_white:
                // White resets the toolbar and status bar to the theme colours instead of painting
                // them white as setBackground would, while still recording white in
                // backgroundColor for saveIt.
                drawableView.setBackgroundColor(Color.WHITE);
                backgroundColor = Color.WHITE;
                toolbar.setBackgroundColor(ContextCompat.getColor(FullScreenDraw.this, R.color.colorPrimary));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(FullScreenDraw.this, R.color.colorPrimaryDark));
                }
                break;
            case R.id.action_undo:
                drawableView.undo();
                break;
            default:
                answer = super.onOptionsItemSelected(item);
                break;
        }
        return answer;
    }

    /**
     * Applies one colour to the canvas view and the toolbar, and to the status bar on Lollipop and
     * later, then records it for saveIt.
     */
    private void setBackground(int color) {
        drawableView.setBackgroundColor(color);
        backgroundColor = color;
        toolbar.setBackgroundColor(color);
        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their status
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }
}
