/*
 * Helpers shared by the app's screens: a color-picker dialog that broadcasts the chosen
 * background, a read-only detail dialog, date formatting, and the query that lists notes, which
 * from the main screen also re-arms or expires stored alarms. It also maps the picker's colors to
 * themes and accent colors, and loads downscaled images off the main thread. Only promtPickColor
 * uses the instance context; every other method is static and takes a Context. The eight hex
 * colors in promtPickColor, getTheme and getColor must stay in step, because a picked color is
 * later mapped back through the other two. loadImage decodes through
 * decodeSampledBitmapFromResource, which uses calculateInSampleSize between its two decode passes.
 */
package com.lanvavia.a_man.keeper.helpers;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.activities.Locker;
import com.lanvavia.a_man.keeper.activities.MainActivity;
import com.lanvavia.a_man.keeper.activities.MakeAudioNote;
import com.lanvavia.a_man.keeper.activities.MakeNote;
import com.lanvavia.a_man.keeper.activities.MakeTodo;
import com.lanvavia.a_man.keeper.models.NoteTodoRecording;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyUtils {

    public static final String DIRECTORY_NAME_AUDIO =
            "NoteKeeper/media/audio";
    public static final String DIRECTORY_NAME_PHOTO =
            "NoteKeeper/media/photo";

    /**
     * Owner of the picker dialog and sender of its broadcast. Each of the five constructors only
     * stores its screen here.
     */
    Context context;


    public MyUtils(MakeAudioNote aContext) {
        context = aContext;

    }

    public MyUtils(MakeNote nContext) {
        context = nContext;
    }

    public MyUtils(MakeTodo tContext) {
        context = tContext;
    }

    public MyUtils(MainActivity mainActivity) {
        context = mainActivity;
    }


    public MyUtils(Locker locker) {
        context = locker;
    }

    /**
     * Each of the eight cards sends a broadcast with action "com.lanvavia.a_man.keeper.COLOR"
     * carrying its hex string under "color", then closes the dialog. Nothing is returned, so a
     * screen learns the choice only by receiving that action.
     */
    public void promtPickColor() {
        // The index order matches the cards wired below, from 0 for none to 7 for green. Each
        // value must equal a getTheme and getColor case after its '#' is dropped and it is
        // uppercased; for example "#f9f9f9" becomes "F9F9F9".
        final String[] colorsArray = new String[]{
                "#f9f9f9",
                "#FFCDD2",
                "#FFD180",
                "#FFFF8D",
                "#E0E0E0",
                "#BBDEFB",
                "#D1C4E9",
                "#A5D6A7"

        };
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_color_picker);
        CardView none = dialog.findViewById(R.id.color_none);
        CardView red = dialog.findViewById(R.id.color_red);
        CardView orange = dialog.findViewById(R.id.color_orange);
        CardView yello = dialog.findViewById(R.id.color_yello);
        CardView gray = dialog.findViewById(R.id.color_gray);
        CardView blue = dialog.findViewById(R.id.color_blue);
        CardView skyBlue = dialog.findViewById(R.id.color_sky_blue);
        CardView green = dialog.findViewById(R.id.color_green);


        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.lanvavia.a_man.keeper.COLOR");
                intent.putExtra("color", colorsArray[0]);
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.lanvavia.a_man.keeper.COLOR");
                intent.putExtra("color", colorsArray[1]);
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        orange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.lanvavia.a_man.keeper.COLOR");
                intent.putExtra("color", colorsArray[2]);
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        yello.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.lanvavia.a_man.keeper.COLOR");
                intent.putExtra("color", colorsArray[3]);
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.lanvavia.a_man.keeper.COLOR");
                intent.putExtra("color", colorsArray[4]);
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.lanvavia.a_man.keeper.COLOR");
                intent.putExtra("color", colorsArray[5]);
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        skyBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.lanvavia.a_man.keeper.COLOR");
                intent.putExtra("color", colorsArray[6]);
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        green.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.lanvavia.a_man.keeper.COLOR");
                intent.putExtra("color", colorsArray[7]);
                context.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Every part of the dialog starts hidden and is shown only when it has data. uuid, titleText
     * and contentText must not be null, since each is read without a check.
     */
    public static void showDescriptionView(final Context context, final String uuid, final String titleText, final SpannableStringBuilder contentText) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_description_view);
        Button done = dialog.findViewById(R.id.description_done);
        TextView title = dialog.findViewById(R.id.description_title);
        TextView content = dialog.findViewById(R.id.description_content);
        ImageView image = dialog.findViewById(R.id.description_image);
        // Lets long content scroll inside the fixed dialog layout.
        content.setMovementMethod(new ScrollingMovementMethod());
        title.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        if (!titleText.isEmpty()) {
            title.setVisibility(View.VISIBLE);
            title.setText(titleText);
        }
        if (contentText.length() > 0) {
            content.setVisibility(View.VISIBLE);
            content.setText(contentText);
        }
        // uuid is treated as an image path unless it starts with "note" or ends with ".mp3", and
        // the file must exist. For example, "note12" never shows an image, while an existing photo
        // path is loaded in the background.
        if (!uuid.startsWith("note") && !uuid.endsWith(".mp3")) {
            if (new File(uuid).exists()) {
                image.setVisibility(View.VISIBLE);
                loadImage(context, uuid, image);
            }
        }
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Pattern: two-digit day, short month name, four-digit year, then 12-hour time with an AM/PM
     * marker, in the default locale and time zone.
     */
    public static String makeDateFromMillis(long millis) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
        Calendar calender = Calendar.getInstance();
        calender.setTimeInMillis(millis);
        return df.format(calender.getTime());
    }

    /**
     * what 1 selects active non-secure items, 2 selects recycled non-secure items, and any other
     * value selects active secure items. The returned query is bound to the Realm opened here, so
     * that instance stays open for the caller.
     */
    public static RealmQuery<NoteTodoRecording> getListOfNotes(Context context, int what, boolean main) {
        RealmQuery<NoteTodoRecording> resultQuery;
        Realm myRealm = Realm.getInstance(new RealmConfiguration.Builder(context).name("notes.realm").build());
        if (main) {
            // Alarm values handled below are either "<millis>,<requestCode>" for a pending alarm
            // or "*<millis>" once it was missed; "0" means no alarm and is filtered out.
            RealmResults<NoteTodoRecording> toGetList = myRealm.where(NoteTodoRecording.class).notEqualTo("alarm", "0").findAll();
            if (toGetList.size() > 0) {
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingIntent;
                for (final NoteTodoRecording data : toGetList) {
                    // Values already marked with "*" are skipped, so each missed alarm is marked
                    // only once.
                    if (!data.getAlarm().contains("*")) {
                        // The current time is rounded down to whole seconds and compared with the
                        // stored millis. For "90500,7" at time 80000, 80000 < 90500, so the alarm
                        // is re-armed with request code 7 for 90000. At time 95300, 95000 is not
                        // below 90500, so the value becomes "*90500".
                        if (1000 * (System.currentTimeMillis() / 1000) < Long.valueOf(data.getAlarm().substring(0, data.getAlarm().indexOf(",")))) {
                            // The request code comes from after the comma. The same intent and
                            // FLAG_UPDATE_CURRENT make a repeat run replace the PendingIntent for
                            // that code instead of adding another.
                            pendingIntent = PendingIntent.getBroadcast(context,
                                    Integer.parseInt(data.getAlarm()
                                            .substring(data.getAlarm()
                                                    .indexOf(",") + 1, data.getAlarm().length())),
                                    alarmIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            // From KitKat on, set may deliver late, so setExact is used there to
                            // keep the exact time.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                manager.setExact(AlarmManager.RTC_WAKEUP, 1000 * (Long.valueOf(data.getAlarm().substring(0, data.getAlarm().indexOf(","))) / 1000), pendingIntent);
                            } else {
                                manager.set(AlarmManager.RTC_WAKEUP, 1000 * (Long.valueOf(data.getAlarm().substring(0, data.getAlarm().indexOf(","))) / 1000), pendingIntent);
                            }
                            Log.e("alarm", "refreshed");
                        } else {
                            // Realm writes need a transaction. mod is also incremented whenever an
                            // alarm is marked missed.
                            myRealm.beginTransaction();
                            data.setAlarm("*" + data.getAlarm().substring(0, data.getAlarm().indexOf(",")));
                            data.setMod(data.getMod() + 1);
                            myRealm.commitTransaction();
                            Log.e("alarm", "missed");
                        }
                    }
                }
            }
        }

        if (what == 1) {
            resultQuery = myRealm.where(NoteTodoRecording.class).equalTo("isRecycled", false);
            resultQuery.equalTo("isSecure", false);
        } else if (what == 2) {
            resultQuery = myRealm.where(NoteTodoRecording.class).equalTo("isRecycled", true);
            resultQuery.equalTo("isSecure", false);
        } else {
            resultQuery = myRealm.where(NoteTodoRecording.class).equalTo("isRecycled", false);
            resultQuery.equalTo("isSecure", true);
        }
        return resultQuery;
    }

    /**
     * The first pass reads only the dimensions into options; the second decodes pixels at the
     * computed sample size. decodeFile returns null if the file cannot be decoded, and loadImage
     * checks for that.
     */
    public static Bitmap decodeSampledBitmapFromResource(String filePath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Worked example: a 4000x3000 image with a 600x600 request gives halves of 2000x1500. The loop
     * doubles the size to 2 (1500>600 and 2000>600) and then to 4 (750>600 and 1000>600). It stops
     * at 375, so it returns 4 and the image decodes to 1000x750, still at least the requested
     * size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size keep sample size 1, meaning full resolution.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The first character is dropped (the '#') and the rest is uppercased, so "#bbdefb" maps to
     * AppThemeBlue. Unknown colors keep the default AppTheme. The string must have at least one
     * character.
     */
    public static int getTheme(String color) {
        String parsedColor = color.substring(1, color.length()).toUpperCase();
        int id = R.style.AppTheme;
        switch (parsedColor) {
            case "F9F9F9":
                id = R.style.AppThemeWhite;
                break;
            case "FFCDD2":
                id = R.style.AppThemePink;
                break;
            case "FFD180":
                id = R.style.AppThemeOrange;
                break;
            case "FFFF8D":
                id = R.style.AppThemeYellow;
                break;
            case "E0E0E0":
                id = R.style.AppThemeGray;
                break;
            case "BBDEFB":
                id = R.style.AppThemeBlue;
                break;
            case "D1C4E9":
                id = R.style.AppThemeSkyBlue;
                break;
            case "A5D6A7":
                id = R.style.AppThemeGreen;
                break;
        }
        return id;
    }

    /**
     * i == 1 returns the primary accent and any other value returns the dark one. A color outside
     * the eight cases returns 0, which as an ARGB int is fully transparent.
     */
    public static int getColor(String color, int i) {
        String parsedColor = color.substring(1, color.length()).toUpperCase();
        int parsedColorPrimary = 0;
        int parsedColorDark = 0;
        switch (parsedColor) {
            case "F9F9F9":
                parsedColorPrimary = Color.parseColor("#795548");
                parsedColorDark = Color.parseColor("#5D4037");
                break;
            case "FFCDD2":
                parsedColorPrimary = Color.parseColor("#E57373");
                parsedColorDark = Color.parseColor("#F44336");
                break;
            case "FFD180":
                parsedColorPrimary = Color.parseColor("#FF9100");
                parsedColorDark = Color.parseColor("#FF6D00");
                break;
            case "FFFF8D":
                parsedColorPrimary = Color.parseColor("#FFF176");
                parsedColorDark = Color.parseColor("#FFEB3B");
                break;
            case "E0E0E0":
                parsedColorPrimary = Color.parseColor("#9E9E9E");
                parsedColorDark = Color.parseColor("#616161");
                break;
            case "BBDEFB":
                parsedColorPrimary = Color.parseColor("#64B5F6");
                parsedColorDark = Color.parseColor("#2196F3");
                break;
            case "D1C4E9":
                parsedColorPrimary = Color.parseColor("#9575CD");
                parsedColorDark = Color.parseColor("#673AB7");
                break;
            case "A5D6A7":
                parsedColorPrimary = Color.parseColor("#66BB6A");
                parsedColorDark = Color.parseColor("#388E3C");
                break;
        }
        if (i == 1) {
            return parsedColorPrimary;
        } else {
            return parsedColorDark;
        }
    }

    public static void loadImage(final Context context, final String uuid, final ImageView photo_image) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Target size is 200dp converted to pixels; at densityDpi 480 this is 200*480/160 = 600 px
        // for both width and height.
        final int size = (int) (200 * metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        AsyncTask<Void, Void, Bitmap> imageLoader = new AsyncTask<Void, Void, Bitmap>() {

            // The weak reference lets a view that has gone away be collected before decoding
            // finishes; onPostExecute then skips it.
            private final WeakReference<ImageView> imageViewReference = new WeakReference<>(photo_image);

            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs off the main thread. uuid is used as the file path of the image.
                return MyUtils.decodeSampledBitmapFromResource(uuid, size, size);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // onPostExecute runs on the main thread, so the bitmap is set there only if
                // decoding succeeded and the view still exists.
                if (imageViewReference != null && bitmap != null) {
                    final ImageView imageView = imageViewReference.get();
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        };
        // Starts the background decode; the method returns before the image is set.
        imageLoader.execute();
    }
}
