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

    /* true when the page takes the back press itself; subclasses override */
    public boolean onBackPressed() {
        return false;
    }

}
