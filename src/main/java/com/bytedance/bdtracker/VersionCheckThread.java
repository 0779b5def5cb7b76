/*
 * Asks the server whether a newer build exists, sending the channel and the installed versionCode,
 * and reports through VersionCheckListener. Each run with a listener ends with one onResult
 * carrying the status, a mode and a VersionInfo. The VersionInfo is filled only when the
 * response's mode is 1.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.lanbenia.jiakao.cmy.AppConfig;
import com.lanbenia.jiakao.cmy.ServerConfig;

/**
 * 检查新版本<br/>
 * 
 */
public class VersionCheckThread extends Thread {
	private static final String TAG = "VersionCheckThread";

	public interface VersionCheckListener {
		void onStart();

		void onResult(StatusCodeResponse status, int mode, VersionInfo newApp);
	}

	private final Context context;
	private final VersionCheckListener listener;

	/**
	 * 检查新版本
	 */
	public VersionCheckThread(Context context, VersionCheckListener l) {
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

		listener.onStart();

		StatusCodeResponse status = new StatusCodeResponse();
		// -1 stays when the response cannot be parsed before parseFrom sets a code.
		status.statusCode = -1;

		VersionInfo newApp = new VersionInfo();
		//检测版本更新
		int versionCode = 0;
		try {
			// If the package lookup fails, 0 is sent as version_code.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		int mode = 0;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("channel", AppConfig.CHANNEL));
		params.add(new BasicNameValuePair("version_code", String.valueOf(versionCode)));
		String url = String.format("%s/oss/api/check_android_version/", ServerConfig.baseUrl);
		String response = HttpUtils.request(context, url, params);
		if (TextUtils.isEmpty(response)) {
			// 102 marks an empty or missing response; mode stays 0 and newApp stays empty.
			status.statusCode = 102;
			listener.onResult(status, mode, newApp);
			return;
		}

		// Parse errors are swallowed, so fields set before the failure are kept. If mode is
		// missing, the status is already parsed but mode stays 0.
		try {
			JSONObject json = new JSONObject(response);
			status.parseFrom(json);
			mode = json.getInt("mode");
			if (mode == 1) {
				newApp.parseFrom(json.getJSONObject("app_info"));
			}
		} catch (Exception e) {
		}

		listener.onResult(status, mode, newApp);
	}
}
