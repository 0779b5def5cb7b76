/*
 * Keeps one BannerAd for the page attached most recently, and adds its view as that page's last
 * child when the ad reports success. attach drops the previous banner before making a new one, so
 * only the newest ad's listener can add a view. closeBanner later takes that view off its parent.
 * destroy forgets both references but removes nothing from the page.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * The house banner (BannerAd, mode 1) at the bottom of the page that attached last. While it is
 * up, closeBanner closes it and answers true, so that page keeps that back press.
 */
public class AdHelper {
    /**
     * Created on the first getInstance call; the lock stops two threads from making two instances.
     */
    private static AdHelper instance;

    BannerAd banner;
    private View bannerView;

    public static synchronized AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    /**
     * The page's root view must be a ViewGroup that takes the banner as its last child.
     */
    public void attach(final Activity activity, final ViewGroup page) {
        // Forgetting the old banner first makes its pending onSuccess fail the banner == ad test
        // below.
        destroy();
        final BannerAd ad = new BannerAd(1);
        ad.setListener(new BannerAd.BannerListener() {
            @Override
            public void onSuccess() {
                // Ignores a success from an ad that a later attach or destroy has replaced, and
                // adds the view only once.
                if (banner == ad && bannerView == null) {
                    bannerView = ad.createView();
                    page.addView(bannerView);
                }
            }

            @Override
            public void onFailure() {
            }
        });
        banner = ad;
        ad.init(activity);
    }

    public void attach(Activity activity) {
        // The first child of the content frame is the root of the activity's own layout.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        attach(activity, (ViewGroup) content.getChildAt(0));
    }

    public void attach(Fragment fragment, View view) {
        attach(fragment.getActivity(), (ViewGroup) view);
    }

    /**
     * True when the banner was up; it is closed now, so the next back press leaves the page.
     */
    public boolean closeBanner() {
        // There is nothing to close when no view was made or the view is already off its parent.
        if (bannerView == null || bannerView.getParent() == null) {
            return false;
        }
        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        return true;
    }

    public void destroy() {
        banner = null;
        bannerView = null;
    }
}
