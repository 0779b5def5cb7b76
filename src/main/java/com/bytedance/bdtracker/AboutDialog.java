/*
 * Shows an about dialog built on BaseDialog: the constructor fills the shared title bar and
 * buttons, setupViews puts the about layout into the content area and shows the installed version
 * name, and onKey closes the dialog when the back key is released.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanbenia.jiakao.cmy.R;

/**
 * 关于对话框
 * 
 */
public class AboutDialog extends BaseDialog implements DialogInterface.OnKeyListener {

	public AboutDialog(Context context) {
		super(context);
		// Runs after super, so BaseDialog has already set its layout and found titleText,
		// titleIcon and the buttons used below.
		setupViews();

		titleText.setText(R.string.app_name);
		titleIcon.setImageResource(R.drawable.ic_launcher);
		titleIcon.setVisibility(View.VISIBLE);

		getRightButton().setText(R.string.common_close);
		getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		getLeftButton().setVisibility(View.GONE);
	}

	private void setupViews() {
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		View content = addContentView(R.layout.dialog_about);

		final TextView ver = (TextView) content.findViewById(R.id.version);
		try {
			ver.setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			// If the package lookup fails, the version field shows the about_title string instead.
			ver.setText(R.string.about_title);
		}

		setOnKeyListener(this);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return true;
		}

		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			dismiss();
			result = true;
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * 显示关于对话框
	 */
	public static void show(Activity activity) {
		AboutDialog dialog = new AboutDialog(activity);
		dialog.show();
	}
}
