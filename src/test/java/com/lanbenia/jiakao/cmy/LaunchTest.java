/*
 * Tests IndexActivity's launch path: first-run agreement, the runtime permission request with code
 * 1024, and the splash chosen by the remote_config preference. Which branch a launch takes depends
 * on the stored "papers_agreed" flag and on which permissions the shadow application has granted,
 * so each test sets both before calling launch. Outcomes are read from the shadow's
 * started-activity queue, the latest toast and isFinishing.
 */
package com.lanbenia.jiakao.cmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.bdtracker.PreferenceUtils;
import com.lanbenia.jiakao.cmy.ui.activity.IndexActivity;
import com.lanbenia.jiakao.cmy.ui.activity.MainActivity;
import com.lanbenia.jiakao.cmy.ui.activity.WebPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The three runtime permissions. Granting all of them skips the request, which otherwise asks
     * for exactly these three.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();

    private IndexActivity launch() {
        // A launcher intent, as the home screen would send, resumed through setup().
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return controller.get();
    }

    @Test
    public void firstLaunchAsksForAgreementThenGoesOnAndLaterLaunchesSkipIt() {
        // Granting first means that, once the user agrees, the activity goes straight to
        // MainActivity instead of asking for permissions.
        shadowOf(app).grantPermissions(PERMISSIONS);
        IndexActivity activity = launch();
        TextView hint = activity.findViewById(R.id.hint);
        // The hint is the b7w format string filled with the b7y and b80 strings.
        assertEquals(app.getString(R.string.b7w, app.getString(R.string.b7y), app.getString(R.string.b80)),
                hint.getText().toString());

        // Each policy link opens WebPageActivity with a URL that ends in its own page name.
        activity.findViewById(R.id.privacy_policy_text).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), policy.getComponent().getClassName());
        assertTrue(policy.getStringExtra("extra_url").endsWith("privacy_policy_common.html"));
        activity.findViewById(R.id.terms_service_text).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("extra_url").endsWith("terms_service_common.html"));

        ((CheckBox) activity.findViewById(R.id.privacy_policy_checkbox)).setChecked(true);
        // With only one box checked, start shows the b7x toast, stores no agreement and starts
        // nothing.
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(app.getString(R.string.b7x), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceUtils.getBoolean(app, "papers_agreed", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) activity.findViewById(R.id.terms_service_checkbox)).setChecked(true);
        // With both boxes checked, the agreement is stored, MainActivity starts and the launcher
        // finishes.
        activity.findViewById(R.id.btn_start).performClick();
        assertTrue(PreferenceUtils.getBoolean(app, "papers_agreed", false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A later launch reads the stored flag. It never inflates the agreement view and goes
        // directly to MainActivity.
        IndexActivity second = launch();
        assertNull(second.findViewById(R.id.hint));
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreAskedForAndADenialOpensTheSettings() {
        // Agreement is stored but no permission is granted, so the launch requests them.
        PreferenceUtils.putBoolean(app, "papers_agreed", true);
        IndexActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1024, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        // Clearing the queue leaves only what the permission result starts for the next check.
        shadowOf(activity).clearNextStartedActivities();

        // A 0 in the results is PackageManager.PERMISSION_GRANTED, so all three are granted and
        // MainActivity follows.
        activity.onRequestPermissionsResult(1024, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        IndexActivity denied = launch();
        shadowOf(denied).clearNextStartedActivities();
        // A single -1 (PERMISSION_DENIED) is enough to show a toast, open this package's
        // app-details settings and finish.
        denied.onRequestPermissionsResult(1024, PERMISSIONS, new int[]{0, -1, 0});
        assertNotNull(ShadowToast.getLatestToast());
        Intent settings = shadowOf(denied).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void splashAsksTheAdSdkAndMovesOnOnceOnItsAnswer() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        PreferenceUtils.putBoolean(app, "papers_agreed", true);
        // commit() writes the flag synchronously, so it is set before the launch reads it.
        app.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("splash_enable", "true").commit();
        IndexActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.splash_container));
        assertTrue(activity.findViewById(R.id.splash_container) instanceof FrameLayout);

        // The stand-in SDK answers "no ad", which moves on at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The fallback timer that fires after that answer starts nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void splashFlagTurnedOnWhileAskingForPermissionsStillReachesMain() {
        PreferenceUtils.putBoolean(app, "papers_agreed", true);
        IndexActivity activity = launch();
        // No permission is granted, so the request is still open when the flag changes.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The config fetch lands while the request is open and turns the splash on.
        app.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("splash_enable", "true").commit();
        shadowOf(activity).clearNextStartedActivities();

        // Even with the splash flag now on, granting every permission still reaches MainActivity.
        activity.onRequestPermissionsResult(1024, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
