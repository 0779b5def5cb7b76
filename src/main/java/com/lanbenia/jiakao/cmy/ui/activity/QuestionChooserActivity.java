/*
 * Shows the caller's questions as a numbered grid and returns the tapped position. onCreate
 * rebuilds the list from the byte array in "extra_question_data", a count followed by each
 * question. It hands that list to QuestionChooserAdapter, then wires the back button and the grid
 * in initViews. A tap ends the activity with RESULT_OK and the position under "extra_number_id".
 * Leaving by the back button or back key sets no result, so the caller keeps its current page.
 */
package com.lanbenia.jiakao.cmy.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.bytedance.bdtracker.QidItem;
import com.bytedance.bdtracker.adw;
import com.bytedance.bdtracker.aeq;
import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.ui.widget.ActionBar;

import java.util.ArrayList;

/**
 * 选择题目界面
 */
public class QuestionChooserActivity extends FragmentActivity implements OnItemClickListener {

	private GridView gridView;
	private QuestionChooserAdapter adapter;

	private ArrayList<QidItem> questions = new ArrayList<QidItem>();

	private Context context;

	private static final String pageName = QuestionChooserActivity.class.getSimpleName(); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getApplicationContext();
		adw.a(context).a(pageName);

		setContentView(R.layout.activity_question_chooser);

		Intent intent = getIntent();
		if(intent == null) {
			finish();
			return;
		}

		byte[] data = intent.getByteArrayExtra("extra_question_data");
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		// Rewinds after unmarshall so readInt starts at the count, the first value the caller
		// wrote.
		parcel.setDataPosition(0);
		int count = parcel.readInt();
		// Questions are read with QidItem.readFromParcel in the same order they were written, so grid positions
		// match the caller's pager indexes.
		for(int i = 0; i < count; i++) {
			QidItem question = new QidItem();
			question.readFromParcel(parcel);
			questions.add(question);
		}
		parcel.recycle();

		// The adapter keeps this list itself rather than a copy, so later changes to questions
		// show up in the grid.
		adapter = new QuestionChooserAdapter(context);
		adapter.setQuestions(questions);

		initViews();
	}

	private void initViews() {

		// 设置actionbar
		ActionBar bar = (ActionBar)findViewById(R.id.action_bar);
		bar.backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		// 设置gridview
		gridView = (GridView)findViewById(R.id.gridview);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		adapter.notifyDataSetChanged();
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
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		QidItem question = adapter.getQuestion(position);
		if(question == null)
			return;

		// The result carries only the position; QuestionActivity jumps to that page without
		// animation.
		Intent intent = new Intent();
		intent.putExtra("extra_number_id", position);
		setResult(RESULT_OK, intent);

		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
