/*
 * Shows a single full-width image banner whose image and click target come from a remote JSON
 * document. init must run before createView: it sets the activity, context, ImageLoader and pixel
 * size that createView and loadImage read. The fetch runs on a RemoteFetcher thread, and its
 * result is posted to the handler as message 2, where it is parsed into data and reported to the
 * listener. Message 1, the code the handler is registered with on the ImageLoader, re-runs
 * loadImage so the view shows the loader's current drawable.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanbenia.jiakao.cmy.AppConfig;
import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.ui.activity.WebPageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAd {

    private static final String TAG = "BannerAd";

    private Activity activity;
    private Context context;

    private ImageLoader loader = null;
    private BannerData data = new BannerData();
    /**
     * Only 1 is recognised; any other value leaves width and height at 0 and makes getType return
     * "unknown".
     */
    private int mode;
    private BannerListener listener;
    private int width;
    private int height;

    /**
     * Created with the no-argument Handler constructor while the BannerAd is being built, so it
     * binds to that thread's Looper. The object must therefore be constructed on a thread that has
     * one, normally the UI thread, and all listener callbacks run there.
     */
    final BannerHandler handler = new BannerHandler();

    public ImageView bannerView;

    /**
     * mode == 1 横幅广告
     */
    public BannerAd(int mode) {
        this.mode = mode;
    }

    /**
     * Used as the last path segment of the config request, so mode 1 fetches "banner.json" and any
     * other mode fetches "unknown.json".
     */
    public String getType() {
        String type = "unknown";
        if (mode == 1) {
            type = "banner";
        }
        return type;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before createView or loadImage, which read the fields set here. The request
     * path is built from the package name, AppConfig.CHANNEL and getType(). The fetch result is
     * not handled on the fetcher thread but posted as message 2, so parsing and listener calls
     * happen on the handler's thread.
     */
    public void init(final Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        measureBanner();

        loader = new ImageLoader(context);
        loader.addListener(handler, 1);
        final String url = String.format("%s/%s/%s/%s.json",
                "https://banners.example", context.getPackageName(),
                AppConfig.CHANNEL, getType());
        new RemoteFetcher(context, url, new RemoteFetcher.FetchCallback() {
            @Override
            public void onResult(String json) {
                handler.sendMessage(handler.obtainMessage(2, json));
            }
        }).start();
    }

    private void measureBanner() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (mode == 1) {
            width = dm.widthPixels;
            // Converts 60 dp to pixels, so the banner's height scales with screen density while
            // its width matches the screen.
            height = AppUtils.dpToPx(context, 60.0F);
        }
    }

    public class BannerData {
        private String imageUrl;
        private String pageUrl;
        /**
         * Both keys are required: if either is missing, getString throws, and the handler reports
         * onFailure.
         */
        public void parse(JSONObject json) throws JSONException {
            imageUrl = json.getString("image_url");
            pageUrl = json.getString("page_url");
        }
    }

    /**
     * 广告配置加载结果回调
     */
    public interface BannerListener {
        void onSuccess();
        void onFailure();
    }

    class BannerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadImage();
                    break;
                case 2: {
                    String json = (String) msg.obj;
                    // RemoteFetcher delivers "" for every network or URL failure, so an empty
                    // string means the fetch failed rather than that the config was empty.
                    if (TextUtils.isEmpty(json)) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                        return;
                    }

                    try {
                        JSONObject jsonData = new JSONObject(json);
                        data.parse(jsonData);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Sizes the image to the width and height from measureBanner and calls loadImage right away.
     * The banner can therefore be created before the config arrives; a later message 1 refreshes
     * the image.
     */
    public View createView() {
        View rootView = activity.getLayoutInflater().inflate(R.layout.remote_ads, null);
        bannerView = (ImageView) rootView.findViewById(R.id.image);
        ViewGroup.LayoutParams params = bannerView.getLayoutParams();
        params.width = width;
        params.height = height;
        bannerView.setLayoutParams(params);

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebPageActivity.class);
                // Reads pageUrl at click time, not when the view is created, so a config parsed
                // after createView still sets the target.
                intent.putExtra("extra_url", data.pageUrl);
                activity.startActivity(intent);
            }
        });

        loadImage();

        return rootView;
    }

    public void loadImage() {
        Drawable drawable = loader.getDrawable(data.imageUrl, 0);
        bannerView.setImageDrawable(drawable);
    }
}
