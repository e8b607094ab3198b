/*
 * List adapter for NamedItem rows that reuses the chapter row layout and highlights the one
 * position given to setSelected. The list starts empty, so the adapter reports zero rows until
 * setItems supplies one. setItems stores the given list reference itself, so later changes to that
 * list show up on the next redraw. getView reuses a recycled row when given, or inflates a new
 * one. It then sets the name and picks the pressed color with the current background for the
 * selected row. Every other row gets the normal background with the selector colors.
 */
package com.cloud.reader.browser.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cloud.reader.common.content.ControlBackgroundDrawables;
import com.toutiao.reader.R;

import java.util.ArrayList;
import java.util.List;

public class NamedItemAdapter extends BaseAdapter {

    private Context context = null;
    private List<NamedItem> items = new ArrayList<NamedItem>();

    public NamedItemAdapter(Context context) {
        super();
        this.context = context;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * -1 never equals a row position, so nothing is highlighted until setSelected is called.
     */
    int selected = -1;

    public void setSelected(int n) {
        this.selected = n;
    }

    public void setItems(List<NamedItem> items) {
        this.items = items;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View conView, ViewGroup parent) {
    	// The item is read before any view work, so the position must lie within the current list.
    	NamedItem item = ((NamedItem) getItem(position));
    	
        View view = conView;
        if (null == view) {
            view = View.inflate(context, R.layout.item_chapter, null);
        }
       
        TextView nameView = (TextView)view.findViewById(R.id.name);
        nameView.setText(item.getName());
        // Built per call from the parent's context, as in ChapterAdapter, so each row gets fresh
        // background drawables.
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
