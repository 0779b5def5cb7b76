/*
 * Shows a list of questions one per page in a ViewPager, with buttons to step through them, open a
 * number grid, and in exam mode submit for scoring. PracticeLoader.create picks a loader from the
 * intent. Its callback posts the loaded list to the main thread, which refills the shared
 * questions list, refreshes the adapter and jumps to the loader's saved order index. The loader's
 * concrete type decides the extras: RandomPracticeLoader adds a 45-minute countdown and a submit
 * button, five practice loader types add a favourite toggle, and TablePracticeLoader adds a remove
 * button. Page changes write back through setOrderIndex, and onDestroy cancels the timer before
 * stopping the loader.
 */
package com.lanbenia.jiakao.cmy.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.bytedance.bdtracker.AdHelper;
import com.bytedance.bdtracker.AppUtils;
import com.bytedance.bdtracker.ConfirmDialog;
import com.bytedance.bdtracker.ParcelListTask;
import com.bytedance.bdtracker.PracticeCategoryTask;
import com.bytedance.bdtracker.PracticeChapterTask;
import com.bytedance.bdtracker.PracticeLoader;
import com.bytedance.bdtracker.QidItem;
import com.bytedance.bdtracker.QuestionFragment;
import com.bytedance.bdtracker.RandomPracticeLoader;
import com.bytedance.bdtracker.SequentialPracticeLoader;
import com.bytedance.bdtracker.ShuffledPracticeLoader;
import com.bytedance.bdtracker.TablePracticeLoader;
import com.bytedance.bdtracker.UserDataDb;
import com.bytedance.bdtracker.adw;
import com.bytedance.bdtracker.aeq;
import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.ui.widget.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * 显示选择题详情
 */
public class QuestionActivity extends FragmentActivity implements OnClickListener {

	private Context context;

	private static final String pageName = QuestionActivity.class.getSimpleName();

	private ViewPager viewPager;
	private QuestionPagerAdapter pagerAdapter;

	/**
	 * Shared by the pager adapter, the chooser parcel and scoring. The shown code only changes it
	 * in place (clear, addAll, remove), so the adapter keeps reading the same list object.
	 */
	private ArrayList<QidItem> questions = new ArrayList<QidItem>();

	private AdHelper adHelper = AdHelper.getInstance();
	
	private TextView favoriteView;
	private TextView countdownView;
	
	/**
	 * Created only for RandomPracticeLoader and null otherwise, which onDestroy checks before
	 * cancelling.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Set when the countdown starts; finishExam subtracts it from the current time to get the
	 * elapsed exam time in milliseconds.
	 */
	private long startTime;

	private PracticeLoader questionLoader;

	/**
	 * Keeps the index label, the favourite label and the loader's order index in step with the
	 * page on screen.
	 */
	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			updateIndex(position);
			questionLoader.setOrderIndex(position);
		}
	};

	/**
	 * Bound to the thread that creates the activity, so work posted through it runs there and can
	 * touch views.
	 */
	final Handler mainHandler = new Handler();

	/**
	 * The label is a 1-based position over the total, e.g. index 4 of 20 pages shows "5/20". The
	 * favourite label exists only in the practice modes, and each call picks its text by looking
	 * up the question's qid in the "favorite_list" table.
	 */
	private void updateIndex(int index) {
		Button indexText = (Button)findViewById(R.id.btn_index_text);
		indexText.setText(String.format("%d/%d", index+1, pagerAdapter.getCount()));
		if(favoriteView != null) {
			QidItem question = questions.get(index);
			if(!UserDataDb.containsEntryAndClose(context, "favorite_list", question.qid)) {
				favoriteView.setText(R.string.common_add_favorite);
			}
			else {
				favoriteView.setText(R.string.common_remove_favorite);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getApplicationContext();
		adw.a(context).a(pageName);
		
		setContentView(R.layout.activity_question);

		Intent intent = getIntent();
		if(intent == null) {
			finish();
			return;
		}

		// The adapter is built first because the load callback below refers to pagerAdapter.
		this.pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
		questionLoader = PracticeLoader.create(context, new PracticeLoader.LoadCallback() {
			public void onQuestionsLoaded(final ArrayList<QidItem> questions) {
				// Posting defers the update until after onCreate returns, by which time viewPager
				// and, in exam mode, countDownTimer have been assigned.
				mainHandler.post(new Runnable(){
					public void run() {
						QuestionActivity.this.questions.clear();
						QuestionActivity.this.questions.addAll(questions);

						// setCurrentItem with false jumps to the restored position without
						// animation.
						int index = questionLoader.getOrderIndex();

						pagerAdapter.notifyDataSetChanged();
						viewPager.setCurrentItem(index, false);
						updateIndex(index);

						// The exam clock starts only once questions are in place, so startTime
						// measures from when the paper is shown.
						if(questionLoader instanceof RandomPracticeLoader) {
							countDownTimer.start();
							startTime = System.currentTimeMillis();
						}
					}
				});
			}
		}, intent);

		// init actionbar
		ActionBar bar = (ActionBar)findViewById(R.id.action_bar);
		// In exam mode the back arrow asks before leaving; other modes close at once with the
		// slide-out animation.
		bar.backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(questionLoader instanceof RandomPracticeLoader) {
					showExitDialog();
				}
				else {
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
		});
		bar.titleView.setText(intent.getStringExtra("extra_question_title"));

		// init viewpager
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		pagerAdapter.notifyDataSetChanged();

		// init bottom bar
		findViewById(R.id.btn_prev).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_index).setOnClickListener(this);
		findViewById(R.id.btn_analyze).setOnClickListener(this);

		if(questionLoader instanceof RandomPracticeLoader) {

			TextView textView = (TextView)findViewById(R.id.btn_analyze_text);
			textView.setText(R.string.examine_simulate_submit);

			// The starting label "45:00" matches the timer length of 2,700,000 ms (45 × 60 ×
			// 1000).
			countdownView = bar.addTextButton(String.format("%d:00", 45), new OnClickListener() {
				public void onClick(View v) {
					confirmSubmit();
				}
			});

			// Ticks once per second, and onTick shows the remaining time as minutes and seconds,
			// e.g. 2,699,000 ms shows "44:59". When time runs out, onFinish submits directly, with
			// no unanswered-question dialog.
			countDownTimer = new CountDownTimer(2700000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
					// remaining time is a duration, not a local clock time
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					countdownView.setText(formatter.format(new Date(millisUntilFinished)));
				}
	
				@Override
				public void onFinish() {
					finishExam();
				}
			};
		}
		else if(questionLoader instanceof SequentialPracticeLoader
				|| questionLoader instanceof ShuffledPracticeLoader
				|| questionLoader instanceof PracticeChapterTask
				|| questionLoader instanceof PracticeCategoryTask
				|| questionLoader instanceof ParcelListTask) {
			favoriteView = bar.addTextButtonRes(R.string.common_add_favorite, new OnClickListener(){
				public void onClick(View v) {
					// Finds the fragment for the current position through instantiateItem; the
					// label then names the next action, add or remove.
					QuestionFragment questionFragment = (QuestionFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
					boolean added = questionFragment.toggleFavorite();
					if(!added)
						favoriteView.setText(R.string.common_add_favorite);
					else
						favoriteView.setText(R.string.common_remove_favorite);
				}
			});
		}
		else if(questionLoader instanceof TablePracticeLoader){
			// Removes the current question from the stored list named by getTableName(), then from the pager.
			// Removing the last remaining question closes the activity, because the pager cannot
			// show an empty list.
			bar.addTextButtonRes(R.string.examine_myxxxlist_remove_entry, new OnClickListener(){
				public void onClick(View v) {
					int currentItem = viewPager.getCurrentItem();
					QidItem question = questions.get(currentItem);
					UserDataDb.deleteEntryAndClose(context, ((TablePracticeLoader)questionLoader).getTableName(), question.qid);
					if(questions.size() > 1){
						questions.remove(currentItem);
						// getItemPosition returns POSITION_NONE, so every page is rebuilt rather
						// than shifted.
						pagerAdapter.notifyDataSetChanged();
						// When the removed question was the last page, the index moves back one.
						// For example, removing page 5 of 5 leaves 4 questions and shows index 3,
						// labelled "4/4".
						if(currentItem >= questions.size()) {
							currentItem = questions.size()-1;
						}
						updateIndex(currentItem);
					}
					else {
						finish();
						overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					}
				}
			});
		}

		// Loading begins only after the views and the timer exist; results arrive through the
		// callback set up above.
		questionLoader.onStart();
		adHelper.attach(this);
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
		adHelper.destroy();
		
		if(countDownTimer != null) {
			// Cancelling stops onFinish from calling finishExam after the activity is gone.
			countDownTimer.cancel();
		}
		questionLoader.onStop();
		super.onDestroy();
		
		adw.a(context).b(pageName);
	}

	/**
	 * Yes, on the left, leaves without submitting; No only dismisses. The isFinishing check keeps
	 * the dialog from opening over an activity that is closing.
	 */
	public void showExitDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, R.string.common_exit_message);
		dialog.setTitle(R.string.examine_simulate_title);
		dialog.getLeftButton().setText(R.string.common_yes);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		dialog.getRightButton().setText(R.string.common_no);
		dialog.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if(!isFinishing()) {
			dialog.show();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		int action = event.getAction();
		// Only ACTION_UP events are handled; any other action is reported as consumed.
		if(action != KeyEvent.ACTION_UP)
			return true;
		
		// In exam mode, back asks for confirmation. Otherwise, when adHelper.closeBanner() returns
		// true, the key is consumed and the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(questionLoader instanceof RandomPracticeLoader) {
				showExitDialog();
			}
			else if(!adHelper.closeBanner()) {
				super.onBackPressed();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			return true;
		}
		else {
			return super.onKeyUp(keyCode, event);
		}
	}

	public void onClick(View v) {
		if(v == null)
			return;

		switch(v.getId()) {
		case R.id.btn_prev: {
			int currentItem = viewPager.getCurrentItem();
			// Index 0 has no previous page, so a toast is shown instead.
			if(currentItem == 0) {
				AppUtils.showToast(context, R.string.examine_toast_first_pos);
			}
			else {
				viewPager.setCurrentItem(currentItem-1);
			}
			break;
		}
		case R.id.btn_next: {
			goToNextQuestion();
			break;
		}
		case R.id.btn_analyze: {
			if(questionLoader instanceof RandomPracticeLoader) {
				confirmSubmit();
			}
			else {
				// Outside exam mode the analyze button shows the explanation on the current
				// question's fragment.
				QuestionFragment questionFragment = (QuestionFragment)pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
				questionFragment.showAnalysis();
			}
			break;
		}
		case R.id.btn_index: {
			// Layout: the question count, then each question written by QidItem.writeToParcel in list order.
			// QuestionChooserActivity reads it back in the same order. Request code 1 is matched
			// in onActivityResult.
			Parcel parcel = Parcel.obtain();
			parcel.writeInt(questions.size());
			for(int i = 0; i < questions.size(); i++) {
				QidItem question = questions.get(i);
				question.writeToParcel(parcel);
			}
			parcel.setDataPosition(0);
			Intent intent = new Intent(this, QuestionChooserActivity.class);
			intent.putExtra("extra_question_data", parcel.marshall());
			parcel.recycle();
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1 && resultCode == RESULT_OK) {
			// The chooser returns the tapped grid position under "extra_number_id"; if it is
			// absent, the current page is used.
			int toIndex = data.getIntExtra("extra_number_id", viewPager.getCurrentItem());
			viewPager.setCurrentItem(toIndex, false);
		}
	}

	public void goToNextQuestion() {
		int currentItem = viewPager.getCurrentItem();
		int count = pagerAdapter.getCount();
		// The last index is count - 1, so with 20 questions a tap on index 19 shows a toast
		// instead of moving.
		if(count == currentItem + 1) {
			AppUtils.showToast(context, R.string.examine_toast_last_pos);
		}
		else {
			viewPager.setCurrentItem(currentItem + 1);
		}
	}

	/**
	 * Counts questions with choice -1. With none, the paper is submitted at once. Otherwise a
	 * dialog offers to submit anyway (right button) or jump to the first unanswered question (left
	 * button), e.g. 3 unanswered shows the count 3 in green.
	 */
	private void confirmSubmit() {
		int unansweredCount = 0;
		for(QidItem question : questions) {
			// choice == -1 marks an unanswered question.
			if(question.choice == -1) {
				unansweredCount ++;
			}
		}

		if(unansweredCount > 0) {
			final ConfirmDialog dialog = new ConfirmDialog(this, AppUtils.colorFormat(
					context, R.string.examine_simulate_dialog_submit_content_not_done, R.color.green, new String[]{String.valueOf(unansweredCount)}));
			dialog.setTitle(R.string.examine_simulate_dialog_submit_title);
			dialog.getRightButton().setText(R.string.examine_simulate_dialog_submit_btn_confirm);
			dialog.getRightButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finishExam();
				}
			});
			dialog.getLeftButton().setText(R.string.examine_simulate_dialog_submit_btn_goto_first_not_done);
			dialog.getLeftButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					goToFirstUnanswered();
				}
			});
			if(!isFinishing()) {
				dialog.show();
			}
		}
		else {
			finishExam();
		}
	}

	public void finishExam() {
		// 交卷
		Parcel examineData = Parcel.obtain();
		// Same layout as the parcel sent to QuestionChooserActivity: the count first, then each
		// question in list order.
		examineData.writeInt(questions.size());
		// Scores one point per answered question whose choice equals answer. Example: 100 questions, 90
		// answered, 85 matching gives a score of 85.
		int score = 0;
		for(QidItem question : questions) {
			question.writeToParcel(examineData);

			if(question.choice != -1
			&& question.choice == question.answer) {
				score ++;
			}
		}
		examineData.setDataPosition(0);

		Intent intent = new Intent(this, ExamineResultActivity.class);
		// marshall copies the bytes out, so the parcel can be recycled before the intent is sent.
		intent.putExtra("extra_question_data", examineData.marshall());
		examineData.recycle();
		intent.putExtra("extra_examine_score", score);
		intent.putExtra("extra_examine_time", System.currentTimeMillis()-startTime);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		// The exam screen closes after starting the result screen, so going back from the results
		// does not return to the paper.
		finish();
	}

	/**
	 * Moves to the lowest index whose choice is -1; if there is none, the page stays where it is.
	 */
	public void goToFirstUnanswered() {
		for(int i = 0; i < questions.size(); i++) {
			if(questions.get(i).choice == -1) {
				viewPager.setCurrentItem(i);
				break;
			}
		}
	}

	/**
	 * Builds one QuestionFragment per entry of the shared questions list, in exam mode when the
	 * loader is a RandomPracticeLoader.
	 */
	public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
		public QuestionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions past the end of the list get no fragment.
			if(position >= questions.size()) {
				return null;
			}
			else {
				QuestionFragment fragment = new QuestionFragment();
				fragment.setPosition(position);
				fragment.setQuestion(questions.get(position));
				fragment.setExamMode(questionLoader instanceof RandomPracticeLoader);
				return fragment;
			}
		}

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes each notifyDataSetChanged drop and recreate the pages, which the reload and
			// remove paths need so that the changed list is shown.
			return PagerAdapter.POSITION_NONE;
		}
	}
}
