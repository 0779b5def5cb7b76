/*
 * Shows the more menu and drives the update flow. A click on the update button runs
 * VersionCheckThread, and its result is posted to the main thread. A new version is then offered
 * in a ConfirmDialog, whose button hands the APK to the bound DownloadService. The service is
 * bound in onCreate and released in onDestroy; until onServiceConnected runs, downloadService is
 * null and a download request does nothing. Each entry of the bundled JSON list becomes a child
 * CpaFragment.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.service.DownloadCallback;
import com.lanbenia.jiakao.cmy.service.DownloadEntry;
import com.lanbenia.jiakao.cmy.service.DownloadService;
import com.lanbenia.jiakao.cmy.service.IDownloadService;
import com.lanbenia.jiakao.cmy.ui.widget.ActionBar;

import org.json.JSONArray;

/**
 * The more menu: about, the update check, and the recommended apps listed in
 * assets/cpa/cpa_list.json.
 */
public class MoreMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Application context, so background callbacks and the service binding hold no reference to
     * the activity.
     */
    private Context context;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the fragment.
     */
    private final Handler mainHandler = new Handler();
    private IDownloadService downloadService = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved icon fragments are not restored: they would lack their items, and onCreateView
        // adds them again from the list.
        super.onCreate(null);
        // Paired with the unbind in onDestroy, so the binding lasts through view recreation.
        DownloadService.bind(context, serviceConnection);
    }

    @Override
    public void onDestroy() {
        DownloadService.unbind(context, serviceConnection);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_menu, container, false);
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.titleView.setText(R.string.more_menu_title);
        actionBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button acts like the system back key, so the activity's own back
                // handling applies.
                getActivity().onBackPressed();
            }
        });
        view.findViewById(R.id.btn_about).setOnClickListener(this);
        view.findViewById(R.id.btn_check_update).setOnClickListener(this);

        try {
            // A bad entry or a missing file drops the whole list: the catch skips commit, so no
            // icon is shown.
            JSONArray items = new JSONArray(StreamUtils.readAll(context.getAssets().open("cpa/cpa_list.json")));
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < items.length(); i++) {
                CpaItem item = new CpaItem();
                item.parseFrom(items.getJSONObject(i));
                CpaFragment fragment = new CpaFragment();
                fragment.setCpaItem(item);
                ft.add(R.id.cpa_container, fragment);
            }
            ft.commit();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_about) {
            AboutDialog.show(getActivity());
        } else if (v.getId() == R.id.btn_check_update) {
            // A new thread starts on every press, so several checks can run at once.
            new VersionCheckThread(context, new VersionCheckThread.VersionCheckListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final StatusCodeResponse status, final int mode, final VersionInfo newApp) {
                    // onResult may arrive off the main thread, and showCheckResult builds a
                    // dialog, so the work is posted to mainHandler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showCheckResult(status, mode, newApp);
                        }
                    });
                }
            }).start();
        }
    }

    private void showCheckResult(StatusCodeResponse status, int mode, final VersionInfo newApp) {
        Activity activity = getActivity();
        // The result may come after the user has left the page, and a dialog needs a live
        // activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only mode 1 offers a download; every other mode shows the status message that
        // StatusCodeResponse holds.
        if (mode != 1) {
            status.showStatusMessage(activity);
            return;
        }
        final ConfirmDialog dialog = new ConfirmDialog(activity,
                getString(R.string.more_menu_new_version, newApp.versionName(), newApp.description));
        dialog.getRightButton().setText(R.string.more_menu_download);
        dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                downloadUpdate(newApp.toDownloadEntry());
            }
        });
        dialog.show();
    }

    /**
     * Installs the update once its download is finished; one already on storage at once.
     */
    private void downloadUpdate(DownloadEntry entry) {
        if (downloadService == null) {
            return;
        }
        try {
            downloadService.addTaskWithCallback(entry, installCallback);
            DownloadEntry task = downloadService.getTask(entry);
            // A file that finished downloading earlier is installed at once, without asking the
            // service for it again.
            if (task.state == DownloadEntry.STATE_FINISHED) {
                AppUtils.installApk(context, task.path);
            } else {
                // Otherwise the download is requested, and installCallback installs the file when
                // onFinished arrives.
                downloadService.addTaskWithOptions(entry, true, entry.name, null);
                AppUtils.showMessage(context, getString(R.string.download_service_state_downloading, entry.name));
            }
        } catch (RemoteException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Service calls may come on a binder thread, so onFinished posts the install to mainHandler.
     */
    private final DownloadCallback installCallback = new DownloadCallback.Stub() {
        @Override
        public void onStateChanged(DownloadEntry entry) {
        }

        @Override
        public void onProgress(DownloadEntry entry, int percent) {
        }

        @Override
        public void onFinished(final DownloadEntry entry) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.installApk(context, entry.path);
                }
            });
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // asInterface gives the local object when the service runs in this process, and a
            // proxy otherwise.
            downloadService = IDownloadService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process dies; downloadUpdate then does nothing until the
            // service reconnects.
            downloadService = null;
        }
    };
}
