/*
 * Helpers that build QuestionActivity with Robolectric and reach into its pager, the page on
 * screen, the answer options, the last title-bar button and the index label. open only returns
 * once the pager adapter holds pages, so every other helper can be called straight after it. page
 * and option both go through the pager's current item. items clicks the index button and decodes
 * the list from the intent that click starts, which uses up that started intent.
 */
package com.lanbenia.jiakao.cmy;

import static com.lanbenia.jiakao.cmy.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.bdtracker.QidItem;
import com.bytedance.bdtracker.QuestionFragment;
import com.lanbenia.jiakao.cmy.ui.activity.QuestionActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/**
 * Opens QuestionActivity as the app does and reaches into its pages.
 */
public class QuestionScreens {
    public static QuestionActivity open(Intent intent) throws Exception {
        final QuestionActivity activity = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        // The question list loads off the main thread. waitFor idles the main looper until the
        // adapter reports at least one page, because before that page() would find no fragment.
        waitFor(() -> pager(activity).getAdapter().getCount() > 0);
        return activity;
    }

    public static Intent mode(int mode) {
        return new Intent().putExtra("extra_question_mode", mode).putExtra("extra_question_title", "t");
    }

    public static ViewPager pager(QuestionActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    public static QuestionFragment page(QuestionActivity activity) {
        ViewPager pager = pager(activity);
        // Asks the adapter for the fragment at the pager's current position, so the result follows
        // any setCurrentItem or answer that moved the pager.
        return (QuestionFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    public static TextView option(QuestionActivity activity, int index) {
        // Index 0 to 3 picks option A to D. Any other index throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.option_a, R.id.option_b, R.id.option_c, R.id.option_d};
        return page(activity).getView().findViewById(ids[index]);
    }

    /** The text button that the screen added last to its title bar. */
    public static TextView barButton(QuestionActivity activity) {
        ViewGroup bar = activity.findViewById(R.id.action_bar);
        // Takes the bar's last child, so this only finds the button while the screen adds it after
        // the bar's other views.
        return (TextView) bar.getChildAt(bar.getChildCount() - 1);
    }

    /** The list as the screen hands it to the index grid. */
    public static ArrayList<QidItem> items(QuestionActivity activity) {
        activity.findViewById(R.id.btn_index).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each call to items
        // needs its own click on the index button.
        byte[] data = shadowOf(activity).getNextStartedActivity().getByteArrayExtra("extra_question_data");
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        ArrayList<QidItem> items = new ArrayList<>();
        // The bytes hold a count followed by that many QidItem records, read in the same order. A
        // count of zero or less gives an empty list.
        for (int i = parcel.readInt(); i > 0; i--) {
            QidItem item = new QidItem();
            item.readFromParcel(parcel);
            items.add(item);
        }
        return items;
    }

    public static String label(QuestionActivity activity) {
        return ((TextView) activity.findViewById(R.id.btn_index_text)).getText().toString();
    }
}
