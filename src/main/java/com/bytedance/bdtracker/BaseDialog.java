/*
 * Supplies a common dialog frame: a title bar with icon and text, a content container that
 * subclasses fill through addContentView, and left and right buttons, all taken from dialog_base.
 * Touch and the cancel path cannot close it, so it closes through the buttons or the back-key
 * handler. show and dismiss swallow any exception from the platform.
 */
package com.bytedance.bdtracker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbenia.jiakao.cmy.R;

public class BaseDialog extends Dialog implements DialogInterface.OnKeyListener {

	private static final String TAG = "BaseDialog";
	public final Context context;

	public View titleView;
	public ImageView titleIcon;
	public TextView titleText;
	public LinearLayout contentContainer;
	public LinearLayout buttonContainer;
	public Button leftButton;
	public Button rightButton;

	public BaseDialog(final Context context) {
		super(context, R.style.BaseDialog);
		this.context = context;
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.dialog_base);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnKeyListener(this);

		titleView = findViewById(android.support.v4.R.id.title);
		titleIcon = (ImageView) findViewById(R.id.title_icon);
		titleText = (TextView) findViewById(R.id.title_text);
		contentContainer = (LinearLayout) findViewById(R.id.content);
		buttonContainer = (LinearLayout) findViewById(R.id.btn_container);
		leftButton = (Button) findViewById(R.id.btn_left);
		rightButton = (Button) findViewById(R.id.btn_right);

		// The left button closes the dialog unless a subclass replaces this listener.
		getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
	}

	@Override
	public void setTitle(int resId) {
		titleText.setText(resId);
	}

	public Button getRightButton() {
		return rightButton;
	}

	public Button getLeftButton() {
		return leftButton;
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Any event that is not a key release is consumed, so the back key dismisses once, on
		// release, and key-down never reaches the default handling.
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
	 * 添加内容视图
	 */
	public View addContentView(View view) {
		contentContainer.addView(view);
		return view;
	}

	public View addContentView(int layoutId) {
		// Inflating with a null parent means the root view's own layout_ attributes are not
		// applied when it is added to the container.
		return addContentView(getLayoutInflater().inflate(layoutId, null));
	}
}
