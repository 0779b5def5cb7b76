/*
 * Shows one CpaItem as an icon whose tap either launches the app, installs a finished download, or
 * starts a download through the bound download service. The item must be set with setCpaItem
 * before the view is created, because initViews reads its icon URL and entry. onCreate binds the
 * service and registers for image-loaded messages. The connection swaps in the service's current
 * entry, and the download callback replaces entry with each reported state. onDestroy removes the
 * callback, unbinds and drops the image listener.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.receiver.CpaReceiver;
import com.lanbenia.jiakao.cmy.service.DownloadCallback;
import com.lanbenia.jiakao.cmy.service.DownloadEntry;
import com.lanbenia.jiakao.cmy.service.DownloadService;
import com.lanbenia.jiakao.cmy.service.IDownloadService;

import java.io.InputStream;

public class CpaFragment extends BaseFragment {

    private static final String logTag = "CpaFragment";

    private Context context;
    private CpaItem cpaItem;
    private ImageView iconView;

    private Handler handler = new Handler();

    private ImageLoader imageLoader = null;

    /**
     * Registered in onCreate with what value 1, the same value handleMessage checks before
     * reloading the icon.
     */
    final ImageRefreshHandler refreshHandler = new ImageRefreshHandler();

    private IDownloadService downloadService = null;

    // DownloadCallback entry, 缓存最新的下载State
    private DownloadEntry entry;

    public void setCpaItem(CpaItem cpaItem) {
        this.cpaItem = cpaItem;
        // entry starts as the item's own download entry; the service's copy and callback updates
        // replace it later.
        this.entry = this.cpaItem.getDownloadEntry();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding completes asynchronously, and downloadService stays null until
        // onServiceConnected runs.
        DownloadService.bind(context, serviceConnection);
        imageLoader = new ImageLoader(context);
        imageLoader.addListener(refreshHandler, 1);
    }

    private void loadIcon() {
        // A null drawable leaves the icon as it is; refreshHandler calls this again on a later
        // what-1 message.
        Drawable drawable = imageLoader.getDrawable(cpaItem.iconUrl, 0);
        if (drawable != null) {
            iconView.setImageDrawable(drawable);
        }
    }

    @Override
    public void onDestroy() {
        // Errors while removing the callback are swallowed, so unbinding and listener removal
        // still run.
        try {
            if (downloadService != null && entry != null) {
                downloadService.removeCallback(entry, downloadCallback);
            }
        } catch (Exception e) {
        }
        DownloadService.unbind(context, serviceConnection);
        imageLoader.removeListener(refreshHandler);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cpa, container, false);
        initViews(view);

        viewCreated = true;
        if (active) {
            markActive();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void markActive() {
        super.markActive();
        if (!viewCreated) {
            return;
        }

    }

    @Override
    public void markInactive() {
        super.markInactive();
    }

    private void initViews(View view) {
        // Icon values that start with "http" go through the image loader. Any other value is
        // opened as an asset path and decoded directly, and a failure is only logged.
        iconView = (ImageView) view.findViewById(android.support.v4.R.id.icon);
        if(cpaItem.iconUrl.startsWith("http")){
        	
        	loadIcon();
        }else{

        	try {
        		InputStream is = getResources().getAssets().open(cpaItem.iconUrl);
        	    iconView.setImageDrawable( Drawable.createFromStream(is, null));
        	    is.close();
        	}catch (Exception e) {
    			Log.d(logTag, "load img faild");
    		}
        }
        
        iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils
                        .isAppInstalled(context, cpaItem.packageName)) {
                    AppUtils.launchApp(context,
                            cpaItem.packageName);
                } else {
                    // Uses the latest cached state, so a finished download installs from its
                    // stored path rather than downloading again.
                    if (entry.state == DownloadEntry.STATE_FINISHED) {
                        AppUtils.installApk(context, entry.path);
                    } else if (downloadService != null) {
                        // Runs only once the service is bound; before that a tap does nothing.
                        try {
                            // addTaskWithCallback's task id is stored on the entry before the entry
                            // is passed to addTaskWithOptions.
                            entry.taskId = downloadService.addTaskWithCallback(entry,
                                    downloadCallback);
                            // The item is written to a Parcel, and its raw bytes travel in the
                            // broadcast intent under "extra_cpa_data" for CpaReceiver. The task id
                            // as request code keeps each item's PendingIntent with its own data.
                            Parcel parcel = Parcel.obtain();
                            cpaItem.writeTo(parcel);
                            parcel.setDataPosition(0);
                            Intent intent = new Intent(context, CpaReceiver.class);
                            intent.putExtra("extra_cpa_data", parcel.marshall());
                            parcel.recycle();
                            // With flags 0, getBroadcast returns any existing PendingIntent that
                            // matches this task id and intent, keeping its original extras.
                            downloadService.addTaskWithOptions(
                                    entry,
                                    true,
                                    cpaItem.appName,
                                    PendingIntent.getBroadcast(context,
                                            entry.taskId, intent, 0));
                            downloadService.addTaskWithIntent(
                                    entry,
                                    PendingIntent.getBroadcast(context,
                                            entry.taskId, intent, 0));
                            // The message names the app and appears only after the task calls
                            // return; a RemoteException skips it silently.
                            AppUtils.showMessage(
                                    context,
                                    getString(
                                            R.string.download_service_state_downloading,
                                            cpaItem.appName));
                        } catch (RemoteException e) {
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    class ImageRefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                loadIcon();
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once this interface is set, icon taps can start downloads.
            downloadService = IDownloadService.Stub.asInterface(binder);
            // fetch the service's current entry for this item
            try {
                // Passes the current entry and the callback; a null result keeps the entry already
                // held.
                DownloadEntry newEntry = downloadService.findTask(entry, downloadCallback);
                if (newEntry != null) {
                    entry = newEntry;
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, taps no longer start downloads until the service reconnects;
            // entry keeps its last value.
            downloadService = null;
        }
    };

    /**
     * Each method replaces entry wholesale. When called from another process they run on a binder
     * thread, while the click handler reads entry on the main thread.
     */
    private DownloadCallback downloadCallback = new DownloadCallback.Stub() {
        @Override
        public void onStateChanged(DownloadEntry downloadEntry) throws RemoteException {
            entry = downloadEntry;
        }

        @Override
        public void onProgress(DownloadEntry downloadEntry, int percent)
                throws RemoteException {
            entry = downloadEntry;
        }

        @Override
        public void onFinished(DownloadEntry downloadEntry) throws RemoteException {
            entry = downloadEntry;
        }
    };
}
