/*
 * Backs a list of Category rows, each showing a 1-based position number on one of five rotating
 * index backgrounds, the trimmed name, and a formatted count string. Items arrive through setItems
 * and stay null until then, so getCount reports zero. The owner must call notifyDataSetChanged
 * after setting them. getChapter is the bounds-checked lookup for click handlers, while getItem
 * and getItemId index the list directly.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbenia.jiakao.cmy.R;

import java.util.ArrayList;

public class ChapterAdapter extends BaseAdapter {

    private ArrayList<Category> items = null;
    private Context context;
    /**
     * Picked by position modulo the array length, so adding or removing an entry changes the cycle
     * with no other edits.
     */
    private int[] indexDrawables = {R.drawable.examine_chapter_index_01,
            R.drawable.examine_chapter_index_02,
            R.drawable.examine_chapter_index_03,
            R.drawable.examine_chapter_index_04,
            R.drawable.examine_chapter_index_05,};

    public ChapterAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row id is the category's cid, so ids follow the data rather than the row position.
        return items.get(index).cid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // Runs only when there is no recycled row; a recycled convertView skips inflation and
            // reuses the holder stored in its tag.
            view = LayoutInflater.from(context).inflate(
                    R.layout.list_item_category, null);
            holder = new ViewHolder();
            holder.indexView = (TextView) view.findViewById(R.id.entry_index);
            holder.titleView = (TextView) view.findViewById(R.id.entry_name);
            holder.countView = (TextView) view.findViewById(R.id.entry_count);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Category chapter = items.get(position);
        holder.chapter = chapter;

        holder.titleView.setText(chapter.name.trim());
        // index
        holder.indexView.setText(String.valueOf(position + 1));
        // Position 7 shows "8" and takes background 7 % 5 = 2, the third drawable.
        holder.indexView.setBackgroundResource(indexDrawables[position
                % indexDrawables.length]);

        holder.countView.setText(
                context.getString(R.string.examine_practice_chapter_count,
                        chapter.count));

        return view;
    }

    public void setItems(ArrayList<Category> items) {
        this.items = items;
    }

    /**
     * Returns null instead of throwing when no items are set or when position is at or past the
     * end. A negative position is not checked and still reaches items.get.
     */
    public Category getChapter(int position) {
        if (items == null) {
            return null;
        }
        if (position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    class ViewHolder {
        Category chapter;
        TextView indexView;
        TextView titleView;
        TextView countView;
    }

}
