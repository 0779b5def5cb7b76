/*
 * start binds DownloadService so the app's bindService call connects, then launches IndexActivity,
 * ticks both consent boxes, clicks start and grants the requested permissions. From there follow
 * takes the next intent each screen starts, builds that activity with Robolectric and hands it to
 * show. show lets pending work run, renders the window at 480 by 800 and writes a numbered PNG.
 * The main screen is reused for every entry button, and the examine screen also confirms its
 * dialog to reach the screen after it.
 */
package com.lanbenia.jiakao.cmy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.lanbenia.jiakao.cmy.service.DownloadService;
import com.lanbenia.jiakao.cmy.ui.activity.IndexActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher as Android would, with the server stand-in running, walks
 * through the screens a user reaches first, prints each one and saves a picture of it under
 * target/screens. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Prefixes picture names so the files sort in the order the screens were reached.
     */
    private int shots = 0;

    private void show(Activity activity) throws Exception {
        // Thirty rounds of idling and a 20 ms sleep, about 600 ms in all, let background loads
        // post their results before drawing.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 480 by 800 so the drawing fills the
        // bitmap of that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third picture of MainActivity is saved as "03-MainActivity.png".
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("reached " + activity.getClass().getSimpleName() + ", picture " + file);
    }

    private Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Skips started intents that carry no component, because only an explicit intent names an
        // activity class to build.
        while (intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        show(next);
        return next;
    }

    @Test
    public void start() throws Exception {
        // Registers the binder of a created DownloadService for that component, so the app's
        // bindService connects to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        show(index);
        ((CheckBox) index.findViewById(R.id.privacy_policy_checkbox)).setChecked(true);
        ((CheckBox) index.findViewById(R.id.terms_service_checkbox)).setChecked(true);
        index.findViewById(R.id.btn_start).performClick();
        // The user grants what the app asks for.
        String[] permissions = {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // An all-zero result array reports every permission as granted, since 0 is
        // PackageManager.PERMISSION_GRANTED.
        index.onRequestPermissionsResult(1024, permissions, new int[]{0, 0, 0});
        Activity main = follow(index);

        int[] entries = {R.id.btn_practice_order, R.id.btn_practice_random, R.id.btn_practice_chapter,
                R.id.btn_practice_category, R.id.btn_examine, R.id.btn_wrong_list, R.id.btn_favorite_list, R.id.btn_more};
        // Each click starts its screen from main, so follow reads that screen's intent from main's
        // queue.
        for (int id : entries) {
            main.findViewById(id).performClick();
            Activity screen = follow(main);
            // On the examine screen, btn_analyze brings up a ConfirmDialog. Its right button
            // starts one more screen, which is followed and pictured too.
            if (id == R.id.btn_examine) {
                screen.findViewById(R.id.btn_analyze).performClick();
                ((com.bytedance.bdtracker.ConfirmDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                        .getRightButton().performClick();
                follow(screen);
            }
        }
    }
}
