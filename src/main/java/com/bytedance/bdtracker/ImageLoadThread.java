/*
 * Fetches images one URL at a time for a listener, and nextUrl supplies each URL until it returns
 * null. Each image is looked up in the bundled assets, then in a file cache on external storage,
 * and only then downloaded. A download goes to a .tmp file beside the cache file, resumes with a
 * Range header when that file already has bytes, and is renamed into place once complete.
 * onFinished gets 0 when nextUrl runs out, and 2 when the cancelled flag is set.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoadThread extends Thread {

	public static interface ImageLoadListener {

		String nextUrl(ImageLoadThread t);

		/**
		 * 加载结束
		 * 
		 * @param status 结果码。0表示全部处理完毕，2表示已取消。
		 */
		void onFinished(ImageLoadThread t, int status);

		void onImageLoaded(String url, Drawable drawable);

		/**
		 * 是否取消处理
		 * 
		 * @return 取消处理返回true
		 */
		boolean isCancelled();
	}

	private final Context context;
	private final ImageLoadListener listener;
	/**
	 * Checked before each URL; when true the loop stops and onFinished reports 2.
	 */
	boolean cancelled = false;
	private String currentUrl;

	public ImageLoadThread(Context context, ImageLoadListener l) {
		this.context = context;
		this.listener = l;
	}

	@Override
	public void run() {
		super.run();

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (null == listener) {
			return;
		}

		do {
			currentUrl = listener.nextUrl(this);
			if (null == currentUrl) {
				break;
			}
			if (cancelled) {
				listener.onFinished(this, 2);
				return;
			}

			try {
				// The asset path and the cache path both use AppUtils.hashName of the URL as the
				// file name.
				InputStream is = context.getAssets().open("cache/images/" + AppUtils.hashName(currentUrl));
				if (null != is) {
					Drawable drawable = Drawable.createFromStream(is, null);
					is.close();
					if (null != drawable) {
						listener.onImageLoaded(currentUrl, drawable);
						// continue jumps to the loop test, which passes because currentUrl is
						// non-null, so the next URL is requested.
						continue;
					}
				}
			} catch (Exception e) {
			}

			String fileName = Environment.getExternalStorageDirectory().getPath() + "/appvendor/examine/cache/images/"
					+ AppUtils.hashName(currentUrl);
			File file = new File(fileName);
			if (file.exists()) {
				Drawable drawable = Drawable.createFromPath(fileName);
				if (null != drawable) {
					listener.onImageLoaded(currentUrl, drawable);
					continue;
				}
			}

			File parentFile = file.getParentFile();
			if (!parentFile.exists()) {
				// If the cache directory cannot be created, this URL is skipped without a
				// callback.
				if (!parentFile.mkdirs()) {
					continue;
				}
			}

			// 下载图片
			URL url;
			try {
				url = new URL(currentUrl);
			} catch (MalformedURLException e) {
				continue;
			}
			HttpURLConnection connection;
			try {
				connection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				continue; 
			}
			int status = 0;
			String tempName = fileName + ".tmp";
			File tempFile = new File(tempName);
			long current = 0;
			if (tempFile.exists()) {
				current = tempFile.length();
			}

			// Example: a 3000-byte temp file sends bytes=3000-, so only the rest of the image is
			// asked for.
			if (current > 0) {
				connection.setRequestProperty("User-Agent", "NetFox");
				connection.setRequestProperty("RANGE", "bytes=" + current + "-");
			}
			connection.setRequestProperty("Keep-Alive", "300");
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);

			try {
				connection.connect();
			} catch (IOException e) {
				continue;
			}
			InputStream inputStream = null;
			RandomAccessFile randomAccessFile = null;
			try {
				inputStream = connection.getInputStream();
				// A server that ignores the range sends the whole image, which replaces the kept part.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					current = 0;
				}
				randomAccessFile = new RandomAccessFile(tempFile, "rw");
				// setLength trims the temp file to the resume point. When current was reset to 0,
				// this empties the file before the full body is written.
				randomAccessFile.setLength(current);
				randomAccessFile.seek(current);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) > 0) {
					randomAccessFile.write(buffer, 0, length);
					// On cancel the read stops with status 2. The partial temp file stays for a
					// later resume, and the loop moves on to the next URL.
					if (listener.isCancelled()) {
						status = 2;
						break;
					}
				}
			} catch (Exception e1) {
				// Status 8 also leaves the temp file in place and gives no callback for this URL.
				status = 8;
			} finally {
				if (null != inputStream) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				if (null != randomAccessFile) {
					try {
						randomAccessFile.close();
					} catch (IOException e) {
					}
				}
				if (null != connection) {
					connection.disconnect();
				}
			}
			if (status == 0) {
				AppUtils.prepare(tempName);
				new File(tempName).renameTo(file);
				Drawable drawable = Drawable.createFromPath(fileName);
				if (null != drawable) {
					listener.onImageLoaded(currentUrl, drawable);
				}
			}
		} while (null != currentUrl);

		listener.onFinished(this, 0);
	}
}
