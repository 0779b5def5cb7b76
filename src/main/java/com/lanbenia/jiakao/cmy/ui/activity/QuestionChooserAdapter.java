package com.lanbenia.jiakao.cmy.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.bdtracker.acg;
import com.lanbenia.jiakao.cmy.R;

import java.util.ArrayList;

/**
 * Grid of question numbers. setQuestions keeps a reference to the caller's list rather than a
 * copy.
 */
public class QuestionChooserAdapter extends BaseAdapter implements OnClickListener {
	
	private ArrayList<acg> questions = null;
	private Context context;

	public QuestionChooserAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Before setQuestions is called, the grid is empty.
		return questions != null ? questions.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the question's a field, not its position.
		return questions.get(position).a;
	}
	
	class ViewHolder {
		TextView numberView;
		acg question;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled views keep their ViewHolder in the tag, so each cell is only inflated once.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grad_item_number, null);
			holder = new ViewHolder();
			holder.numberView = (TextView)convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		acg question = questions.get(position);
		holder.question = question;
		// Labels are 1-based: position 0 shows "1".
		holder.numberView.setText(String.valueOf(position+1));
		// Colour follows the scoring rule in finishExam. c == -1 is unanswered, c equal to b is
		// green, and any other answer is orange.
		if(question.c == -1) {
			holder.numberView.setBackgroundColor(context.getResources().getColor(R.color.examine_question_chooser_index_bg));
		}
		else {
			if(question.c == question.b) {
				holder.numberView.setBackgroundColor(context.getResources().getColor(R.color.green));
			}
			else {
				holder.numberView.setBackgroundColor(context.getResources().getColor(R.color.orange));
			}
		}

		return convertView;
	}

	public void setQuestions(ArrayList<acg> questions) {
		this.questions = questions;
	}

	public acg getQuestion(int position) {
		return questions.get(position);
	}

	public void onClick(View v) {
		if(v == null)
			return;
	}
}
