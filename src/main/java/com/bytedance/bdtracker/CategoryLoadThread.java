package com.bytedance.bdtracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Process;

import java.util.ArrayList;

/**
 * 读取科目<br/>
 * 
 */
public class CategoryLoadThread extends Thread {
	private static final String TAG = "CategoryLoadThread";

	public static interface CategoryLoadListener {

		/**
		 * 加载开始
		 */
		void onStart();

		/**
		 * 加载结束
		 * 
		 * @param status 结果码。0表示成功，其它值表示失败。
		 */
		void onResult(int status, ArrayList<Category> categoryList);

		/**
		 * 是否取消处理
		 * 
		 * @return 取消处理返回true
		 */
		boolean isCancelled();
	}

	private final Context context;
	private final CategoryLoadListener listener;
	private final boolean isChapter;
	private final int parentId;

	/**
	 * 读取科目
	 */
	public CategoryLoadThread(Context context, CategoryLoadListener l, boolean isChapter, int parentId) {
		this.context = context;
		this.listener = l;
		this.isChapter = isChapter;
		this.parentId = parentId;
	}

	/**
	 * Loads the chapters or categories under parentId. onResult gets 0 when the cursor is
	 * exhausted or cancelled, and 5 when the query or a row read throws.
	 */
	@Override
	public void run() {
		super.run();

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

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
			final int countColumn = cursor.getColumnIndex("count");
			if (cursor.moveToFirst()) {
				// An empty cursor gives status 0 and an empty list. Cancellation is checked only
				// after a row is added, and a cancelled load still reports 0 with the rows read so
				// far.
				do {
					Category category = new Category();
					category.cid = cursor.getInt(cidColumn);
					// parentId comes from the request, not from the row.
					category.parentId = parentId;
					category.name = cursor.getString(nameColumn);
					category.count = cursor.getInt(countColumn);
					categoryList.add(category);
				} while (cursor.moveToNext() && !listener.isCancelled());
			}
		} catch (Exception e) {
			// This callback runs before the finally block, so the cursor and database are still
			// open during it.
			listener.onResult(5, categoryList);
			return;
		} finally {
			// Close failures are ignored so they cannot replace the result reported below.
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
