/*
 * A non-cancelable message dialog built on BaseDialog: both constructors inflate the confirm
 * layout, then set the message from a string or a resource id. It closes through the right button
 * or on release of the back key, and ignores outside touches.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanbenia.jiakao.cmy.R;

public class ConfirmDialog extends BaseDialog implements DialogInterface.OnKeyListener,
		View.OnClickListener {

	private TextView messageView, hintView;
    /**
     * Public so callers can read the box after the dialog closes; nothing shown here reads it.
     */
    public CheckBox noRemindCheckBox;

	public ConfirmDialog(Context context, CharSequence message) {
		super(context);
		initViews();
		messageView.setText(message);
	}
	
	public ConfirmDialog(Context context, int messageId) {
		super(context);
		initViews();
		messageView.setText(messageId);
	}
	
	private void initViews() {
		// Cancellation is off, so closing depends on the dismiss calls in onClick and onKey.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		View contentView = addContentView(R.layout.dialog_confirm);
		messageView = (TextView) contentView.findViewById(R.id.message);
		hintView = (TextView) contentView.findViewById(R.id.hint);
        noRemindCheckBox = (CheckBox) contentView.findViewById(R.id.no_remind);
		setOnKeyListener(this);
		// Only rightButton from BaseDialog gets this listener, and onClick dismisses only for the
		// btn_right id.
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_right:
			dismiss();
			break;
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// consume every key event except the release of the back key, which closes the dialog
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}
		return false;
	}
}
