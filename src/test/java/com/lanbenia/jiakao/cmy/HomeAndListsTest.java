/*
 * Checks the home screen's entry buttons and the list pages hosted by SmartFragmentActivity. The
 * home test walks flat arrays of expected values and compares each button's started intent with
 * them. openList builds the host intent from the fragment class name, title, chapter flag, parent
 * id and table name. It then waits for the adapter to hold rows, since the list fills in
 * asynchronously. row and click work straight on adapter views, and click returns the intent the
 * click started, or null. The my-lists test inserts wrong_list entries before opening the page, so
 * the counts reflect them.
 */
package com.lanbenia.jiakao.cmy;

import static com.lanbenia.jiakao.cmy.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bytedance.bdtracker.ChapterListFragment;
import com.bytedance.bdtracker.PracticeListFragment;
import com.bytedance.bdtracker.UserDataDb;
import com.lanbenia.jiakao.cmy.ui.activity.MainActivity;
import com.lanbenia.jiakao.cmy.ui.activity.MoreMenuActivity;
import com.lanbenia.jiakao.cmy.ui.activity.QuestionActivity;
import com.lanbenia.jiakao.cmy.ui.activity.SmartFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndListsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachHomeEntryOpensItsScreen() {
        // setup() takes MainActivity through create, start and resume, so its buttons are live.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pairs of button id and expected question mode: order 1, random 2 and exam 5. The loop
        // steps by 2.
        int[] modes = {R.id.btn_practice_order, 1, R.id.btn_practice_random, 2, R.id.btn_examine, 5};
        for (int i = 0; i < modes.length; i += 2) {
            main.findViewById(modes[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(QuestionActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(modes[i + 1], intent.getIntExtra("extra_question_mode", 0));
            // The title extra is the button's own label text.
            assertEquals(((TextView) main.findViewById(modes[i])).getText().toString(), intent.getStringExtra("extra_question_title"));
        }
        // Groups of four: button id, fragment class, chapter flag and table name. The name is null
        // for the chapter and category lists, which read no user table. The loop steps by 4.
        Object[] lists = {R.id.btn_practice_chapter, ChapterListFragment.class, true, null,
                R.id.btn_practice_category, ChapterListFragment.class, false, null,
                R.id.btn_wrong_list, PracticeListFragment.class, true, "wrong_list",
                R.id.btn_favorite_list, PracticeListFragment.class, true, "favorite_list"};
        for (int i = 0; i < lists.length; i += 4) {
            main.findViewById((Integer) lists[i]).performClick();
            Bundle extras = shadowOf(main).getNextStartedActivity().getExtras();
            assertEquals(((Class<?>) lists[i + 1]).getName(), extras.getString("extra_fragment_class_name"));
            // assertEquals(Object, Object) compares the boxed Boolean from the array with the
            // boxed extra.
            assertEquals(lists[i + 2], extras.getBoolean("extra_is_chapter"));
            // Top-level lists start at parent id 0. The -1 default would show that the extra is
            // missing.
            assertEquals(0, extras.getInt("extra_parent_id", -1));
            assertEquals(lists[i + 3], extras.getString("extra_table_name"));
        }
        main.findViewById(R.id.btn_more).performClick();
        assertEquals(MoreMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * openList returns only after waitFor sees at least one adapter row, so row and click never
     * run against an unfilled list.
     */
    static SmartFragmentActivity openList(Class<?> fragment, String title, boolean isChapter, int parentId, String table)
            throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartFragmentActivity.class)
                .putExtra("extra_fragment_class_name", fragment.getName())
                .putExtra("extra_title", title)
                .putExtra("extra_is_chapter", isChapter)
                .putExtra("extra_parent_id", parentId)
                .putExtra("extra_table_name", table);
        final SmartFragmentActivity activity = Robolectric.buildActivity(SmartFragmentActivity.class, intent).setup().get();
        waitFor(() -> list(activity).getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * The fragments use the platform android.R.id.list id for their ListView.
     */
    static ListView list(SmartFragmentActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * getView with a null convertView inflates a fresh row for the position. The text is therefore
     * read without layout or scrolling.
     */
    private static String row(SmartFragmentActivity activity, int position, int viewId) {
        ListAdapter adapter = list(activity).getAdapter();
        return ((TextView) adapter.getView(position, null, list(activity)).findViewById(viewId)).getText().toString();
    }

    /**
     * The row's position is passed as its id too. The result is whatever the click started, or
     * null when it only showed a toast.
     */
    private static Intent click(SmartFragmentActivity activity, int position) {
        ListView list = list(activity);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void categoriesDrillDownToTheirQuestionsAndChaptersOpenTheirs() throws Exception {
        SmartFragmentActivity categories = openList(ChapterListFragment.class, "专项", false, 0, null);
        // The top-level category list (not chapter, parent 0) has two rows, and row 1 counts 88
        // questions.
        assertEquals(2, list(categories).getAdapter().getCount());
        assertEquals("知识分类", row(categories, 1, R.id.entry_name));
        assertEquals(app.getString(R.string.examine_practice_chapter_count, 88), row(categories, 1, R.id.entry_count));
        // A category that has sub-items opens another list page with parent id 20, not a question
        // screen.
        Intent deeper = click(categories, 1);
        assertEquals(SmartFragmentActivity.class.getName(), deeper.getComponent().getClassName());
        assertEquals(20, deeper.getIntExtra("extra_parent_id", 0));

        SmartFragmentActivity sub = openList(ChapterListFragment.class, "知识分类", false, 20, null);
        // Under parent 20 there are three rows. Row 1 opens questions in mode 4 for cid 22.
        assertEquals(3, list(sub).getAdapter().getCount());
        Intent questions = click(sub, 1);
        assertEquals(QuestionActivity.class.getName(), questions.getComponent().getClassName());
        assertEquals(4, questions.getIntExtra("extra_question_mode", 0));
        assertEquals(22, questions.getIntExtra("extra_question_cid", 0));

        SmartFragmentActivity chapters = openList(ChapterListFragment.class, "章节", true, 0, null);
        // The chapter list has four rows. Position 2 opens mode 3 with cid 3, so chapter ids here
        // run one above their positions.
        assertEquals(4, list(chapters).getAdapter().getCount());
        Intent chapter = click(chapters, 2);
        assertEquals(3, chapter.getIntExtra("extra_question_mode", 0));
        assertEquals(3, chapter.getIntExtra("extra_question_cid", 0));

        // With no banner up, back leaves at once.
        chapters.onBackPressed();
        assertTrue(chapters.isFinishing());

        // A recreated list page shows its list once.
        SmartFragmentActivity again = Robolectric.buildActivity(SmartFragmentActivity.class, chapters.getIntent()).setup().recreate().get();
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void myListsCountEntriesPerChapterAndOpenThemOrSayTheyAreEmpty() throws Exception {
        // Two entries share the last argument 1 and one has 3. Below, row 0 counts 2, row 2 counts
        // 1, and row 0 opens cid 1.
        UserDataDb.insertEntryAndClose(app, "wrong_list", 3, 1);
        UserDataDb.insertEntryAndClose(app, "wrong_list", 5, 1);
        UserDataDb.insertEntryAndClose(app, "wrong_list", 70, 3);
        SmartFragmentActivity wrong = openList(PracticeListFragment.class, "我的错题", true, 0, "wrong_list");
        assertEquals(app.getString(R.string.examine_practice_chapter_count, 2), row(wrong, 0, R.id.entry_count));
        assertEquals(app.getString(R.string.examine_practice_chapter_count, 1), row(wrong, 2, R.id.entry_count));

        // Row 1 has no entries, so the click starts nothing and shows the empty-list toast.
        assertNull(click(wrong, 1));
        assertEquals(app.getString(R.string.common_empty_list), ShadowToast.getTextOfLatestToast());
        Intent chapter = click(wrong, 0);
        // A row with entries opens mode 7 with the table name, its cid and the page title.
        assertEquals(7, chapter.getIntExtra("extra_question_mode", 0));
        assertEquals("wrong_list", chapter.getStringExtra("extra_table_name"));
        assertEquals(1, chapter.getIntExtra("extra_question_cid", 0));
        assertEquals("我的错题", chapter.getStringExtra("extra_question_title"));

        // Open all starts the same screen with cid -1, covering the whole table.
        wrong.findViewById(R.id.btn_open_all).performClick();
        assertEquals(-1, shadowOf(wrong).getNextStartedActivity().getIntExtra("extra_question_cid", 0));

        // A category with sub-items opens its own list of the same table.
        Intent nested = click(openList(PracticeListFragment.class, "我的错题", false, 0, "wrong_list"), 0);
        // A non-chapter row opens a nested PracticeListFragment on the same table, not a question
        // screen.
        assertEquals(PracticeListFragment.class.getName(), nested.getStringExtra("extra_fragment_class_name"));
        assertEquals("wrong_list", nested.getStringExtra("extra_table_name"));

        // No favorites were inserted. The page still lists its rows, so openList returns.
        SmartFragmentActivity favorites = openList(PracticeListFragment.class, "我的收藏", true, 0, "favorite_list");
        // The earlier toast is cleared so the assertion below sees only this page's toast.
        ShadowToast.reset();
        favorites.findViewById(R.id.btn_open_all).performClick();
        // With an empty table, open all starts nothing and shows the empty-list toast.
        assertNull(shadowOf(favorites).getNextStartedActivity());
        assertEquals(app.getString(R.string.common_empty_list), ShadowToast.getTextOfLatestToast());
    }
}
