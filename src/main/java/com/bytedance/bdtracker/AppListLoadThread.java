/*
 * Loads the chapters or categories under a parent on a background thread and reports through
 * AppListLoadListener: first onStart, then one onResult with a status and the list. Names and ids
 * come from ExamineDbHelper, and each item's count comes from UserDataDb for tableName and that
 * cid. Status 0 means the cursor ended or the load was cancelled, and 5 means the query or a row
 * read threw.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Process;

import java.util.ArrayList;

/**
 * 读取科目列表，数量取自用户数据<br/>
 * 
 */
public class AppListLoadThread extends Thread {
	/**
	 * Works like CategoryLoadThread, but each count comes from UserDataDb for tableName instead of
	 * the category row.
	 */
	private static final String TAG = "AppListLoadThread";

	public static interface AppListLoadListener {
		void onStart();

		void onResult(int status, ArrayList<Category> itemList);

		/**
		 * 是否取消处理
		 * 
		 * @return 取消处理返回true
		 */
		boolean isCancelled();
	}

	private final Context context;
	private final AppListLoadListener listener;
	private final boolean isChapter;
	private final int parentId;
	private final String tableName;

	/**
	 * 读取科目列表，数量取自用户数据
	 */
	public AppListLoadThread(Context context, AppListLoadListener l, boolean isChapter, int parentId, String tableName) {
		this.context = context;
		this.listener = l;
		this.isChapter = isChapter;
		this.parentId = parentId;
		this.tableName = tableName;
	}

	@Override
	public void run() {
		super.run();

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		// With no listener, nothing is queried and no callback fires.
		if (null == listener) {
			return;
		}

		listener.onStart();
		ArrayList<Category> categoryList = new ArrayList<Category>();

		ExamineDbHelper db = new ExamineDbHelper(context);
		Cursor cursor = null;
		try {
			cursor = db.querySubItems(isChapter, parentId);
			final int cidColumn = cursor.getColumnIndex("cid");
			final int nameColumn = cursor.getColumnIndex("name");
			if (cursor.moveToFirst()) {
				// Cancellation is checked only after a row is added. A cancelled load still
				// returns at least the first row and reports status 0 with the partial list.
				do {
					Category category = new Category();
					category.cid = cursor.getInt(cidColumn);
					category.parentId = parentId;
					category.name = cursor.getString(nameColumn);
					category.count = UserDataDb.countEntries(context, tableName, category.cid);
					categoryList.add(category);
				} while (cursor.moveToNext() && !listener.isCancelled());
			}
		} catch (Exception e) {
			// Rows read before the failure are still passed along, and the cursor and database are
			// closed only after this callback returns.
			listener.onResult(5, categoryList);
			return;
		} finally {
			try {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			} catch (Exception e2) {
			}
		}
		listener.onResult(0, categoryList);
	}
}
