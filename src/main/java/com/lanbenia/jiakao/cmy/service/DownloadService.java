/*
 * Keeps a list of download tasks behind a Binder interface, runs each started download on its own
 * thread, and reports state and progress to the callbacks registered on each task. Callers add an
 * entry by key, and a second add of the same key returns the existing task. They can start it and
 * later remove it. Binder threads and download threads share the Task objects, so the list is
 * guarded by its own lock, starting by the task's lock, and broadcasting by the callback list's
 * lock. Every entry that leaves the service is a parcel copy, so callers never hold the live entry
 * that the download thread updates.
 */
package com.lanbenia.jiakao.cmy.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.bytedance.bdtracker.AppUtils;
import com.bytedance.bdtracker.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Bound service that fetches files over HTTP. A task is added once per entry key; its download
 * writes to path + ".tmp", resumes from what that file holds, and moves it to path when complete.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    /**
     * Guarded by synchronized(tasks), as is lastTaskId, because binder calls arrive on several
     * threads.
     */
    private final ArrayList<Task> tasks = new ArrayList<>();
    private int lastTaskId = 0;

    static class Task {
        final DownloadEntry entry;
        final RemoteCallbackList<DownloadCallback> callbacks = new RemoteCallbackList<>();
        PendingIntent intent;
        /**
         * Set by removeTask and read by the download thread between buffer writes; volatile makes
         * the change visible to that thread.
         */
        volatile boolean removed;

        Task(DownloadEntry entry) {
            this.entry = entry;
        }
    }

    public static void bind(Context context, ServiceConnection connection) {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(new Intent(context, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void unbind(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Every call returns the task's id, or -1 when no task has the entry's key. Entries handed out
     * are copies, as a call from another process would get.
     */
    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public int addTaskWithCallback(DownloadEntry entry, DownloadCallback callback) {
            // Adding an existing key registers the callback on that task and returns its id.
            // Nothing is started here.
            Task task = add(entry);
            if (callback != null) {
                task.callbacks.register(callback);
            }
            return task.entry.taskId;
        }

        @Override
        public int addTask(DownloadEntry entry) {
            return add(entry).entry.taskId;
        }

        @Override
        public int addTaskWithIntent(DownloadEntry entry, PendingIntent intent) {
            // Replaces any PendingIntent that an earlier add set for this key, including setting
            // it to null.
            Task task = add(entry);
            task.intent = intent;
            return task.entry.taskId;
        }

        /**
         * isDirectly starts the download now; extraInfo names it in the log.
         */
        @Override
        public int addTaskWithOptions(DownloadEntry entry, boolean isDirectly, String extraInfo, PendingIntent intent) {
            Task task = add(entry);
            task.intent = intent;
            if (isDirectly) {
                Log.i(TAG, "download " + extraInfo + " from " + entry.url);
                // start returns at once if the task is waiting, downloading or finished, so
                // repeating this call launches no second download.
                start(task);
            }
            return task.entry.taskId;
        }

        @Override
        public int removeTask(DownloadEntry entry) {
            // Lookup is by key only, so the entry passed in needs nothing but a matching key.
            Task task = find(entry);
            if (task == null) {
                return -1;
            }
            synchronized (tasks) {
                tasks.remove(task);
            }
            // The flag stops a running download before its next write. kill drops every callback,
            // so later notifications from that thread reach no one.
            task.removed = true;
            task.callbacks.kill();
            return task.entry.taskId;
        }

        @Override
        public int removeCallback(DownloadEntry entry, DownloadCallback listener) {
            Task task = find(entry);
            if (task == null) {
                return -1;
            }
            task.callbacks.unregister(listener);
            return task.entry.taskId;
        }

        @Override
        public DownloadEntry getTask(DownloadEntry entry) {
            Task task = find(entry);
            return task == null ? null : copy(task.entry);
        }

        @Override
        public DownloadEntry findTask(DownloadEntry entry, DownloadCallback listener) {
            Task task = find(entry);
            if (task == null) {
                return null;
            }
            // A null listener just looks the task up and returns a copy of it.
            if (listener != null) {
                task.callbacks.register(listener);
            }
            return copy(task.entry);
        }
    };

    private Task find(DownloadEntry entry) {
        synchronized (tasks) {
            for (Task task : tasks) {
                // Only keys are compared, with equals, so the probe's url, path and state play no
                // part.
                if (task.entry.key.equals(entry.key)) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * A new task whose file is already there counts as finished.
     */
    private Task add(DownloadEntry entry) {
        synchronized (tasks) {
            // find takes the same lock again, which Java allows for the owning thread. Lookup and
            // insert therefore happen as one step, and two adds of one key cannot both insert.
            Task task = find(entry);
            if (task == null) {
                // The stored entry is a copy, so the caller's object keeps its own taskId and
                // state.
                task = new Task(copy(entry));
                // Ids count up from 1 and are never reused, even after removeTask.
                task.entry.taskId = ++lastTaskId;
                // The check looks at the final path, not the .tmp file, so a partly fetched file
                // still starts as NEW and resumes when started.
                task.entry.state = new File(entry.path).exists() ? DownloadEntry.STATE_FINISHED : DownloadEntry.STATE_NEW;
                tasks.add(task);
            }
            return task;
        }
    }

    private static DownloadEntry copy(DownloadEntry entry) {
        // A parcel round trip gives a new entry with all eight fields. setDataPosition(0) rewinds
        // to read what was just written, and the finally recycles the parcel even if reading
        // throws.
        Parcel parcel = Parcel.obtain();
        try {
            entry.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return DownloadEntry.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Starts the download unless it is running or finished.
     */
    private void start(final Task task) {
        // Checking and setting the state under the task's lock means two concurrent start calls
        // cannot both launch a thread. NEW and FAILED tasks pass the check, so a failed download
        // can be started again.
        synchronized (task) {
            int state = task.entry.state;
            if (state == DownloadEntry.STATE_WAITING || state == DownloadEntry.STATE_DOWNLOADING
                    || state == DownloadEntry.STATE_FINISHED) {
                return;
            }
            task.entry.state = DownloadEntry.STATE_WAITING;
        }
        // Sent before the thread exists, so the callbacks see WAITING.
        notifyCallbacks(task, 0, -1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        }).start();
    }

    private void download(Task task) {
        DownloadEntry entry = task.entry;
        File tempFile = AppUtils.prepare(entry.path + ".tmp");
        HttpURLConnection connection = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            // Bytes kept in the .tmp file from an earlier attempt. A nonzero count asks the server
            // only for the rest: 1000 bytes kept sends Range bytes=1000-.
            long current = tempFile.length();
            connection = (HttpURLConnection) new URL(entry.url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (current > 0) {
                connection.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sent the whole file, so the kept part is written over.
                current = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                // Any status other than 200 or 206 throws, and the catch marks the task FAILED.
                throw new IOException("HTTP " + code + " for " + entry.url);
            }
            // Content-Length counts only this response, so the total adds what is kept: 1000 kept
            // plus 500 sent gives a size of 1500. When the length is -1, size keeps the caller's
            // value.
            long length = connection.getContentLength();
            if (length >= 0) {
                entry.size = current + length;
            }
            entry.currentSize = current;
            entry.state = DownloadEntry.STATE_DOWNLOADING;
            // The callbacks get DOWNLOADING, with currentSize set to where writing resumes.
            notifyCallbacks(task, 0, -1);

            in = connection.getInputStream();
            out = new RandomAccessFile(tempFile, "rw");
            // Truncating to current drops the kept bytes when a 200 reset current to 0, and keeps
            // them for a 206. The seek then writes after them.
            out.setLength(current);
            out.seek(current);
            byte[] buffer = new byte[8192];
            int percent = -1;
            for (int n; (n = in.read(buffer)) > 0; ) {
                // A removed task stops here. The .tmp file stays, and the rename and the finished
                // callback are skipped.
                if (task.removed) {
                    return;
                }
                out.write(buffer, 0, n);
                entry.currentSize += n;
                // Progress goes out only when the whole-number percent changes, so there are at
                // most 101 calls. With a size of 1500, reaching 750 bytes gives 50. A size of 0
                // sends no progress at all.
                if (entry.size > 0 && (int) (entry.currentSize * 100 / entry.size) != percent) {
                    percent = (int) (entry.currentSize * 100 / entry.size);
                    notifyCallbacks(task, 1, percent);
                }
            }
            // Closed before the rename so that all writes reach the file first. out is set to null
            // so the finally does not close it a second time.
            out.close();
            out = null;
            // Only a fully read stream gets here. A failed rename is reported like any other
            // failure.
            if (!tempFile.renameTo(new File(entry.path))) {
                throw new IOException("cannot move " + tempFile + " to " + entry.path);
            }
            AppUtils.prepare(entry.path);
            entry.state = DownloadEntry.STATE_FINISHED;
            // Completion goes to onFinished with percent 100, and then the task's PendingIntent,
            // if any, is sent.
            notifyCallbacks(task, 2, 100);
            if (task.intent != null) {
                task.intent.send();
            }
        } catch (Exception e) {
            // Failures from the connection, the stream or the file all end here with the task
            // FAILED, a state that start accepts again.
            ErrorReporter.report(e);
            entry.state = DownloadEntry.STATE_FAILED;
            notifyCallbacks(task, 0, -1);
        } finally {
            // The streams and the connection are closed on every path, including the early return
            // for a removed task.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * what: 0 state changed, 1 progress, 2 finished.
     */
    private void notifyCallbacks(Task task, int what, int percent) {
        // beginBroadcast cannot be nested on one RemoteCallbackList, and both binder and download
        // threads broadcast, so the list's own lock serializes them.
        synchronized (task.callbacks) {
            int count = task.callbacks.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    DownloadCallback callback = task.callbacks.getBroadcastItem(i);
                    // Each callback gets its own copy taken at this moment, so no callback can
                    // change what the next one sees.
                    DownloadEntry entry = copy(task.entry);
                    try {
                        if (what == 1) {
                            callback.onProgress(entry, percent);
                        } else if (what == 2) {
                            callback.onFinished(entry);
                        } else {
                            callback.onStateChanged(entry);
                        }
                    } catch (RemoteException e) {
                        ErrorReporter.report(e);
                    }
                }
            } finally {
                // finishBroadcast must follow beginBroadcast even if a callback throws some other
                // exception; otherwise the next beginBroadcast on this list fails.
                task.callbacks.finishBroadcast();
            }
        }
    }
}
