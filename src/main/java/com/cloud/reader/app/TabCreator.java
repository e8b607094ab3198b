package com.cloud.reader.app;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.reader.navi.PersonalDataHolder;
import com.toutiao.reader.R;
import com.talvevik.android.support.tab.TabBar;

/**
 * Views of the four main tabs, by tab index: shelf, store, book chat and the "last read" button.
 * The book chat tab shows a red dot while there are unread messages.
 */
class TabCreator extends TabBar.TabViewAdapter {

    private static final int CHAT_TAB = 2;

    private static final int[] ICONS = {R.drawable.main_tab_shelf, R.drawable.main_tab_shop,
            R.drawable.main_tab_chat, R.drawable.main_tab_last};

    private static final int[] TITLES = {R.string.main_tab_shelf, R.string.main_tab_shop,
            R.string.main_tab_chat, R.string.main_tab_last};

    @Override
    public View configureTabView(Context context, TabBar.Tab tab, View view) {
        if (view == null) {
            view = View.inflate(context, R.layout.tab_item_main, null);
        }
        int index = tab.getIndex();
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(ICONS[index]);
        ((TextView) view.findViewById(R.id.text)).setText(TITLES[index]);
        updateHint(tab, view);
        // The tabs share the bar equally.
        view.setLayoutParams(new LinearLayoutCompat.LayoutParams(0, LinearLayoutCompat.LayoutParams.MATCH_PARENT, 1));
        return view;
    }

    /**
     * Called when the user data changes: the chat tab's red dot follows the unread messages.
     */
    @Override
    public void onTabReselectedView(Context context, TabBar.Tab tab, View view) {
        super.onTabReselectedView(context, tab, view);
        updateHint(tab, view);
    }

    private void updateHint(TabBar.Tab tab, View view) {
        boolean hint = tab.getIndex() == CHAT_TAB && PersonalDataHolder.getInstance().hasNewMessage();
        view.findViewById(R.id.hint_red).setVisibility(hint ? View.VISIBLE : View.GONE);
    }
}
