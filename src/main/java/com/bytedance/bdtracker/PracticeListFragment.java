/*
 * Lists categories from a named table, using the table name, level kind, parent id and title from
 * the fragment arguments, and opens their questions. It reloads through AppListLoadThread on every
 * onResume and posts each result to the main thread into the adapter. Rows with children reopen
 * this fragment a level deeper. Leaves with questions, and the open-all button for the whole list,
 * open QuestionActivity in mode 7 for the table. AdHelper is attached to the view, destroyed with
 * the fragment and asked first on back presses.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.ui.activity.QuestionActivity;
import com.lanbenia.jiakao.cmy.ui.activity.SmartFragmentActivity;
import com.lanbenia.jiakao.cmy.ui.widget.ActionBar;

import java.util.ArrayList;

public class PracticeListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String logTag = "PracticeListFragment";

    private AppListLoadThread loader;

    private Context context;
    private ActionBar actionBar;
    private ListView listView;
    private PracticeListAdapter adapter;

    private boolean isChapter;
    private int parentId;
    private String title;
    /**
     * Passed unchanged to the loader, to deeper copies of this fragment and to QuestionActivity;
     * null when the argument is missing.
     */
    private String tableName;
    private boolean destroyed = false;

    final Handler mainHandler = new Handler();

    private AdHelper adHelper = AdHelper.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments all four fields keep Java defaults (false, 0, null, null). With a
        // bundle, missing keys give true for isChapter and 0 for parentId.
        if (bundle != null) {
            isChapter = bundle.getBoolean("extra_is_chapter", true);
            parentId = bundle.getInt("extra_parent_id", 0);
            title = bundle.getString("extra_title");
            tableName = bundle.getString("extra_table_name");
        }
        // Only the adapter is built here; loading waits for onResume, after the view has attached
        // the adapter.
        adapter = new PracticeListAdapter(context);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        adHelper.destroy();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myxxx_list, container,
                false);
        initViews(view);
        adHelper.attach(this, view);
        // Set before the active check so that a page activated before its view existed passes
        // markActive's view guard.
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
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left,
                            R.anim.out_to_right);
                }
            }
        });
        actionBar.titleView.setText(title);

        Button btn = (Button) view.findViewById(R.id.btn_open_all);
        // The button label embeds the page title through a format string.
        btn.setText(getString(R.string.examine_myxxx_list_open_all, title));
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        // Reads the adapter's current list, so before the first load finishes the
                        // button only shows the empty-list toast.
                        ArrayList<Category> chapters = adapter.getItems();
                        if (chapters == null || chapters.size() == 0) {
                            AppUtils.showToast(context,
                                    R.string.common_empty_list);
                            return;
                        }

                        // Sums counts over the listed categories. For counts 3, 0 and 2 the total
                        // is 5 and the whole table opens with cid -1; an all-zero total only shows
                        // the toast.
                        int count = 0;
                        for (Category chapter : chapters) {
                            count += chapter.count;
                        }
                        if (count == 0) {
                            AppUtils.showToast(context,
                                    R.string.common_empty_list);
                        } else {
                            Intent intent = new Intent(activity,
                                    QuestionActivity.class);
                            intent.putExtra("extra_question_title", title);
                            intent.putExtra("extra_question_mode", 7);
                            intent.putExtra("extra_table_name", tableName);
                            intent.putExtra("extra_question_cid", -1);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(
                                    R.anim.in_from_right, R.anim.out_to_left);
                        }
                    }
                });

        listView = (ListView) view.findViewById(android.R.id.list);
        TextView emptyView = (TextView) view
                .findViewById(R.id.list_empty_view);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);
    }

    private void loadData() {
        // Skips while a load is in flight, so a resume during a load does not start a second
        // thread.
        if (loader != null) {
            return;
        }

        loader = new AppListLoadThread(context,
                new AppListLoadThread.AppListLoadListener() {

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
                        // Cleared for any status, so the next onResume can reload. A status other
                        // than 0 keeps the current items.
                        loader = null;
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
                }, isChapter, parentId, tableName);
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

        // A category with sub-items reopens this fragment a level deeper, with its cid as the new
        // parent and the same table.
        if (ExamineDbHelper.hasSubItems(context, isChapter, chapter.cid)) {
            Intent intent = new Intent(activity, SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name",
                    PracticeListFragment.class.getName());
            intent.putExtra("extra_title", chapter.name);
            intent.putExtra("extra_is_chapter", isChapter);
            intent.putExtra("extra_parent_id", chapter.cid);
            intent.putExtra("extra_table_name", tableName);
            startActivity(intent);

            activity.overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
        } else {
            // A leaf with count 0 only shows the empty-list toast.
            if (chapter.count == 0) {
                AppUtils.showToast(context, R.string.common_empty_list);
            } else {
                Intent intent = new Intent(activity, QuestionActivity.class);
                // The heading is this page's title, not the tapped category's name as in the
                // branch above.
                intent.putExtra("extra_question_title", title);
                intent.putExtra("extra_question_mode", 7);
                intent.putExtra("extra_table_name", tableName);
                intent.putExtra("extra_question_cid", chapter.cid);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a deeper page or the question screen, so
        // the list is fetched again each time.
        loadData();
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
     * When closeBanner returns false, the back press goes on to the host as usual.
     */
    @Override
    public boolean onBackPressed() {
        // Closing the banner takes this back press; the page stays.
        return adHelper.closeBanner();
    }
}
