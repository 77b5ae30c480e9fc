/*
 * Starts the app the way a launcher would and checks that its first screen shows the empty-list
 * message. The launcher activity is found through the package manager rather than named directly,
 * then built with Robolectric and left to finish its posted work. The test walks the window's view
 * tree to print every visible piece of text, asserts on that text, and then draws the same tree
 * into a PNG file.
 */
package com.lanvavia.a_man.keeper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher does (job 1): the manifest's launcher entry, on the application the
 * manifest names. Prints what the screen shows and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Native graphics mode means the drawing at the end makes a real picture; the text check does
     * not depend on it.
     */
    @Test
    public void startShowsTheEmptyList() throws Exception {
        // setPackage limits the query to this app, so the first match is its own launcher entry,
        // and the same intent is handed to the activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // If the manifest has no launcher entry, this line fails with an index error rather than a
        // clear assertion.
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Idling the main looper runs posted work, so text set after setup is already on screen
        // when it is read.
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        View root = activity.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        collectTexts(root, shown);
        System.out.println("The screen of " + main.getSimpleName() + " shows:\n" + shown);
        assertTrue(shown.toString().contains("Nothing to show, start adding!"));

        // The size comes from the laid-out decor view; createBitmap rejects a zero width or
        // height, so this needs setup to have laid out the window.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in drawing order. A hidden or gone view cuts off its whole
     * subtree, and empty TextViews, including Buttons, add nothing.
     */
    private static void collectTexts(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
