/*
 * Tests that run against ServerRule's local server: RemoteConfig fetching and reading keys, the
 * banner under the chapter list opening a WebPageActivity and closing on back, and ImageLoader
 * taking images from the app, the storage cache or the network. They also check that a stale
 * partial file is written over. Loads finish on other threads and post back to the main looper, so
 * each check first waits through waitFor.
 */
package com.lanbenia.jiakao.cmy;

import static com.lanbenia.jiakao.cmy.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bytedance.bdtracker.AppUtils;
import com.bytedance.bdtracker.ChapterListFragment;
import com.bytedance.bdtracker.ImageLoader;
import com.bytedance.bdtracker.RemoteConfig;
import com.lanbenia.jiakao.cmy.ui.activity.MainActivity;
import com.lanbenia.jiakao.cmy.ui.activity.SmartFragmentActivity;
import com.lanbenia.jiakao.cmy.ui.activity.WebPageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteContentTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void remoteConfigStoresTheKeysItsServerSends() throws Exception {
        // fetchRemoteConfig returns before the answer arrives, so the test polls until splash_id
        // has been stored.
        new RemoteConfig(Robolectric.buildActivity(MainActivity.class).setup().get()).fetchRemoteConfig();
        waitFor(() -> RemoteConfig.getString(app, "splash_id") != null);
        assertEquals("stand-in-splash", RemoteConfig.getString(app, "splash_id"));
        assertFalse(RemoteConfig.getBoolean(app, "splash_enable"));
        // A key stored as AppConfig.CHANNEL plus "_" plus the name wins over the plain key, so
        // getString with default "x" returns the channel value. commit writes synchronously, so
        // the next read sees it.
        app.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
                .putString(AppConfig.CHANNEL + "_splash_id", "channel-splash").commit();
        assertEquals("channel-splash", RemoteConfig.getString(app, "splash_id", "x"));
    }

    @Test
    public void theHouseBannerShowsAtTheBottomOpensItsPageAndClosesOnBack() throws Exception {
        final SmartFragmentActivity activity = HomeAndListsTest.openList(ChapterListFragment.class, "章节", true, 0, null);
        final ViewGroup page = (ViewGroup) HomeAndListsTest.list(activity).getParent();
        waitFor(() -> page.findViewById(R.id.image) != null);
        final ImageView banner = page.findViewById(R.id.image);
        // The banner's container must be the page's last child, which places it at the bottom. Its
        // image arrives later, so the test waits for the drawable.
        assertEquals(page.getChildCount() - 1, page.indexOfChild((android.view.View) banner.getParent()));
        waitFor(() -> banner.getDrawable() != null);

        banner.performClick();
        // Clicking the banner starts WebPageActivity, which is built from that intent to check the
        // address its web view loaded.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        assertEquals("http://banners.example/pages/banner.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // The first back press removes the banner and keeps the activity open. Only the second one
        // finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNull(page.findViewById(R.id.image));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imagesComeFromTheBundleTheStorageCacheOrTheServer() throws Exception {
        final ArrayList<Message> told = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is kept
                // instead of the original.
                told.add(Message.obtain(msg));
            }
        };
        final ImageLoader loader = new ImageLoader(app);
        // Every finished load posts a message with what set to 7 to this handler.
        loader.addListener(handler, 7);

        final String bundled = "http://img.jiakao.example/question/stop_sign.png";
        final String stored = "http://img.jiakao.example/question/stored.png";
        final String served = server.baseUrl() + "/images/banner.png";
        // Cached files live here, each named by AppUtils.hashName of its URL.
        File cache = new File(Environment.getExternalStorageDirectory(), "appvendor/examine/cache/images");
        cache.mkdirs();
        // A copy placed under the stored URL's hash name means that image can only come from disk.
        Files.copy(new File("stubs/server/www/images/banner.png").toPath(), new File(cache, AppUtils.hashName(stored)).toPath());

        for (String url : new String[]{bundled, stored, served}) {
            // The first request for each URL returns null and starts a load. Three messages mean
            // all three loads are done, and a second request then returns a drawable for each.
            assertNull(loader.getDrawable(url, 0));
        }
        waitFor(() -> told.size() == 3);
        assertEquals(7, told.get(0).what);
        for (String url : new String[]{bundled, stored, served}) {
            Drawable drawable = loader.getDrawable(url, 0);
            assertNotNull(url, drawable);
        }
        // Only the image fetched over the network is written to the cache. The image found in the
        // app is never copied there.
        assertTrue(new File(cache, AppUtils.hashName(served)).exists());
        assertFalse(new File(cache, AppUtils.hashName(bundled)).exists());
    }

    @Test
    public void aStaleTempFileIsWrittenOverWhenTheServerSendsTheWholeImage() throws Exception {
        final String served = server.baseUrl() + "/images/banner.png";
        File image = new File("stubs/server/www/images/banner.png");
        File cache = new File(Environment.getExternalStorageDirectory(), "appvendor/examine/cache/images");
        cache.mkdirs();
        // Longer than the image, so the server answers the range request with the whole file.
        Files.write(new File(cache, AppUtils.hashName(served) + ".tmp").toPath(), new byte[(int) image.length() + 10]);

        final ImageLoader loader = new ImageLoader(app);
        assertNull(loader.getDrawable(served, 0));
        final File cached = new File(cache, AppUtils.hashName(served));
        waitFor(() -> cached.exists());
        // The cached bytes must equal the source exactly, so none of the stale file's extra bytes
        // remain.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(cached.toPath()));
    }
}
