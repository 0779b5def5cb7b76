/*
 * Shows the result of a mock exam. It rebuilds the question list from a byte-array extra, reads
 * the score and elapsed time, and fills in the score, time and pass/fail views. The question list
 * is kept so the check-answer button can pack it back into the same byte format and pass it to
 * QuestionActivity. Lifecycle hooks call adw and aeq in matching pairs: onCreate with onDestroy,
 * and onResume with onPause.
 */
package com.lanbenia.jiakao.cmy.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.bdtracker.QidItem;
import com.bytedance.bdtracker.adw;
import com.bytedance.bdtracker.aeq;
import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.ui.widget.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * 模拟考试结果页面
 */
public class ExamineResultActivity extends FragmentActivity implements View.OnClickListener{
    /**
     * Also passed to adw in onCreate and again in onDestroy, so both calls see the same string.
     */
    private static final String TAG = "ExamineResultActivity";

    /**
     * 题目列表
     */
    private ArrayList<QidItem> questions = new ArrayList<>();

    /**
     * 分数
     */
    private int score;

    /**
     * 考试用时
     */
    private long duration;



    /**
     * Kept so that onDestroy can hand adw the same application context that onCreate used.
     */
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();
        adw.a(appContext).a(TAG);

        setContentView(R.layout.activity_examine_result);

        Intent prevIntent = getIntent();
        // Without an intent nothing is parsed and setupViews is skipped, so the activity closes at
        // once.
        if (prevIntent == null) {
            finish();

            return;
        }

        // 解析题目列表
        byte[] questionData = prevIntent.getByteArrayExtra("extra_question_data");
        // The byte layout is an int count followed by that many QidItem records, each read by QidItem.readFromParcel.
        // onClick writes this same layout back out. A missing extra leaves the list empty.
        if (questionData != null) {
            Parcel p = Parcel.obtain();
            // unmarshall copies the raw bytes into the parcel and leaves the position at the end,
            // so setDataPosition(0) is needed before the count can be read.
            p.unmarshall(questionData, 0, questionData.length);
            p.setDataPosition(0);

            int size = p.readInt();
            for (int i = 0; i < size; i++) {
                QidItem qidItem = new QidItem();
                qidItem.readFromParcel(p);
                questions.add(qidItem);
            }
            p.recycle();
        }

        // 成绩和时间
        score = prevIntent.getIntExtra("extra_examine_score", 0);
        // A missing time defaults to 45 * 60 * 1000 = 2,700,000 ms, which the mm:ss formatter
        // shows as 45:00.
        duration = prevIntent.getLongExtra("extra_examine_time", 45 * 60 * 1000);

        setupViews();
    }

    private void setupViews() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        TextView scoreTV = (TextView) findViewById(R.id.score);
        scoreTV.setText(String.valueOf(score));

        TextView timeTV = (TextView) findViewById(R.id.time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        // The time is a duration, not a local clock time.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The duration is formatted as a Date counted from the epoch, so for example 754,000 ms
        // shows as 12:34.
        timeTV.setText(simpleDateFormat.format(new Date(duration)));

        findViewById(R.id.btn_check_answer).setOnClickListener(this);

        // A score of 90 or more gets the pass image and text. 89 and below, including the default
        // score of 0, get the failed ones.
        if (score >= 90) {
            ImageView passImageView = (ImageView) findViewById(R.id.pass_img);
            passImageView.setImageResource(R.drawable.examine_result_pass_face);
            TextView passTextView = (TextView) findViewById(R.id.pass_text);
            passTextView.setText(R.string.examine_result_pass_text);
        } else {
            ImageView passImageView = (ImageView) findViewById(R.id.pass_img);
            passImageView.setImageResource(R.drawable.examine_result_failed_face);
            TextView passTextView = (TextView) findViewById(R.id.pass_text);
            passTextView.setText(R.string.examine_result_failed_text);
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
        adw.a(appContext).b(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super so that leaving by the back key uses the same slide-out animation as
        // the action bar's back button.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onClick(View v) {
        // setupViews registers only the check-answer button with this listener, so that id is the
        // only case handled.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_check_answer:
                // Writes the count first, then each question through QidItem.writeToParcel. This matches what
                // onCreate reads from the same extra.
                Parcel p = Parcel.obtain();
                p.writeInt(questions.size());
                for (int i = 0; i < questions.size(); i++) {
                    questions.get(i).writeToParcel(p);
                }
                p.setDataPosition(0);

                Intent nextIntent = new Intent(ExamineResultActivity.this, QuestionActivity.class);
                nextIntent.putExtra("extra_question_title", getString(R.string.examine_result_btn_check_answer));
                nextIntent.putExtra("extra_question_mode", 6);
                nextIntent.putExtra("extra_question_data", p.marshall());
                // marshall has already returned the byte array placed in the intent, so recycling
                // the parcel here does not affect the extra.
                p.recycle();

                startActivity(nextIntent);

                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }
    }
}
