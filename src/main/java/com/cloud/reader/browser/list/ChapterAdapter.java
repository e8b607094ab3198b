/*
 * List adapter for chapter names that highlights the one position given to setSelected. setItems
 * must be called before the list asks for its count or rows, since both read the list directly.
 * getView reuses a recycled row when one is given and replaces names containing "/sdcard/" with a
 * store label. It then applies either the current background with the pressed text color or the
 * normal background with the selector colors.
 */
package com.cloud.reader.browser.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.common.content.ControlBackgroundDrawables;
import com.toutiao.reader.R;

import java.util.ArrayList;

public class ChapterAdapter extends BaseAdapter {

    private Context context = null;
    private ArrayList<ChapterItem> items = null;
    /**
     * -1 matches no position, so no row is highlighted until setSelected is called.
     */
    private int selected = -1;

    public ChapterAdapter(Context context) {
        super();
        this.context = context;
    }
    
    public void setItems(ArrayList<ChapterItem> items){
    	this.items = items;
    }

    public int getCount() {
        return items.size();
    }
    
    public void setSelected(int n) {
        this.selected = n;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SdCardPath")
	public View getView(int position, View conView, ViewGroup parent) {
        View view = conView;

        if (null == view) {
            view = View.inflate(context, R.layout.item_chapter, null);
        }
        TextView nameView = (TextView)view.findViewById(R.id.name);
        String name = "";
		try {
			name = ((ChapterItem)getItem(position)).getName();
			// Keeps the text after the first 21 characters; a 30-character path shows the label
			// plus its last 9 characters. A shorter name makes substring throw, and the catch logs
			// it while the raw name, already assigned, is shown.
			if(name.contains("/sdcard/")){
				name = context.getString(R.string.common_label_bookStore) + name.substring(21);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
        
        nameView.setText(name);
        
        // Drawables are built per call from the parent's context, so every row gets its own
        // background instance.
        ControlBackgroundDrawables drawables = new ControlBackgroundDrawables(parent.getContext());
        if (position == selected) {
            view.setBackgroundDrawable(drawables.getCurrentDrawable());
            nameView.setTextColor(context.getResources().getColor(R.color.content_list_text_pressed));
            
        } else {
            view.setBackgroundDrawable(drawables.getNormalDrawable());
            nameView.setTextColor(context.getResources().getColorStateList(R.color.content_list_text_selector));
        }
        
        return view;
    }

}
