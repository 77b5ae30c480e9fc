/*
 * Shows one image full screen in a SubsamplingScaleImageView, and each tap shows or hides a
 * caption snackbar. The image path and the caption arrive as the "imagePath" and "imageTitle"
 * intent extras. A non-null snack means a caption exists, and the shown flag records whether the
 * last tap displayed it.
 */
package com.lanvavia.a_man.keeper.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanvavia.a_man.keeper.R;

public class FullScreenImageView extends AppCompatActivity {

    private CoordinatorLayout cl;
    private Intent intent;
    /**
     * Stays null when the caption is empty, which turns the tap toggle off. The first instance is
     * only a marker; each time the caption is shown, a new snackbar is built.
     */
    private Snackbar snack = null;
    private boolean shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_full_screen_image_view);
        cl = findViewById(R.id.coordinatorLayout);
        final SubsamplingScaleImageView imageView;
        imageView = findViewById(R.id.imageFullView);

        // Set image to this ImageView
        intent = getIntent();
        // The imagePath extra is parsed as a URI string. The imageTitle extra must be present,
        // since isEmpty is called on it directly below.
        imageView.setImage(ImageSource.uri(intent.getStringExtra("imagePath")));

        // Set title, if it's not empty
        if (!intent.getStringExtra("imageTitle").isEmpty())
            snack = Snackbar.make(cl, intent.getStringExtra("imageTitle"), Snackbar.LENGTH_INDEFINITE);

        // Show title for click on image
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snack != null) {
                    // Both checks are needed. A snackbar closed some other way reports isShown
                    // false, so the next tap shows a fresh one instead of trying to hide it.
                    if ((shown) && (snack.isShown())) {
                        snack.dismiss();
                        shown = false;
                    } else {
                        snack = Snackbar.make(cl, intent.getStringExtra("imageTitle"), Snackbar.LENGTH_INDEFINITE);
                        // The listener runs before the first draw and removes itself so it runs
                        // only once. It clears the CoordinatorLayout behavior, which takes away
                        // swipe-to-dismiss, so only a tap hides the caption.
                        snack.getView().getViewTreeObserver().addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        snack.getView().getViewTreeObserver().removeOnPreDrawListener(this);
                                            ((CoordinatorLayout.LayoutParams) snack.getView().getLayoutParams()).setBehavior(null);
                                        return true;
                                    }
                                });
                        snack.show();
                        shown = true;
                    }
                }
            }
        });
    }
}
