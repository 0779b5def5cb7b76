/*
 * Tests DownloadService through its IDownloadService binder against StandInServer serving a
 * 200000-byte file. setUp fills the content from a seeded Random, writes it as apk/big.apk under
 * the cache directory, starts the server on a free port and binds a new service for each test.
 * tearDown stops the server. Recorder turns callbacks into strings so the tests can check the
 * order of events and the last entry reported.
 */
package com.lanbenia.jiakao.cmy.service;

import static com.lanbenia.jiakao.cmy.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from Random(1) in setUp, so the bytes are the same on every run.
     */
    private final byte[] content = new byte[200000];
    private HttpServer server;
    private IDownloadService service;

    /** Records what the service tells it, as "state:currentSize", "progress:percent", "finished". */
    static class Recorder extends DownloadCallback.Stub {
        /**
         * Written only inside the synchronized callbacks. The tests read it after waitFor has seen
         * the final state.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Written by callbacks and polled by waitFor on the test thread, so it is volatile.
         */
        volatile DownloadEntry last;

        public synchronized void onStateChanged(DownloadEntry entry) {
            events.add(entry.state + ":" + entry.currentSize);
            last = entry;
        }

        public synchronized void onProgress(DownloadEntry entry, int percent) {
            events.add("progress:" + percent);
            last = entry;
        }

        public synchronized void onFinished(DownloadEntry entry) {
            events.add("finished");
            last = entry;
        }
    }

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(content);
        File www = new File(app.getCacheDir(), "www");
        new File(www, "apk").mkdirs();
        Files.write(new File(www, "apk/big.apk").toPath(), content);
        server = StandInServer.start(0, www);
        service = IDownloadService.Stub.asInterface(
                Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private DownloadEntry entry(String name) {
        String url = "http://localhost:" + server.getAddress().getPort() + "/apk/" + name;
        // The local path is the cache directory plus the name, and the key is "key-" plus the
        // name. Entries with the same URL and path are matched as one task.
        return new DownloadEntry(url, app.getCacheDir() + "/" + name, 0, name, "key-" + name);
    }

    @Test
    public void aStartedTaskResumesItsPartialFileReportsAndSendsItsIntent() throws Exception {
        DownloadEntry entry = entry("big.apk");
        // A 50000-byte temp file holding the content's first bytes, so the download must resume
        // from offset 50000.
        Files.write(new File(entry.path + ".tmp").toPath(), Arrays.copyOf(content, 50000));
        Recorder recorder = new Recorder();
        // Adding with a callback only registers the task: it stays new and sends no events yet.
        int id = service.addTaskWithCallback(entry, recorder);
        assertEquals(DownloadEntry.STATE_NEW, service.getTask(entry).state);
        assertTrue(recorder.events.isEmpty());

        Intent done = new Intent("download-done");
        // This call starts the task. The PendingIntent is sent as a broadcast once the file is
        // complete.
        service.addTaskWithOptions(entry, true, "big", PendingIntent.getBroadcast(app, 0, done, 0));
        waitFor(() -> recorder.last != null && recorder.last.state == DownloadEntry.STATE_FINISHED);

        assertArrayEquals(content, Files.readAllBytes(new File(entry.path).toPath()));
        // The first event reports state 1 at size 0, and the next reports state 2 at the 50000
        // bytes already on disk.
        assertEquals("1:0", recorder.events.get(0));
        assertEquals("2:50000", recorder.events.get(1));
        assertTrue(recorder.events.contains("progress:100"));
        assertEquals("finished", recorder.events.get(recorder.events.size() - 1));
        assertEquals(content.length, recorder.last.size);
        assertEquals(id, recorder.last.taskId);
        assertEquals("download-done", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A finished task does not start again.
        service.addTaskWithOptions(entry, true, "big", null);
        assertEquals(DownloadEntry.STATE_FINISHED, service.getTask(entry).state);
    }

    @Test
    public void tasksAreFoundByTheirEntryAndRemovedWithTheirCallbacks() throws Exception {
        DownloadEntry entry = entry("big.apk");
        int id = service.addTask(entry);
        // A new entry with the same URL and path maps to the same id, while a different file gets
        // a new id.
        assertEquals(id, service.addTaskWithIntent(entry("big.apk"), null));
        assertNotEquals(id, service.addTask(entry("other.apk")));

        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        DownloadEntry found = service.findTask(entry("big.apk"), kept);
        assertEquals(id, found.taskId);
        // findTask returns a copy: changing its state leaves the service's task new.
        found.state = DownloadEntry.STATE_FAILED;
        assertEquals(DownloadEntry.STATE_NEW, service.getTask(entry).state);
        service.findTask(entry, removed);
        // removeCallback returns the task id, and the removed recorder never receives an event.
        assertEquals(id, service.removeCallback(entry, removed));

        service.addTaskWithOptions(entry, true, "big", null);
        waitFor(() -> kept.last != null && kept.last.state == DownloadEntry.STATE_FINISHED);
        assertTrue(removed.events.isEmpty());

        // removeTask returns the id once. Afterwards getTask and findTask give null, and both
        // removals return -1.
        assertEquals(id, service.removeTask(entry));
        assertNull(service.getTask(entry));
        assertNull(service.findTask(entry, kept));
        assertEquals(-1, service.removeTask(entry));
        assertEquals(-1, service.removeCallback(entry, kept));
    }

    @Test
    public void aMissingFileFailsTheTask() throws Exception {
        DownloadEntry entry = entry("missing.apk");
        Recorder recorder = new Recorder();
        service.addTaskWithCallback(entry, recorder);
        // The server has no missing.apk, so the task fails and nothing is written at the entry's
        // path.
        service.addTaskWithOptions(entry, true, "missing", null);
        waitFor(() -> recorder.last != null && recorder.last.state == DownloadEntry.STATE_FAILED);
        assertTrue(!new File(entry.path).exists());
    }
}
