package com.bytedance.bdtracker;

import android.support.v4.app.Fragment;

/**
 * Base for pages that can be marked current. Subclasses call markActive again from onCreateView if
 * the page was marked active before its view existed.
 */
public class BaseFragment extends Fragment {

    boolean active = false;
    boolean viewCreated = false;

    public void markActive() {
        active = true;
    }

    public void markInactive() {
        active = false;
    }

    /* whether the page data is ready; subclasses override */
    public boolean isDataReady() {
        return false;
    }

}
