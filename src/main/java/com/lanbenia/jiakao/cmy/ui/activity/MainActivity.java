/*
 * Home screen that wires eight buttons to the practice, exam, user-list and more-menu screens.
 * Each click builds an Intent with extras for QuestionActivity or SmartFragmentActivity, or opens
 * MoreMenuActivity. Every screen opens with the same slide-in transition. The lifecycle methods
 * make paired adw and aeq calls around the page.
 */
package com.lanbenia.jiakao.cmy.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bytedance.bdtracker.ChapterListFragment;
import com.bytedance.bdtracker.PracticeListFragment;
import com.bytedance.bdtracker.adw;
import com.bytedance.bdtracker.aeq;
import com.lanbenia.jiakao.cmy.R;

/**
 * 首页：练习、考试、错题、收藏和更多的入口
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private static final String pageName = MainActivity.class.getSimpleName();

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept so that the adw calls in onCreate and onDestroy use the
        // same context and page name.
        this.context = getApplicationContext();
        adw.a(context).a(pageName);

        setContentView(R.layout.activity_main);
        // Every id here needs a case in onClick and must exist in activity_main. An id missing
        // from the layout makes findViewById return null, and onCreate throws.
        int[] entries = {R.id.btn_practice_order, R.id.btn_practice_random, R.id.btn_practice_chapter,
                R.id.btn_practice_category, R.id.btn_examine, R.id.btn_wrong_list,
                R.id.btn_favorite_list, R.id.btn_more};
        for (int id : entries) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        aeq.b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        aeq.a(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adw.a(context).b(pageName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_practice_order:
                // Modes 1, 2 and 5 go straight to QuestionActivity. The data-layer test loads mode
                // 1 as all questions in order, mode 2 as shuffled, and mode 5 as at most 100
                // distinct questions.
                startQuestions(1, R.string.examine_practice_order);
                break;
            case R.id.btn_practice_random:
                startQuestions(2, R.string.examine_practice_random);
                break;
            case R.id.btn_examine:
                startQuestions(5, R.string.examine_simulate_title);
                break;
            case R.id.btn_practice_chapter:
                // Chapters and categories share ChapterListFragment and differ only in isChapter.
                // No table name is passed for them.
                startList(ChapterListFragment.class, R.string.examine_practice_chapter, true, null);
                break;
            case R.id.btn_practice_category:
                startList(ChapterListFragment.class, R.string.examine_practice_category, false, null);
                break;
            case R.id.btn_wrong_list:
                // The two user lists share PracticeListFragment and differ by table name, the same
                // names the tests pass to UserDataDb.
                startList(PracticeListFragment.class, R.string.examine_wrong_list, true, "wrong_list");
                break;
            case R.id.btn_favorite_list:
                startList(PracticeListFragment.class, R.string.examine_favorite_list, true, "favorite_list");
                break;
            case R.id.btn_more:
                open(new Intent(this, MoreMenuActivity.class));
                break;
            default:
                break;
        }
    }

    private void startQuestions(int mode, int titleId) {
        Intent intent = new Intent(this, QuestionActivity.class);
        intent.putExtra("extra_question_mode", mode);
        // The title travels as the resolved string, not as the resource id.
        intent.putExtra("extra_question_title", getString(titleId));
        open(intent);
    }

    /**
     * Opens a list page at the top level (parent 0) of the chapters or categories.
     */
    private void startList(Class<?> fragmentClass, int titleId, boolean isChapter, String tableName) {
        Intent intent = new Intent(this, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", fragmentClass.getName());
        intent.putExtra("extra_title", getString(titleId));
        intent.putExtra("extra_is_chapter", isChapter);
        intent.putExtra("extra_parent_id", 0);
        intent.putExtra("extra_table_name", tableName);
        open(intent);
    }

    private void open(Intent intent) {
        startActivity(intent);
        // Must follow startActivity to replace the default animation. WebPageActivity plays the
        // reverse pair when going back.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
