/*
 * Supplies grid cells for QuestionChooserActivity, one per question, each labelled with its
 * 1-based position and coloured by answer state. The adapter holds the list given to setQuestions
 * and reads it on every call. getCount reports zero until that list is set, while getItem,
 * getItemId and getQuestion read it directly. Cells are reused through a ViewHolder stored in each
 * view's tag.
 */
package com.lanbenia.jiakao.cmy.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.bdtracker.QidItem;
import com.lanbenia.jiakao.cmy.R;

import java.util.ArrayList;

public class QuestionChooserAdapter extends BaseAdapter implements OnClickListener {
	
	private ArrayList<QidItem> questions = null;
	private Context context;

	public QuestionChooserAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return questions != null ? questions.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the question's qid, not its position.
		return questions.get(position).qid;
	}
	
	/**
	 * Stored as the reused view's tag, so findViewById runs once per inflated cell instead of on
	 * every bind.
	 */
	class ViewHolder {
		TextView numberView;
		QidItem question;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grad_item_number, null);
			holder = new ViewHolder();
			holder.numberView = (TextView)convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		QidItem question = questions.get(position);
		// The holder is reassigned on each bind because a reused cell may have shown a different
		// question.
		holder.question = question;
		// The label is 1-based: position 0 shows "1".
		holder.numberView.setText(String.valueOf(position+1));
		// Colour follows the scoring rule in finishExam. choice == -1 is unanswered, choice equal to answer
		// is green, and any other answer is orange.
		if(question.choice == -1) {
			holder.numberView.setBackgroundColor(context.getResources().getColor(R.color.examine_question_chooser_index_bg));
		}
		else {
			if(question.choice == question.answer) {
				holder.numberView.setBackgroundColor(context.getResources().getColor(R.color.green));
			}
			else {
				holder.numberView.setBackgroundColor(context.getResources().getColor(R.color.orange));
			}
		}

		return convertView;
	}

	public void setQuestions(ArrayList<QidItem> questions) {
		this.questions = questions;
	}

	public QidItem getQuestion(int position) {
		return questions.get(position);
	}

	public void onClick(View v) {
		if(v == null)
			return;
	}
}
