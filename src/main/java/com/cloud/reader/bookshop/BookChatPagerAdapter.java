/*
 * Turns each BookShopTab into the fragment for its ViewPager page. Personal-letter tabs get a
 * BookChatMsgFragment. Every other tab gets a BookChatTabFragment wired with the login checker,
 * href parser, URL creator and form listener stored by the setters, plus arguments carrying the
 * tab URL and index. The setters must run before the pager first asks for a page, since getItem
 * reads those fields only when it builds a fragment.
 */
package com.cloud.reader.bookshop;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.cloud.reader.app.AppAccount;
import com.cloud.reader.download.UrlParams;
import com.cloud.reader.zone.ndaction.BaseNdAction;
import com.toutiao.reader.R;
import com.obnoren.app.EventBusFragment;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;

import java.util.List;

public class BookChatPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Used only to look up the empty-state text.
     */
    private Context mContext;
    private ActionHandler mUserLoginChecker;
    private ActionParser mHrefParser;
    private Transformer mUrlCreator;
    private FormActionListener mFormClickListener;
    private List<BookShopTab> mChatTabs;

    public BookChatPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        mContext = context;
    }

    public void setTabs(List<BookShopTab> chatTabs) {
        mChatTabs = chatTabs;
    }

    public void setUserLoginChecker(ActionHandler userLoginChecker) {
        mUserLoginChecker = userLoginChecker;
    }

    public void setHrefParser(ActionParser hrefParser) {
        mHrefParser = hrefParser;
    }

    public void setUrlCreator(Transformer urlCreator) {
        mUrlCreator = urlCreator;
    }

    public void setFormClickListener(FormActionListener formClickListener) {
        mFormClickListener = formClickListener;
    }

    @Override
    public int getCount() {
        // With no tabs set there are no pages, so getItem is never called on a null list.
        return mChatTabs != null ? mChatTabs.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {

        BookShopTab chatTab = mChatTabs.get(position);

        EventBusFragment fragment = null;
        if(chatTab.isPersonalLetter()) {

            fragment = new BookChatMsgFragment();

        } else {

            BookChatTabFragment chatTabFragment = new BookChatTabFragment();

            chatTabFragment.setUserLoginChecker(mUserLoginChecker);
            chatTabFragment.setHrefParser(mHrefParser);
            chatTabFragment.setUrlCreator(mUrlCreator);
            // The current account is the default cache key source; the 9061 branch below replaces
            // it.
            chatTabFragment.setCacheKeyCreator(AppAccount.getCurrent());
            // Form点击事件监听
            chatTabFragment.setFormClickListener(mFormClickListener);

            Bundle args = new Bundle();
            args.putString("shop_url", chatTab.getUrl());
            // Each tab fragment is told to use cached content first and is given its own page
            // index.
            args.putBoolean("cache_first", true);
            args.putInt("tab_index", position);

            // The tab URL is parsed as an action request and its query is read; the special cases
            // are checked only when both act and formtype are present.
            BaseNdAction.ActionRequest request = BaseNdAction.ActionRequest.parse(chatTab.getUrl());
            if (request != null) {
                ContentValues params = UrlParams.parseQuery(request.getUrl());
                if (params != null && params.size() > 0
                        && params.containsKey("act") && params.containsKey("formtype")) {
                    // act 4001 with formtype 9060 sets up an empty state: follow text containing
                    // the tab title, an icon, and a CHANGED_OUTER_TAB action that switches the
                    // outer tab to index 2.
                    if (TextUtils.equals(params.getAsString("act"), "4001") && TextUtils.equals(params.getAsString("formtype"), "9060")) {
                        args.putString("empty_text", mContext.getResources().getString(R.string.empty_text_follow, chatTab.getTitle()));
                        args.putInt("empty_icon", R.drawable.empty_ic_follow);
                        args.putInt("empty_opt", FormEvents.FormAction.CHANGED_OUTER_TAB.key);
                        args.putInt("empty_changed_tab", 2);
                    } else if (TextUtils.equals(params.getAsString("act"), "4001") && TextUtils.equals(params.getAsString("formtype"), "9061")) {
                        // act 4001 with formtype 9061 keys the cache with new AppAccount(true)
                        // instead.
                        chatTabFragment.setCacheKeyCreator(new AppAccount(true));
                    }
                }
            }

            chatTabFragment.setArguments(args);

            fragment = chatTabFragment;
        }

        return fragment;
    }
}
