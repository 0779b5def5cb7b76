/*
 * Renders one question for QuestionActivity and handles the user's pick; setPosition, setQuestion
 * and setExamMode must be called before the view is made. The Question loads lazily and its answer
 * is copied into the shared QidItem. That item also holds the choice, so a recreated page shows
 * the earlier pick again. Each ImageLoader message on imageHandler makes the page ask for the
 * picture again.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.ui.activity.QuestionActivity;

/**
 * One page of QuestionActivity: a question, its picture and options. In practice a choice is
 * marked at once; in the exam it is only recorded.
 */
public class QuestionFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Index i in both arrays is option i, the same index that answer and choice use.
     */
    private static final int[] OPTION_IDS = {R.id.option_a, R.id.option_b, R.id.option_c, R.id.option_d};
    private static final String[] OPTION_LABELS = {"A", "B", "C", "D"};

    private Context context;
    private int position;
    private QidItem item;
    private boolean examMode;
    private Question question;

    private final TextView[] optionViews = new TextView[OPTION_IDS.length];
    private ImageView pictureView;
    private TextView analysisView;

    private ImageLoader imageLoader;
    /**
     * Any message from ImageLoader means the picture may now be ready, so the page simply asks
     * again.
     */
    private final Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadPicture();
        }
    };

    public void setPosition(int position) {
        this.position = position;
    }

    public void setQuestion(QidItem item) {
        this.item = item;
    }

    public void setExamMode(boolean examMode) {
        this.examMode = examMode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Application context, so database calls and the image loader hold no reference to the
        // activity.
        context = activity.getApplicationContext();
    }

    /**
     * Loads the question once and takes its answer into the item, which the exam's score reads.
     */
    private Question question() {
        if (question == null) {
            // Returns null when the row is missing, and item.answer then keeps its earlier value.
            question = ExamineDbHelper.loadQuestion(context, item.qid);
            if (question != null) {
                item.answer = question.answer;
            }
        }
        return question;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question, container, false);
        Question question = question();
        if (question == null) {
            // A missing question leaves the layout's empty default page.
            return view;
        }
        ((TextView) view.findViewById(R.id.topic)).setText((position + 1) + ". " + question.topic);
        String[] options = {question.optionA, question.optionB, question.optionC, question.optionD};
        for (int i = 0; i < OPTION_IDS.length; i++) {
            // Views are looked up even for empty options, so showChoice can index all four.
            optionViews[i] = (TextView) view.findViewById(OPTION_IDS[i]);
            if (TextUtils.isEmpty(options[i])) {
                // True/false questions have no C and D, so those rows are hidden and never
                // clickable.
                optionViews[i].setVisibility(View.GONE);
            } else {
                optionViews[i].setText(OPTION_LABELS[i] + ". " + options[i]);
                optionViews[i].setOnClickListener(this);
            }
        }
        analysisView = (TextView) view.findViewById(R.id.analysis);
        analysisView.setText(getString(R.string.examine_analyze_label) + question.analysis);

        if (!TextUtils.isEmpty(question.picture)) {
            pictureView = (ImageView) view.findViewById(R.id.picture);
            pictureView.setVisibility(View.VISIBLE);
            imageLoader = new ImageLoader(context);
            // Registers this page's handler; onDestroyView removes it, so a late message finds
            // imageLoader null.
            imageLoader.addListener(imageHandler, 1);
            // The first request may return null; the handler asks again when ImageLoader sends a
            // message.
            loadPicture();
        }
        // Restores a choice made before the view was recreated.
        showChoice();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (imageLoader != null) {
            imageLoader.removeListener(imageHandler);
            imageLoader = null;
        }
        super.onDestroyView();
    }

    private void loadPicture() {
        if (imageLoader == null) {
            return;
        }
        Drawable drawable = imageLoader.getDrawable(question.picture, position);
        if (drawable != null) {
            pictureView.setImageDrawable(drawable);
        }
    }

    /**
     * In the exam only the chosen option is shown; in practice an answered question shows the
     * right option in green, a wrong choice in orange, and the analysis.
     */
    private void showChoice() {
        // An unanswered question has nothing to mark.
        if (item.choice == -1) {
            return;
        }
        if (examMode) {
            for (int i = 0; i < optionViews.length; i++) {
                // Background 0 clears the colour, so a changed exam answer unmarks the previous
                // option.
                optionViews[i].setBackgroundResource(i == item.choice ? R.color.examine_question_chooser_index_bg : 0);
            }
            return;
        }
        // Both indexes must lie between 0 and 3: answer 1 with choice 2 colours B green and C
        // orange.
        optionViews[question.answer].setBackgroundResource(R.color.green);
        if (item.choice != question.answer) {
            optionViews[item.choice].setBackgroundResource(R.color.orange);
        }
        showAnalysis();
    }

    @Override
    public void onClick(View v) {
        int choice = -1;
        for (int i = 0; i < OPTION_IDS.length; i++) {
            if (v.getId() == OPTION_IDS[i]) {
                choice = i;
            }
        }
        // A practice question is answered once; an exam answer may be changed until submission.
        if (choice == -1 || (!examMode && item.choice != -1)) {
            return;
        }
        item.choice = choice;
        showChoice();
        // A wrong practice answer is saved to wrong_list and the page stays, so the marks can be
        // read; an exam pick or a right practice answer moves on.
        if (!examMode && choice != question.answer) {
            UserDataDb.insertEntryAndClose(context, "wrong_list", question.qid, question.cid);
        } else if (getActivity() instanceof QuestionActivity) {
            ((QuestionActivity) getActivity()).goToNextQuestion();
        }
    }

    public void showAnalysis() {
        if (analysisView != null) {
            analysisView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the question to favorite_list, or removes it when it is there. Returns true when it is
     * now a favourite.
     */
    public boolean toggleFavorite() {
        // Loads the question here too, because the page may toggle before its view exists; cid is
        // stored with the entry.
        Question question = question();
        if (UserDataDb.containsEntryAndClose(context, "favorite_list", item.qid)) {
            UserDataDb.deleteEntryAndClose(context, "favorite_list", item.qid);
            return false;
        }
        UserDataDb.insertEntryAndClose(context, "favorite_list", item.qid, question.cid);
        return true;
    }
}
