/*
 * Robolectric tests of the question screen driven through QuestionScreens: answering and marking,
 * moving between questions, the index grid, the favourite button, the wrong-answer list and
 * PracticeLoader reloading. Each test opens QuestionActivity with a mode number and extras, acts
 * on its views, and then checks the pager position, the "n/total" label and the rows in
 * UserDataDb. Correct answers are read from ExamineDbHelper by the qid on screen, so the tests
 * never hard-code an answer.
 */
package com.lanbenia.jiakao.cmy;

import static com.lanbenia.jiakao.cmy.QuestionScreens.barButton;
import static com.lanbenia.jiakao.cmy.QuestionScreens.label;
import static com.lanbenia.jiakao.cmy.QuestionScreens.mode;
import static com.lanbenia.jiakao.cmy.QuestionScreens.open;
import static com.lanbenia.jiakao.cmy.QuestionScreens.option;
import static com.lanbenia.jiakao.cmy.QuestionScreens.page;
import static com.lanbenia.jiakao.cmy.QuestionScreens.pager;
import static com.lanbenia.jiakao.cmy.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.bytedance.bdtracker.ExamineDbHelper;
import com.bytedance.bdtracker.PracticeLoader;
import com.bytedance.bdtracker.PreferenceUtils;
import com.bytedance.bdtracker.UserDataDb;
import com.lanbenia.jiakao.cmy.ui.activity.QuestionActivity;
import com.lanbenia.jiakao.cmy.ui.activity.QuestionChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Loads the question on screen by its qid and returns its answer field. That value is passed
     * to option() as an index, so it must lie in 0 to 3.
     */
    private int answerOf(QuestionActivity activity) {
        return ExamineDbHelper.loadQuestion(app, qidOf(activity)).answer;
    }

    /**
     * Uses the parcelled list that the index button sends and indexes it by the pager's current
     * item. Each call clicks the index button and uses up one started intent.
     */
    private int qidOf(QuestionActivity activity) {
        return QuestionScreens.items(activity).get(pager(activity).getCurrentItem()).qid;
    }

    @Test
    public void practiceInOrderMarksAnswersAndResumesWhereItWasLeft() throws Exception {
        QuestionActivity activity = open(mode(1));
        // The label counts from one, so pager item 0 shows "1/110", where 110 is the size of the
        // list this mode loads.
        assertEquals("1/110", label(activity));
        // Question 1 answered right moves on.
        option(activity, answerOf(activity)).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("2/110", label(activity));
        assertFalse(UserDataDb.containsEntryAndClose(app, "wrong_list", 1));

        // Question 2 answered wrong stays, shows the analysis and lands in wrong_list.
        int answer = answerOf(activity);
        // Any option other than the answer is wrong: this picks option 1 when the answer is 0, and
        // option 0 otherwise.
        int wrong = answer == 0 ? 1 : 0;
        option(activity, wrong).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
        // A wrong answer colours the correct option green and the chosen option orange, both as
        // ColorDrawable backgrounds.
        assertEquals(app.getColor(R.color.green), ((ColorDrawable) option(activity, answer).getBackground()).getColor());
        assertEquals(app.getColor(R.color.orange), ((ColorDrawable) option(activity, wrong).getBackground()).getColor());
        assertEquals(View.VISIBLE, page(activity).getView().findViewById(R.id.analysis).getVisibility());
        assertTrue(UserDataDb.containsEntryAndClose(app, "wrong_list", 2));
        // A second tap does not change the answer.
        option(activity, answer).performClick();
        assertEquals(1, pager(activity).getCurrentItem());

        // Moving on to item 2 shows that question with its analysis hidden. btn_analyze then shows
        // the analysis on request.
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(View.GONE, page(activity).getView().findViewById(R.id.analysis).getVisibility());
        activity.findViewById(R.id.btn_analyze).performClick();
        assertEquals(View.VISIBLE, page(activity).getView().findViewById(R.id.analysis).getVisibility());

        // Finishing at pager item 2 stores 2 under practice_order_index, so a fresh mode 1 screen
        // opens at "3/110".
        activity.finish();
        assertEquals(2, PreferenceUtils.getInt(app, "practice_order_index", 0));
        assertEquals("3/110", label(open(mode(1))));
    }

    @Test
    public void chapterPracticeOpensOnItsQuestionsAndPrevNextStopAtTheEnds() throws Exception {
        // With cid 4 the list holds 27 questions at positions 0 to 26.
        QuestionActivity activity = open(mode(3).putExtra("extra_question_cid", 4));
        assertEquals("1/27", label(activity));
        // At position 0, prev shows a toast instead of moving. At 26, next does the same. Prev
        // from 26 goes to 25, which shows as "26/27".
        activity.findViewById(R.id.btn_prev).performClick();
        assertEquals(app.getString(R.string.examine_toast_first_pos), ShadowToast.getTextOfLatestToast());
        pager(activity).setCurrentItem(26, false);
        assertEquals("27/27", label(activity));
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.examine_toast_last_pos), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_prev).performClick();
        assertEquals("26/27", label(activity));

        // A category opens on the questions linked to it.
        assertEquals("1/16", label(open(mode(4).putExtra("extra_question_cid", 22))));
    }

    @Test
    public void theIndexGridColoursAnswersAndJumpsToTheChosenNumber() throws Exception {
        QuestionActivity activity = open(mode(1));
        option(activity, answerOf(activity)).performClick();
        int answer = answerOf(activity);
        option(activity, answer == 0 ? 1 : 0).performClick();

        // One right answer and one wrong answer, then the grid is opened from the intent the index
        // button starts.
        activity.findViewById(R.id.btn_index).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        QuestionChooserActivity chooser = Robolectric.buildActivity(QuestionChooserActivity.class, intent).setup().get();
        GridView grid = chooser.findViewById(R.id.gridview);
        assertEquals(110, grid.getAdapter().getCount());
        // Cells 0, 1 and 2 should be green for the right answer, orange for the wrong one, and the
        // plain index colour for the unanswered question.
        int[] expected = {R.color.green, R.color.orange, R.color.examine_question_chooser_index_bg};
        for (int i = 0; i < expected.length; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(app.getColor(expected[i]), ((ColorDrawable) cell.getBackground()).getColor());
        }

        // Clicks position 41 with id 42. The chooser finishes, and its result intent is handed
        // back by hand through receiveResult, which moves the pager to 41, shown as "42/110".
        grid.performItemClick(grid.getAdapter().getView(41, null, grid), 41, 42);
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(41, pager(activity).getCurrentItem());
        assertEquals("42/110", label(activity));
    }

    @Test
    public void theFavouriteButtonAddsAndRemovesTheQuestionOnScreen() throws Exception {
        QuestionActivity activity = open(mode(2));
        int qid = qidOf(activity);
        // Each click flips both the button text and the question's row in favorite_list, so two
        // clicks return both to the starting state.
        assertEquals(app.getString(R.string.common_add_favorite), barButton(activity).getText().toString());
        barButton(activity).performClick();
        assertTrue(UserDataDb.containsEntryAndClose(app, "favorite_list", qid));
        assertEquals(app.getString(R.string.common_remove_favorite), barButton(activity).getText().toString());
        barButton(activity).performClick();
        assertFalse(UserDataDb.containsEntryAndClose(app, "favorite_list", qid));
        assertEquals(app.getString(R.string.common_add_favorite), barButton(activity).getText().toString());
    }

    @Test
    public void myListRemovesEntriesAndClosesAfterTheLast() throws Exception {
        // Puts two rows in wrong_list, for qids 8 and 60. Opening the list with table name
        // wrong_list and cid -1 shows both.
        UserDataDb.insertEntryAndClose(app, "wrong_list", 8, 1);
        UserDataDb.insertEntryAndClose(app, "wrong_list", 60, 3);
        QuestionActivity activity = open(mode(7).putExtra("extra_table_name", "wrong_list").putExtra("extra_question_cid", -1));
        assertEquals("1/2", label(activity));
        pager(activity).setCurrentItem(1, false);
        // Removing the question at position 1 deletes qid 60. The list shrinks to one and the
        // screen stays open; removing the last row finishes the activity.
        barButton(activity).performClick();
        assertFalse(UserDataDb.containsEntryAndClose(app, "wrong_list", 60));
        assertEquals("1/1", label(activity));
        assertFalse(activity.isFinishing());
        barButton(activity).performClick();
        assertFalse(UserDataDb.containsEntryAndClose(app, "wrong_list", 8));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyPracticeLoadsItsWholeListAgainWhenStartedAfterAStop() throws Exception {
        UserDataDb.insertEntryAndClose(app, "wrong_list", 8, 1);
        UserDataDb.insertEntryAndClose(app, "wrong_list", 60, 3);
        Intent[] intents = {mode(1), mode(2), mode(3).putExtra("extra_question_cid", 4),
                mode(4).putExtra("extra_question_cid", 22), mode(5),
                mode(7).putExtra("extra_table_name", "wrong_list").putExtra("extra_question_cid", -1)};
        for (Intent intent : intents) {
            // Vector's synchronized methods let the loader callback add sizes from whatever thread
            // delivers them while waitFor reads them on the test thread.
            final Vector<Integer> sizes = new Vector<>();
            // For each intent, the first onStart must report one list, and onStop followed by
            // onStart must report a second list of the same size.
            PracticeLoader loader = PracticeLoader.create(app, list -> sizes.add(list.size()), intent);
            loader.onStart();
            waitFor(() -> sizes.size() == 1);
            loader.onStop();
            loader.onStart();
            waitFor(() -> sizes.size() == 2);
            assertEquals(sizes.get(0), sizes.get(1));
        }
    }
}
