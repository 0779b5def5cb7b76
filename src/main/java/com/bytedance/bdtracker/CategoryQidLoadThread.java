/*
 * Collects the question ids for one category on a background thread and reports them through
 * CategoryQidLoadListener: onStart, then a single onResult. Status 0 is sent when the cursor runs
 * out or isCancelled turns true after a row. Status 5 is sent when the query or a read throws,
 * together with the ids gathered so far.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Process;

import java.util.ArrayList;

/**
 * 读取指定科目下的题目列表<br/>
 * 
 */
public class CategoryQidLoadThread extends Thread {
	private static final String TAG = "CategoryQidLoadThread";

	public static interface CategoryQidLoadListener {
		void onStart();

		void onResult(int status, ArrayList<QidItem> qidList);

		/**
		 * 是否取消处理
		 * 
		 * @return 取消处理返回true
		 */
		boolean isCancelled();
	}

	private final Context context;
	private final CategoryQidLoadListener listener;
	private final boolean fromQuestionTable;
	private final int cid;

	/**
	 * 读取指定科目下的题目列表
	 */
	public CategoryQidLoadThread(Context context, CategoryQidLoadListener l, boolean fromQuestionTable, int cid) {
		this.context = context;
		this.listener = l;
		this.fromQuestionTable = fromQuestionTable;
		this.cid = cid;
	}

	@Override
	public void run() {
		super.run();

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		// Without a listener the thread ends at once and no query runs.
		if (null == listener) {
			return;
		}

		listener.onStart();
		ArrayList<QidItem> itemList = new ArrayList<QidItem>();

		ExamineDbHelper db = new ExamineDbHelper(context);
		Cursor cursor = null;
		try {
			// Questions are selected by cid, from the question table or the category relationships.
			cursor = db.queryQuestions(fromQuestionTable, cid);
			final int qidColumn = cursor.getColumnIndex("qid");
			// An empty cursor skips the loop and gives status 0 with an empty list.
			if (cursor.moveToFirst()) {
				do {
					QidItem item = new QidItem();
					item.qid = cursor.getInt(qidColumn);
					itemList.add(item);
				} while (cursor.moveToNext() && !listener.isCancelled());
			}
		} catch (Exception e) {
			listener.onResult(5, itemList);
			return;
		} finally {
			// Errors while closing are ignored and do not change the status sent afterwards.
			try {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			} catch (Exception e2) {
			}
		}
		listener.onResult(0, itemList);
	}
}
