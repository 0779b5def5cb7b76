/*
 * Reads the question ids stored in the user database under tableName for one category on a
 * background thread, and reports them through QidLoadListener: onStart, then one onResult. Status
 * 0 follows a finished or cancelled cursor, and 5 follows a thrown query or read. Both carry the
 * ids collected so far.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Process;

import java.util.ArrayList;

/**
 * 读取所有用户收藏<br/>
 * 
 */
public class QidLoadThread extends Thread {
	private static final String TAG = "QidLoadThread";

	public static interface QidLoadListener {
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
	private final QidLoadListener listener;
	private final boolean includeHidden;
	private final int cid;
	private final String tableName;

	/**
	 * 读取所有用户收藏
	 */
	public QidLoadThread(Context context, QidLoadListener l, boolean includeHidden, int cid, String tableName) {
		this.context = context;
		this.listener = l;
		this.includeHidden = includeHidden;
		this.cid = cid;
		this.tableName = tableName;
	}

	@Override
	public void run() {
		super.run();

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (null == listener) {
			return;
		}

		listener.onStart();
		ArrayList<QidItem> itemList = new ArrayList<QidItem>();

		UserDataDb db = new UserDataDb(context);
		Cursor cursor = null;
		try {
			// Entries are selected by tableName and cid from the user database.
			cursor = db.queryEntries(tableName, cid);
			final int qidColumn = cursor.getColumnIndex("qid");
			// Cancellation is checked only after each added row, so the first row is read whenever
			// the cursor has one.
			if (cursor.moveToFirst()) {
				do {
					QidItem item = new QidItem();
					item.qid = cursor.getInt(qidColumn);
					itemList.add(item);
				} while (cursor.moveToNext() && !listener.isCancelled());
			}
		} catch (Exception e) {
			// The cursor and database are closed in the finally block after this callback returns.
			listener.onResult(5, itemList);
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
		listener.onResult(0, itemList);
	}
}
