/*
 * Base for card-style binary replies. Its helpers read length-prefixed lists of images, account
 * items and account panels from a NetReader, wrapping each element in its own recordBegin and
 * recordEnd pair. AccountPanel.convert turns a panel's items into AccountItemCard view items,
 * asking a shared styler for each card's style and a callback for its type by position. Subclasses
 * supply getCards, and AccountItem and AccountItemCard compare by value.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

import com.obnoren.protocol.view.AbstractViewItem;
import com.obnoren.protocol.view.ViewItem;
import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

/**
 * 二进制Card数据集合基类
 * 
 */
public abstract class SuperCardNdData extends SuperByteNdData {

    private static final long serialVersionUID = 1L;

    public SuperCardNdData(byte[] data) {
        super(data);
    }

    /**
     * Reads a count, then that many image records in id, source, count order; the reader must sit
     * just before the count.
     */
    protected ArrayList<Image> parseImages(NetReader nr) {
        int len = nr.readInt();
        ArrayList<Image> imageList = new ArrayList<Image>();
        for (int i = 0; i < len; i++) {
            nr.recordBegin();
            Image image = new Image();
            image.id = nr.readInt();
            image.imgSrc = nr.readString();
            image.imgNums = nr.readInt();
            imageList.add(image);
            nr.recordEnd();
        }
        return imageList;
    }

    /**
     * Same layout as parseImages but with seven fields per record, read in wire order.
     */
    protected ArrayList<AccountItem> parseAccountItems(NetReader nr) {
        int len = nr.readInt();
        ArrayList<AccountItem> items = new ArrayList<AccountItem>();
        for (int i = 0; i < len; i++) {
            nr.recordBegin();
            AccountItem item = new AccountItem();
            item.id = nr.readInt();
            item.imgSrc = nr.readString();
            item.name = nr.readString();
            item.icon = nr.readString();
            item.value = nr.readString();
            item.href = nr.readString();
            item.alert = nr.readInt();
            items.add(item);
            nr.recordEnd();
        }
        return items;
    }

    /**
     * Each subclass builds its view item list from its own parsed fields.
     */
    public abstract ArrayList<ViewItem> getCards();

    public class AccountPanel {

        public long id;
        public ArrayList<AccountItem> items;

        /**
         * Needs items to be non-null, unlike toString. The index runs from 0 to length minus 1, so
         * for three items the styler and callback see (0,3), (1,3) and (2,3).
         */
        public ArrayList<ViewItem> convert(ViewItem.PeekCallback callback) {
            ArrayList<ViewItem> cardItems = new ArrayList<ViewItem>();
            int length = items.size();
            int index = 0;
            for (AccountItem item : items) {
                AccountItemCard card = new AccountItemCard();
                card.item = item;
                card.viewStyle = ViewItem.DEFAULT_STYLER.resolve(index, length);
                card.viewType = callback.peek(index, length);
                cardItems.add(card);
                index++;
            }
            return cardItems;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append("id: ").append(id).append(",");
            if (items != null) {
                for (AccountItem item : items) {
                    sb.append(item.toString()).append(",");
                }
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Panel records nest an item list, so each panel's begin and end pair encloses its inner item
     * records.
     */
    protected ArrayList<AccountPanel> parseAccountPanels(NetReader nr) {
        int len = nr.readInt();
        ArrayList<AccountPanel> panels = new ArrayList<AccountPanel>();
        for (int i = 0; i < len; i++) {
            nr.recordBegin();
            AccountPanel panel = new AccountPanel();
            panel.id = nr.readInt64();
            panel.items = parseAccountItems(nr);
            panels.add(panel);
            nr.recordEnd();
        }
        return panels;
    }

    public class AccountItem {
        public int id;
        public String imgSrc;
        public String name;
        public String icon;
        public String value;
        public String href;
        public int alert;

        /**
         * Clickable when href is non-empty, or when id is non-zero and value is not the string 0;
         * for example, id 5 with value 0 and no href is not clickable.
         */
        public boolean hasClickEvent() {
            return !TextUtils.isEmpty(href) || (id != 0 && !TextUtils.equals(value, "0"));
        }

        /**
         * Only a positive alert count shows tips; zero or a negative count does not.
         */
        public boolean hasAlertTips() {
            return alert > 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append("id: ").append(id).append(",");
            sb.append("imgSrc: ").append(imgSrc).append(",");
            sb.append("name: ").append(name).append(",");
            sb.append("value: ").append(value).append(",");
            sb.append("href: ").append(href).append(",");
            sb.append("]");
            return sb.toString();
        }

        /**
         * If the superclass check fails, compares all seven fields, using TextUtils.equals so two
         * null strings count as equal.
         */
        @Override
        public boolean equals(Object o) {
            boolean propEquals = super.equals(o);
            if (!propEquals && o != null && o instanceof AccountItem) {
                AccountItem item = (AccountItem) o;
                propEquals = (id == item.id)
                        && TextUtils.equals(imgSrc, item.imgSrc)
                        && TextUtils.equals(name, item.name)
                        && TextUtils.equals(icon, item.icon)
                        && TextUtils.equals(value, item.value)
                        && TextUtils.equals(href, item.href)
                        && alert == item.alert;
            }
            return propEquals;
        }

    }

    /**
     * View item for one account entry; convert sets its style and type rather than computing them
     * here.
     */
    public class AccountItemCard extends AbstractViewItem {

        public int viewStyle;
        public int viewType;
        public AccountItem item;

        @Override
        public int getViewStyle() {
            return viewStyle;
        }

        @Override
        public int getViewType() {
            return viewType;
        }

        /**
         * Cards match on style, type and item, but two cards whose items are both null match only
         * through the superclass check.
         */
        @Override
        public boolean equals(Object o) {
            boolean propEquals = super.equals(o);
            if (!propEquals && o != null && o instanceof AccountItemCard) {
                AccountItemCard card = (AccountItemCard) o;
                propEquals = (viewStyle == card.viewStyle)
                        && (viewType == card.viewType)
                        && (item != null && card.item != null && item.equals(card.item));
            }
            return propEquals;
        }
    }

    /**
     * Placeholder view item that reports style 0 and type 0.
     */
    public class EmptyCard extends AbstractViewItem {

        @Override
        public int getViewStyle() {
            return 0;
        }

        @Override
        public int getViewType() {
            return 0;
        }
    }

}
