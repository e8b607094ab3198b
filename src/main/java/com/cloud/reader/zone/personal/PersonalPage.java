/*
 * Base class for the pages of the personal area. It holds the hosting activity and a network
 * client, and gives do-nothing defaults for lifecycle, key and menu hooks that subclasses
 * override, plus ListView footer helpers. The static create method maps an entry's code to a page
 * class and instantiates it by reflection. It assigns the activity and only then calls init, so
 * init can use activity. getEntry picks the entry whose position in the loaded list matches a
 * Section's ordinal.
 */
package com.cloud.reader.zone.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.util.AppUtils;
import com.obnoren.protocol.binary.NdPersonalData;

import java.util.ArrayList;

public class PersonalPage {

    /**
     * getEntry uses the ordinal as a list index, so the constants must stay in the same order as
     * the items in the personal metadata resource; inserting or moving one shifts every later
     * lookup.
     */
    public static enum Section {
        // 个人信息
        @Deprecated
        accound,
        // 信息互动
        @Deprecated
        message,
        // 消费记录
        payment,
        // 书架
        favorite,
        // 抵金券
        ticket,
        // 催更信息
        @Deprecated
        hasten,
        // 书籍榜单
        book_top,
        other
    }

    protected BaseActivity activity;
    protected NdDataHandler netClient;
    /**
     * Static, so one value is shared by all pages; adjustPosition subtracts it from every list
     * position.
     */
    protected static int headerCount = 0;

    /**
     * A subclass that calls super.init gets a fresh NdDataHandler, which onDestroy later destroys.
     */
    protected void init(Bundle args) {
        netClient = new NdDataHandler();
    }

    public void onStart() {
    }

    public void onRestoreState(Bundle state) {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The field is nulled after destroy, so a second onDestroy call does nothing.
     */
    public void onDestroy() {
        if (netClient != null) {
            netClient.destroy();
            netClient = null;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /* 获得当前页面的内容视图 */
    public View getContentView() {
        return null;
    }

    /* 对位置修正 */
    protected int adjustPosition(int position, ListView lv, View footerView) {
        // Converts a ListView position to a data index by subtracting the shared header count, and
        // one more when the footer is attached. Example: headerCount 1 with the footer present
        // turns position 5 into 5 - 1 - 1 = 3.
        return position - headerCount - (hasFooter(lv, footerView) ? 1 : 0);
    }

    protected void addFooter(ListView lv, View footerView) {
        // Checking first keeps the same footer from being added twice; the footer is added as not
        // selectable.
        if (!hasFooter(lv, footerView)) {
            lv.addFooterView(footerView, null, false);
        }
    }

    protected void removeFooter(ListView lv, View footerView) {
        if (hasFooter(lv, footerView)) {
            lv.removeFooterView(footerView);
        }
    }

    protected boolean hasFooter(ListView lv, View footerView) {
        // The footer counts as present while it is among the footer positions of the ListView's
        // adapter, whether or not it is on screen. A null list, view or adapter gives false.
        if (lv == null || footerView == null || lv.getAdapter() == null) {
            return false;
        }
        ListAdapter adapter = lv.getAdapter();
        int total = adapter.getCount();
        // Only the last getFooterViewsCount positions are scanned; with 12 items and one footer,
        // only index 11 is checked. Math.max keeps the start at 0 if the footer count exceeds the
        // item count.
        for (int i = Math.max(0, total - lv.getFooterViewsCount()); i < total; i++) {
            if (adapter.getView(i, null, lv) == footerView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws when called off the main thread or with a null activity or entry, and returns null
     * when the entry code has no mapped page. The mapped class needs a no-argument constructor and
     * must be a PersonalPage, or the reflective call or the cast throws.
     */
    public static PersonalPage create(BaseActivity activity, NdPersonalData.Entry entry, Bundle args) throws Exception {
        // 不允许在子线程中调用此方法
        if (!AppUtils.isMainThread()) {
            throw new RuntimeException("it's not running in main thread!");
        }
        if (activity == null) {
            throw new NullPointerException("activity is null!");
        }
        if (entry == null) {
            throw new RuntimeException("meta is null!");
        }
        PersonalPage fragment = null;
        String fragmentClassName = getPageClassName(entry);
        if (!TextUtils.isEmpty(fragmentClassName)) {
            Class<?> clazz = null;
            // Loads through this class's own loader when there is one, and otherwise through
            // Class.forName.
            ClassLoader loader = PersonalPage.class.getClassLoader();
            if (loader != null) {
                clazz = loader.loadClass(fragmentClassName);
            } else {
                clazz = Class.forName(fragmentClassName);
            }
            if (clazz != null) {
                Object obj = clazz.newInstance();
                if (obj != null) {
                    fragment = (PersonalPage) obj;
                    // activity is set before init because subclass init code uses it, as
                    // PaymentPage does when it inflates its layout.
                    fragment.activity = activity;
                    fragment.init(args);
                }
            }
        }
        return fragment;
    }

    public static NdPersonalData.Entry getEntry(Section section) {
        NdPersonalData.Entry entry = null;
        if (section != null) {
            // Reparses the metadata resource on each call. Example: Section.payment has ordinal 2,
            // so the third item is returned; an index past the end of the list gives null.
            ArrayList<NdPersonalData.Entry> entries = PersonalUtils.loadEntries();
            int sectionIndex = section.ordinal();
            if (entries != null && !entries.isEmpty() && sectionIndex < entries.size()) {
                entry = entries.get(section.ordinal());
            }
        }
        return entry;
    }

    private static String getPageClassName(NdPersonalData.Entry entry) {
        String fragmentClassName = null;
        // Codes are matched exactly and case-sensitively; any other code, including null, yields
        // null.
        if (TextUtils.equals(entry.code, "Payment")) {
            fragmentClassName = PaymentPage.class.getName();
        } else if (TextUtils.equals(entry.code, "Favorite")) {
            fragmentClassName = FavoriteFragment.class.getName();
        } else if (TextUtils.equals(entry.code, "Ticket")) {
            fragmentClassName = TicketFragment.class.getName();
        } else if (TextUtils.equals(entry.code, "BookTop")) {
            fragmentClassName = HeroBookListFragment.class.getName();
        }
        return fragmentClassName;
    }
}
