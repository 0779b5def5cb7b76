/*
 * Backs a list of Category rows the same way as the chapter list: a 1-based number on a rotating
 * index background, the trimmed name and a formatted count. It also exposes the whole list through
 * getItems so the owner can total counts. Items stay null until setItems, and the owner must call
 * notifyDataSetChanged afterwards.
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

public class PracticeListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Category> items = null;
    /**
     * Picked by position modulo five, so row 6 (position 5) wraps back to the first drawable.
     */
    private int[] indexDrawables = {R.drawable.examine_chapter_index_01,
            R.drawable.examine_chapter_index_02,
            R.drawable.examine_chapter_index_03,
            R.drawable.examine_chapter_index_04,
            R.drawable.examine_chapter_index_05,};

    public PracticeListAdapter(Context context) {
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
        // The row id is the category's cid, not the position.
        return items.get(index).cid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // Runs only for a fresh row; recycled views reuse the holder kept in their tag.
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
        // Position 12 shows "13" with background 12 % 5 = 2.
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
     * Returns the stored list itself, not a copy, and null before setItems.
     */
    public ArrayList<Category> getItems() {
        return items;
    }

    /**
     * Null when items are unset or position is at or past the size; negative positions are not
     * checked.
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
