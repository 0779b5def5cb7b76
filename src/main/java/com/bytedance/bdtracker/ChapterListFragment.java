/*
 * Shows one level of a category tree, taking its level kind, parent id and title from the fragment
 * arguments. onCreate builds the adapter and starts a CategoryLoadThread. Its result is posted to
 * the main thread and handed to the adapter, and the destroyed flag lets the thread see that the
 * page is gone. Tapping a row either reopens this fragment one level deeper through
 * SmartFragmentActivity or, for a leaf, opens QuestionActivity for that category. An AdHelper is
 * attached to the view, destroyed with the fragment and asked first on back presses.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.ui.activity.QuestionActivity;
import com.lanbenia.jiakao.cmy.ui.activity.SmartFragmentActivity;
import com.lanbenia.jiakao.cmy.ui.widget.ActionBar;

import java.util.ArrayList;

public class ChapterListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String logTag = "ChapterListFragment";

    private CategoryLoadThread loader;

    private Context context;
    private ActionBar actionBar;
    private ListView listView;
    private ChapterAdapter adapter;

    private boolean isChapter;
    private int parentId;
    private String title;

    private boolean destroyed = false;

    /**
     * Bound to the looper of the thread that constructs the fragment; results from the load thread
     * reach the adapter only through runnables posted here.
     */
    final Handler mainHandler = new Handler();

    /**
     * Attached in onCreateView, destroyed in onDestroy and consulted in onBackPressed.
     */
    private AdHelper adHelper = AdHelper.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so this context is already set when onCreate builds the
        // adapter and the loader.
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the fields keep Java defaults: isChapter false, parentId 0 and title
        // null. When a bundle exists but lacks a key, the defaults are true and 0 instead.
        if (bundle != null) {
            isChapter = bundle.getBoolean("extra_is_chapter", true);
            parentId = bundle.getInt("extra_parent_id", 0);
            title = bundle.getString("extra_title");
        }
        adapter = new ChapterAdapter(context);
        // Loading starts before any view exists; the posted result only fills the adapter, which
        // initViews later attaches to the list.
        loadData();
    }

    @Override
    public void onDestroy() {
        // Read by the loader through isCancelled, which lets a running load see that the page is
        // gone.
        destroyed = true;
        adHelper.destroy();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list,
                container, false);
        initViews(view);
        adHelper.attach(this, view);

        // Set before the active check so that markActive, re-run here for a page activated before
        // its view existed, gets past its view guard.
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
        actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Finishes the whole host activity with the slide-back animation.
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left,
                            R.anim.out_to_right);
                }
            }
        });
        actionBar.titleView.setText(title);

        listView = (ListView) view.findViewById(android.R.id.list);
        TextView emptyView = (TextView) view
                .findViewById(R.id.list_empty_view);
        // The empty view shows while the adapter count is zero, including the time before the
        // first load result.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);
    }

    private void loadData() {
        // A non-null loader means a load is in flight. onResult clears it, so a later call can
        // start another load.
        if (loader != null) {
            return;
        }

        loader = new CategoryLoadThread(context,
                new CategoryLoadThread.CategoryLoadListener() {

                    @Override
                    public boolean isCancelled() {
                        return destroyed;
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(int status,
                                         final ArrayList<Category> items) {
                        // Cleared on the loader's thread before posting, whatever the status.
                        loader = null;
                        // Only status 0 updates the list; any other status leaves the current
                        // items in place.
                        if (status == 0) {

                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    adapter.setItems(items);
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        }
                    }
                }, isChapter, parentId);
        loader.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category chapter = adapter.getChapter(position);
        if (chapter == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A category with children opens another ChapterListFragment in SmartFragmentActivity,
        // with its cid as the new parent and the same isChapter. A leaf opens QuestionActivity.
        if (ExamineDbHelper.hasSubItems(context, isChapter, chapter.cid)) {
            Intent intent = new Intent(activity, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name",
                    ChapterListFragment.class.getName());
            intent.putExtra("extra_title", chapter.name);
            intent.putExtra("extra_is_chapter", isChapter);
            intent.putExtra("extra_parent_id", chapter.cid);
            startActivity(intent);

            activity.overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
        } else {
            Intent intent = new Intent(activity, QuestionActivity.class);
            intent.putExtra("extra_question_title", chapter.name);
            // The question mode is 3 when isChapter is true and 4 otherwise; the cid names the
            // tapped category.
            intent.putExtra("extra_question_mode", isChapter ? 3 : 4);
            intent.putExtra("extra_question_cid", chapter.cid);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        adapter.getChapter(position);
        return false;
    }

    /**
     * When closeBanner returns false, the press is left to the host, as with BaseFragment's
     * default.
     */
    @Override
    public boolean onBackPressed() {
        // Closing the banner takes this back press; the page stays.
        return adHelper.closeBanner();
    }
}
