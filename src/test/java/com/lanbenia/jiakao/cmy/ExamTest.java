/*
 * Tests QuestionActivity in exam mode (mode 5) and the result screen it hands off to, all under
 * Robolectric. The tests open the exam through the QuestionScreens helpers and advance the paused
 * main looper's clock to run the countdown. They click options and ConfirmDialog buttons, then
 * read the intent that starts ExamineResultActivity. answerAt loads each page's stored answer from
 * ExamineDbHelper, so a test can choose a right or a wrong option without fixed numbers. The last
 * test builds the result screen from a marshalled Parcel and follows its check-answers intent back
 * into QuestionActivity in mode 6.
 */
package com.lanbenia.jiakao.cmy;

import static com.lanbenia.jiakao.cmy.QuestionScreens.barButton;
import static com.lanbenia.jiakao.cmy.QuestionScreens.items;
import static com.lanbenia.jiakao.cmy.QuestionScreens.label;
import static com.lanbenia.jiakao.cmy.QuestionScreens.mode;
import static com.lanbenia.jiakao.cmy.QuestionScreens.open;
import static com.lanbenia.jiakao.cmy.QuestionScreens.option;
import static com.lanbenia.jiakao.cmy.QuestionScreens.pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.bdtracker.ConfirmDialog;
import com.bytedance.bdtracker.ExamineDbHelper;
import com.bytedance.bdtracker.QidItem;
import com.bytedance.bdtracker.UserDataDb;
import com.lanbenia.jiakao.cmy.ui.activity.ExamineResultActivity;
import com.lanbenia.jiakao.cmy.ui.activity.QuestionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Maps a pager position to its qid through the activity's item list, then loads that
     * question's answer. The answer is an option index, so tests can pass it straight to option().
     */
    private int answerAt(QuestionActivity activity, int index) {
        return ExamineDbHelper.loadQuestion(app, items(activity).get(index).qid).answer;
    }

    /**
     * Each call takes one intent off the activity's started queue and fails unless it targets
     * ExamineResultActivity. After the queue is drained the intent is null and getComponent
     * throws.
     */
    private Intent result(QuestionActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExamineResultActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theMockExamRecordsChoicesAndScoresOnlyTheRightOnes() throws Exception {
        QuestionActivity activity = open(mode(5));
        // The label reads position/total, so the exam begins on the first of 100 questions.
        assertEquals("1/100", label(activity));
        // The 45:00 countdown starts as the questions arrive.
        assertTrue(barButton(activity).getText().toString().matches("45:00|44:59"));
        // In exam mode the analyze button's text is the submit label.
        assertEquals(app.getString(R.string.examine_simulate_submit),
                ((TextView) activity.findViewById(R.id.btn_analyze_text)).getText().toString());
        // The countdown ticks only when the main looper advances. Sixty-one seconds take 45:00 to
        // 43:59, or 44:59 to 43:58, and both match the "43:5" prefix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(barButton(activity).getText().toString().startsWith("43:5"));

        // Two right and one wrong, without marking; each choice moves on.
        int wrong = answerAt(activity, 0) == 0 ? 1 : 0;
        // wrong is 1 when the answer is 0 and 0 otherwise, so it never equals the answer. The
        // click alone must move the pager to page 1.
        option(activity, wrong).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
        // Going back without animation redraws page 0 with its recorded choice.
        pager(activity).setCurrentItem(0, false);
        // The exam shows no orange wrong-answer mark on the chosen option.
        assertFalse(option(activity, wrong).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) option(activity, wrong).getBackground()).getColor() == app.getColor(R.color.orange));
        // The analysis view also stays hidden, so the exam never reveals whether a choice was
        // right.
        assertEquals(View.GONE, activity.findViewById(R.id.pager).findViewById(R.id.analysis).getVisibility());
        pager(activity).setCurrentItem(1, false);
        // Each right click advances the pager, so the second click lands on page 2.
        option(activity, answerAt(activity, 1)).performClick();
        option(activity, answerAt(activity, 2)).performClick();
        // A wrong choice during the exam is not written to wrong_list.
        assertFalse(UserDataDb.containsEntryAndClose(app, "wrong_list", items(activity).get(0).qid));

        // Submitting with open questions asks first; "continue" goes to the first open one.
        pager(activity).setCurrentItem(50, false);
        // Submitting from page 50 with 3 of 100 answered leaves 97 open, and the dialog message
        // carries that count.
        barButton(activity).performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("97"));
        // The left button continues the exam. It jumps to index 3, the first unanswered page, and
        // starts nothing.
        dialog.getLeftButton().performClick();
        assertEquals(3, pager(activity).getCurrentItem());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The analyze button also submits, and the dialog's right button confirms.
        activity.findViewById(R.id.btn_analyze).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getRightButton().performClick();
        Intent intent = result(activity);
        // The score counts only the two right answers. The wrong one and the 97 open ones add
        // nothing.
        assertEquals(2, intent.getIntExtra("extra_examine_score", -1));
        // After handing off to the result screen, the exam activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningOutOfTimeSubmitsAndBackAsksToLeave() throws Exception {
        QuestionActivity activity = open(mode(5));
        // Back arrives through onKeyUp, which shows the exit confirmation.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.common_exit_message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // In this dialog the right button stays in the exam.
        dialog.getRightButton().performClick();
        assertFalse(activity.isFinishing());

        // Forty-five minutes of looper time use up the countdown, which submits on its own.
        // Nothing was answered, so the score is 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(45));
        assertEquals(0, result(activity).getIntExtra("extra_examine_score", -1));

        QuestionActivity leaving = open(mode(5));
        leaving.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getLeftButton().performClick();
        assertTrue(leaving.isFinishing());
    }

    /**
     * Builds the extras the way the exam hands them off. The bytes are the item count followed by
     * each item's parcel, together with the score and an elapsed time of 754000 ms. That is 754 s,
     * which shows as 12:34.
     */
    private ExamineResultActivity resultScreen(int score, ArrayList<QidItem> items) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(items.size());
        for (QidItem item : items) {
            item.writeToParcel(parcel);
        }
        Intent intent = new Intent(app, ExamineResultActivity.class)
                .putExtra("extra_question_data", parcel.marshall())
                .putExtra("extra_examine_score", score)
                .putExtra("extra_examine_time", 754000L);
        return Robolectric.buildActivity(ExamineResultActivity.class, intent).setup().get();
    }

    @Test
    public void theResultPassesAt90AndCheckAnswersShowsEachChoiceBesideItsAnswer() throws Exception {
        QidItem item = new QidItem();
        item.qid = 2;
        item.answer = ExamineDbHelper.loadQuestion(app, 2).answer;
        // choice is 3 when the answer is 0 and 0 otherwise, so the single item is always answered
        // wrongly.
        item.choice = item.answer == 0 ? 3 : 0;
        ArrayList<QidItem> items = new ArrayList<>();
        items.add(item);

        // The time shows alike in every time zone, a half-hour one too.
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30. If the duration were formatted as a local clock time, the half-hour
        // offset would change the minutes. The default zone is restored right after the activity
        // is built.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ExamineResultActivity passed = resultScreen(90, items);
        TimeZone.setDefault(zone);
        assertEquals("90", ((TextView) passed.findViewById(R.id.score)).getText().toString());
        assertEquals("12:34", ((TextView) passed.findViewById(R.id.time)).getText().toString());
        // A score of 90 shows the pass text and the pass face drawable.
        assertEquals(app.getString(R.string.examine_result_pass_text), ((TextView) passed.findViewById(R.id.pass_text)).getText().toString());
        assertEquals(R.drawable.examine_result_pass_face,
                shadowOf(((ImageView) passed.findViewById(R.id.pass_img)).getDrawable()).getCreatedFromResId());
        // A score of 89 shows the failed text, so 90 is the lowest passing score.
        assertEquals(app.getString(R.string.examine_result_failed_text),
                ((TextView) resultScreen(89, items).findViewById(R.id.pass_text)).getText().toString());

        // Check answers reopens the same items in QuestionActivity with mode 6.
        passed.findViewById(R.id.btn_check_answer).performClick();
        Intent review = shadowOf(passed).getNextStartedActivity();
        assertEquals(6, review.getIntExtra("extra_question_mode", 0));
        QuestionActivity activity = open(review);
        // Review marks the correct option green and the user's differing choice orange.
        assertEquals(app.getColor(R.color.green), ((ColorDrawable) option(activity, item.answer).getBackground()).getColor());
        assertEquals(app.getColor(R.color.orange), ((ColorDrawable) option(activity, item.choice).getBackground()).getColor());
    }
}
