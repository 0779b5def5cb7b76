/*
 * Exercises MoreMenuActivity: the about dialog, the update check against an HTTP server, and the
 * recommended-app tile that downloads through DownloadService and hands the APK to the installer.
 * Downloads and network calls finish off the test thread, so the tests poll with waitFor for
 * dialogs, toasts, views and started intents. Before each build, openController clears
 * FileProvider's cached roots and registers a real DownloadService binder with the shadow
 * application. nextInstall waits for the next started intent and checks that it is a
 * package-archive VIEW.
 */
package com.lanbenia.jiakao.cmy;

import static com.lanbenia.jiakao.cmy.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.bdtracker.AboutDialog;
import com.bytedance.bdtracker.ConfirmDialog;
import com.bytedance.bdtracker.CpaFragment;
import com.bytedance.bdtracker.CpaItem;
import com.bytedance.bdtracker.VersionInfo;
import com.lanbenia.jiakao.cmy.service.DownloadService;
import com.sun.net.httpserver.HttpServer;
import com.lanbenia.jiakao.cmy.ui.activity.MoreMenuActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private MoreMenuActivity open() throws Exception {
        return openController().get();
    }

    /**
     * The activity is returned resumed through setup(), so binding and the fragments' loads have
     * already begun.
     */
    private ActivityController<MoreMenuActivity> openController() throws Exception {
        // Each test has its own storage folder, while FileProvider keeps the first roots it saw.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The host binds the app's own DownloadService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
        return Robolectric.buildActivity(MoreMenuActivity.class, new Intent()).setup();
    }

    private Intent nextInstall() throws Exception {
        // A one-slot array lets the lambda keep the intent it took. Each poll consumes one intent
        // from the application's queue.
        final Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        return install[0];
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        open().findViewById(R.id.btn_about).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AboutDialog);
        // The dialog shows the version name 1.0.0.
        assertEquals("1.0.0", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        open().findViewById(R.id.btn_check_update).performClick();
        // The update check runs against the server, and a ConfirmDialog appears only when a newer
        // version is offered.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("发现新版本1.1.0\n新增章节练习进度保存"));

        dialog.getRightButton().performClick();
        // The right button downloads the APK. The installer gets a content URI from FileProvider,
        // not a file path.
        Intent install = nextInstall();
        assertEquals("content", install.getData().getScheme());
        // A VersionInfo with the same URL and size as the served file yields the same download
        // path, which locates the saved APK.
        VersionInfo info = new VersionInfo();
        info.cdnUrl = server.baseUrl() + "/apk/jiakao_1.1.0.apk";
        info.size = new File("stubs/server/www/apk/jiakao_1.1.0.apk").length();
        File apk = new File(info.toDownloadEntry().path);
        assertTrue(apk.exists());
        assertTrue(install.getData().getPath().endsWith(apk.getName()));
    }

    @Test
    public void withNothingNewerOrNoServerTheStatusMessageShows() throws Exception {
        File www = new File(app.getCacheDir(), "www");
        www.mkdirs();
        // One tab-separated line in versions.txt, in a folder under the cache directory, is all
        // this server serves.
        Files.write(new File(www, "versions.txt").toPath(), "official\t1000000\t/apk/a.apk\tsame\n".getBytes("UTF-8"));
        // Port 0 picks a free port, which the static ServerConfig.baseUrl then points at.
        HttpServer sameVersion = StandInServer.start(0, www);
        ServerConfig.baseUrl = "http://localhost:" + sameVersion.getAddress().getPort();
        MoreMenuActivity activity = open();
        activity.findViewById(R.id.btn_check_update).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // When nothing is newer, the check ends with the success status toast and no dialog.
        assertEquals(app.getString(R.string.status_code_success), ShadowToast.getTextOfLatestToast());
        sameVersion.stop(0);

        // Clearing toasts makes waitFor wait for the new one rather than see the old one.
        ShadowToast.reset();
        // Nothing listens on port 1, so the check ends with the connect-error toast.
        ServerConfig.baseUrl = "http://localhost:1";
        activity.findViewById(R.id.btn_check_update).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.status_code_connect_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecommendedAppIsDownloadedInstalledAndLaunched() throws Exception {
        final MoreMenuActivity activity = open();
        // The icon view exists only after the recommended app has loaded, and it then has a
        // drawable.
        waitFor(() -> activity.findViewById(R.id.icon) != null);
        ImageView icon = activity.findViewById(R.id.icon);
        assertNotNull(icon.getDrawable());

        icon.performClick();
        // The first tap starts the download and toasts the app's name.
        assertEquals(app.getString(R.string.download_service_state_downloading, "交通标志图解"), ShadowToast.getTextOfLatestToast());
        // CpaReceiver installs it once the service's broadcast arrives.
        nextInstall();

        // A tap after that installs the finished file.
        icon.performClick();
        nextInstall();

        // Registering the package and a launcher ResolveInfo makes the app look installed. The
        // next tap then launches it instead of installing it again.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.roadsigns";
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.roadsigns");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = "com.example.roadsigns";
        resolve.activityInfo.name = "com.example.roadsigns.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        icon.performClick();
        assertEquals("com.example.roadsigns", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aSecondRecommendedAppInstallsItsOwnDownload() throws Exception {
        final MoreMenuActivity activity = open();
        waitFor(() -> activity.findViewById(R.id.icon) != null);
        activity.findViewById(R.id.icon).performClick();
        nextInstall();

        // A second item downloads from a different URL, which gives it its own download entry.
        CpaItem second = new CpaItem();
        second.appName = "第二个应用";
        second.packageName = "com.example.second";
        second.iconUrl = "cpa/recommended_icon.png";
        second.downloadUrl = server.baseUrl() + "/apk/jiakao_1.1.0.apk";
        CpaFragment fragment = new CpaFragment();
        fragment.setCpaItem(second);
        // commitNow adds the fragment synchronously, beside the menu already there.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        waitFor(() -> fragment.getView() != null);
        fragment.getView().findViewById(R.id.icon).performClick();
        // The installer receives the second item's file, not the first download's.
        assertTrue(nextInstall().getData().getPath().endsWith(new File(second.getDownloadEntry().path).getName()));
    }

    @Test
    public void aTapBeforeTheServiceIsBoundDownloadsNothing() throws Exception {
        // With the service unbindable and no binder registered, the activity is built directly
        // rather than through openController.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloadService.class));
        final MoreMenuActivity activity = Robolectric.buildActivity(MoreMenuActivity.class, new Intent()).setup().get();
        waitFor(() -> activity.findViewById(R.id.icon) != null);
        activity.findViewById(R.id.icon).performClick();
        // Without a bound service, the tap starts no download and shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRecreatedMenuShowsOneMenuWithItsRecommendedApp() throws Exception {
        // After recreate, each container holds exactly one child, so neither the menu nor the
        // recommended app is added twice.
        ActivityController<MoreMenuActivity> controller = openController().recreate();
        waitFor(() -> controller.get().findViewById(R.id.icon) != null);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.cpa_container)).getChildCount());
    }
}
