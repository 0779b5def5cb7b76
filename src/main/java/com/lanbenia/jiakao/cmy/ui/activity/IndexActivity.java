/*
 * Launch screen that gates the app first on a stored privacy-agreement flag, then on runtime
 * permissions, and then optionally shows a splash ad before opening MainActivity. onCreate shows
 * the policy page until the user checks both boxes. prepareLaunch reads the remote splash switch
 * and, on API 23 and up, asks for missing permissions, and a granted result leads to
 * proceedAfterPermissions. With splash enabled, a delayed handler message races the ad request,
 * and the shared splashFinished flag lets only the first of them decide what happens.
 */
package com.lanbenia.jiakao.cmy.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.bdtracker.AdSdkHelper;
import com.bytedance.bdtracker.AppUtils;
import com.bytedance.bdtracker.PreferenceUtils;
import com.bytedance.bdtracker.RemoteConfig;
import com.bytedance.bdtracker.WeakHandler;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.lanbenia.jiakao.cmy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页面
 */
public class IndexActivity extends Activity {
    private static final String TAG = IndexActivity.class.getSimpleName();

    /**
     * 开屏广告加载超时时间
     */
    private static final int AD_TIME_OUT = 3000;
    //开屏容器
    private FrameLayout splashContainer;

    //开屏广告请求是否已结束
    private boolean splashFinished;

    /**
     * Created only in prepareLaunch when the splash switch is on; it stays null otherwise.
     */
    private TTAdNative adNative;

    //prepareLaunch 读到的开屏开关
    private boolean splashEnabled;

    /**
     * Fallback timer. proceedAfterPermissions posts message 1 with a delay of AD_TIME_OUT (3000
     * ms), and onSplashAdLoad removes it once an ad arrives.
     */
    private final WeakHandler handler = new WeakHandler(new WeakHandler.MessageListener() {

        @Override
        public void onMessage(Message msg) {
            // splashFinished stops a second MainActivity launch once an ad callback has already
            // handled things, and the timer sets it so that a later ad callback does nothing.
            if (msg.what == 1 && !splashFinished) {
                splashFinished = true;
                goToMain();
            }
        }
    });

    /**
     * Asks the ad SDK for a splash ad with the same 3000 ms timeout as the fallback timer. onError
     * and onTimeout go on to MainActivity. A loaded ad is shown in splashContainer until it is
     * skipped or its time runs out. Each of the three load callbacks first checks splashFinished,
     * so a response that comes after the timer has fired does nothing.
     */
    private void requestSplashAd() {
        //头条开屏广告位配置
        AdSlot adSlot = new AdSlot.Builder()
                //必传参数，表示请求的广告位id。
                .setCodeId(RemoteConfig.getString(IndexActivity.this, "splash_id", "YOUR_SPLASH_CODE_ID"))
                //是否支持 DeepLink 可选参数
                .setSupportDeepLink(true)
                //广告图片的期望尺寸，需要跟代码位配置一致
                .setImageAcceptedSize(1080, 1920)
                .build();

        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, message);
                if (splashFinished) {
                    return;
                }
                splashFinished = true;
                goToMain();
            }

            @Override
            public void onTimeout() {
                if (splashFinished) {
                    return;
                }
                splashFinished = true;
                goToMain();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d(TAG, "开屏广告请求成功");
                if (splashFinished) {
                    return;
                }
                splashFinished = true;
                // Setting splashFinished already makes the timer's handler a no-op. Removing its
                // message as well leaves nothing queued while the ad is showing.
                IndexActivity.this.handler.removeCallbacksAndMessages(null);
                // A null ad or a null splash view leaves nothing to show, so both cases go
                // straight to MainActivity.
                if (ad == null) {
                    goToMain();
                    return;
                }

                //获取SplashView
                View view = ad.getSplashView();
                if (view != null) {

                    // The container is cleared before adding, so only this one splash view is in
                    // it.
                    splashContainer.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    splashContainer.addView(view);
                } else {
                    goToMain();
                }

                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d(TAG, "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(TAG, "onAdShow");
                    }

                    // Skip and time-over both end the splash through goToMain; clicks and shows
                    // are only logged.
                    @Override
                    public void onAdSkip() {
                        Log.d(TAG, "onAdSkip");
                        goToMain();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d(TAG, "onAdTimeOver");
                        goToMain();
                    }
                });
                // The download listener is attached only when the ad's interaction type is an app
                // download. Its active flag is set on the first onDownloadActive call, and the
                // other callbacks have empty bodies.
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean active = false;

                        @Override
                        public void onIdle() {
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!active) {
                                active = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }
                    });
                }
            }
        }, AD_TIME_OUT);
    }

    /**
     * Starts MainActivity, empties the splash container so the ad view is detached, and finishes
     * this activity so back does not return here. The container is null when the splash switch was
     * off, since only the enabled branch of prepareLaunch assigns it.
     */
    private void goToMain() {
        Intent intent = new Intent(IndexActivity.this, MainActivity.class);
        startActivity(intent);
        // 释放容器
        if (splashContainer != null) {
            splashContainer.removeAllViews();
        }
        finish();
    }

    /**
     * Application context set at the start of onCreate; the policy page and prepareLaunch read
     * strings and config through it.
     */
    private Context appContext;

    /**
     * True only if no entry is PERMISSION_DENIED, so for example {GRANTED, DENIED} gives false.
     */
    private boolean allGranted(int[] grantResults) {
        for (int result: grantResults)
        {
            // An empty array yields true.
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects only those of the phone-state, external-storage-write and fine-location permissions
     * that are not yet granted. If none are missing, the launch continues at once. Otherwise the
     * system dialog is shown with request code 1024, and the flow resumes in
     * onRequestPermissionsResult.
     */
    @TargetApi(23)
    private void checkPermissions() {
        String phoneStatePermission = Manifest.permission.READ_PHONE_STATE;
        String writeSDPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String accessLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;

        List<String> permissionListToBeRequest = new ArrayList<>();
        if (checkSelfPermission(phoneStatePermission) != PackageManager.PERMISSION_GRANTED) {
            permissionListToBeRequest.add(phoneStatePermission);
        }
        if (checkSelfPermission(writeSDPermission) != PackageManager.PERMISSION_GRANTED) {
            permissionListToBeRequest.add(writeSDPermission);
        }
        if (checkSelfPermission(accessLocationPermission) != PackageManager.PERMISSION_GRANTED) {
            permissionListToBeRequest.add(accessLocationPermission);
        }

        if (permissionListToBeRequest.size() == 0) {
            proceedAfterPermissions();
        } else {
            // Copies the list into a String[] of exact size, the type requestPermissions takes.
            String[] permissions = new String[permissionListToBeRequest.size()];
            permissionListToBeRequest.toArray(permissions);
            requestPermissions(permissions, 1024);
        }
    }

    /**
     * Continues only when the code is 1024 and every requested permission was granted. Any other
     * outcome, whether a different request code or a single denial, shows a toast, opens this
     * app's page in system settings and finishes this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1024 &&
                allGranted(grantResults)) {
            proceedAfterPermissions();

            return;
        }

        // 未获取权限
        Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI picks this app's details page in the system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();

        // 头条提供的基础配置
        RemoteConfig remoteConfig = new RemoteConfig(this);
        // This fetch runs before the agreement check, so it happens even on a launch where the
        // policy page is shown.
        remoteConfig.fetchRemoteConfig();

        // Until the agreement flag is stored, the first screen is the policy page. Once PreferenceUtils.putBoolean
        // saves it, later launches skip straight to prepareLaunch.
        boolean agreed = PreferenceUtils.getBoolean(this.getApplicationContext(), "papers_agreed", false);
        if (!agreed) {
            setContentView(R.layout.activity_privacy_policy);

            TextView hintTextView = (TextView) findViewById(R.id.hint);
            // The hint string takes two format arguments, both filled from other string resources.
            hintTextView.setText(appContext.getString(R.string.b7w, appContext.getString(R.string.b7y), appContext.getString(R.string.b80)));

            TextView privacyPolicyTextView = (TextView) findViewById(R.id.privacy_policy_text);
            privacyPolicyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nextIntent = new Intent(appContext, WebPageActivity.class);
                    nextIntent.putExtra("extra_url", "http://www.appmaker.example/wp-content/uploads/privacy_policy_common.html");
                    startActivity(nextIntent);
                }
            });

            TextView termsServiceTextView = (TextView) findViewById(R.id.terms_service_text);
            termsServiceTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            termsServiceTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nextIntent = new Intent(appContext, WebPageActivity.class);
                    nextIntent.putExtra("extra_url", "http://www.appmaker.example/wp-content/uploads/terms_service_common.html");
                    startActivity(nextIntent);
                }
            });

            findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both boxes must be checked. Only then is the agreement saved and
                    // prepareLaunch run on this same activity; otherwise a toast is shown and the
                    // page stays.
                    CheckBox privacyPolicyCheckBox = (CheckBox) findViewById(R.id.privacy_policy_checkbox);
                    CheckBox termsServiceCheckBox = (CheckBox) findViewById(R.id.terms_service_checkbox);
                    if (privacyPolicyCheckBox.isChecked() &&
                            termsServiceCheckBox.isChecked()) {
                        PreferenceUtils.putBoolean(IndexActivity.this.getApplicationContext(), "papers_agreed", true);
                        prepareLaunch();
                    } else {
                        AppUtils.showToast(appContext, R.string.b7x);
                    }
                }
            });

            // Returning here leaves the launch waiting on the start button.
            return;
        }

        prepareLaunch();
    }

    /**
     * Stores the splash switch so that proceedAfterPermissions, which may run only after the
     * permission dialog, sees the same decision. With the switch on, it swaps in the splash layout
     * and creates adNative before any permission check.
     */
    private void prepareLaunch() {
        splashEnabled = RemoteConfig.getBoolean(appContext, "splash_enable");
        if (splashEnabled) {
            setContentView(R.layout.ttad_splash);

            //开屏容器
            splashContainer = (FrameLayout) findViewById(R.id.splash_container);

            //创建TTAdNative对象
            adNative = AdSdkHelper.getAdManager().createAdNative(this);
        }

        // Runtime permission requests exist only from API 23 (M); below that, the launch continues
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            proceedAfterPermissions();
        }
    }

    private void proceedAfterPermissions() {
        // Goes by the decision prepareLaunch made, so requestSplashAd never runs without adNative.
        if (splashEnabled) {
            // Message 1 is the fallback: it opens MainActivity after 3000 ms unless an ad callback
            // has set splashFinished first.
            handler.sendEmptyMessageDelayed(1, AD_TIME_OUT);
            requestSplashAd();
        } else {
            goToMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A pending fallback message would open the main page after the user has left.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
