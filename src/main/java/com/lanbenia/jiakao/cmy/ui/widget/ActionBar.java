/*
 * Builds a horizontal title bar in code. The constructor adds a back text and a weighted title,
 * and later calls append text buttons. Because addView appends, those buttons land to the right of
 * the title.
 */
package com.lanbenia.jiakao.cmy.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.bdtracker.AppUtils;
import com.lanbenia.jiakao.cmy.R;

/**
 * Title bar of the app's pages: a back button, the title, and text buttons added on the right.
 */
public class ActionBar extends LinearLayout {
    public final TextView backButton;
    public final TextView titleView;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.action_bar_bg);
        // Weight 0 makes the back text only as wide as its content. Weight 1 then gives the title
        // all the remaining width.
        backButton = addText(getContext().getString(R.string.common_back), 0);
        titleView = addText(null, 1);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    private TextView addText(String text, float weight) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(getResources().getColor(R.color.white));
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Horizontal padding only, so every text keeps the full bar height.
        int padding = AppUtils.dpToPx(getContext(), 12.0F);
        view.setPadding(padding, 0, padding, 0);
        // A weighted view gets width 0 so that LinearLayout gives it the leftover space instead of
        // first measuring its text. Every view fills the bar's height.
        addView(view, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, weight));
        return view;
    }

    public TextView addTextButton(String text, View.OnClickListener listener) {
        TextView button = addText(text, 0);
        button.setOnClickListener(listener);
        return button;
    }

    public TextView addTextButtonRes(int textId, View.OnClickListener listener) {
        return addTextButton(getContext().getString(textId), listener);
    }
}
