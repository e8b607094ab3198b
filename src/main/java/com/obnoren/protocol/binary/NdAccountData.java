/*
 * Parses a personal account page response into an optional AccountInfo and a list of panels, then
 * flattens them into the ViewItem list that getCards returns. parseData fills accountInfo and
 * panels from the reader. convert runs as the initializer of cards, which in Java happens after
 * the superclass constructor has returned, so the list reflects whatever those two fields hold at
 * that moment. AccountInfo contributes an avatar card and a divider card that both point back to
 * it. Each panel is converted with a peeker that answers view type 3 for every position.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

import com.obnoren.protocol.binary.netreader.NetReader;
import com.obnoren.protocol.view.AbstractViewItem;
import com.obnoren.protocol.view.ViewItem;

import java.util.ArrayList;

/**
 * 个人信息类型的数据格式.
 */
@SuperTable(version = 3)
public class NdAccountData extends SuperCardNdData {
    private static final long serialVersionUID = 1L;

    /**
     * Ignores both positions and returns 3, so every panel item converted with it gets the same
     * view type.
     */
    private static final ViewItem.PeekCallback DEFAULT_VIEW_TYPE_PEEKER = new ViewItem.PeekCallback() {
        @Override
        public int peek(int position, int lastPosition) {
            return 3;
        }
    };

    public AccountInfo accountInfo;

    public ArrayList<SuperCardNdData.AccountPanel> panels;

    /**
     * Built once during construction; assigning accountInfo or panels afterwards does not change
     * this list.
     */
    public final ArrayList<ViewItem> cards = convert();

    public NdAccountData(byte[] buf) {
        super(buf);
    }

    @Override
    public ArrayList<ViewItem> getCards() {
        return cards;
    }

    /**
     * The outer record holds the action header, then an optional account record, then the panel
     * list, read in that order.
     */
    @Override
    void parseData(byte[] buf) {
        NetReader reader = new NetReader(buf);
        if (reader.headCheck()) {
            resultState = reader.getResult();
            if (reader.readInt() != 0) {
                reader.recordBegin();
                actionId = reader.readString();
                applicationId = reader.readString();
                nextUpdateTimeSpan = reader.readInt();
                // The account block is read only when its count is positive; otherwise accountInfo
                // stays null and convert emits no avatar or divider card.
                if (reader.readInt() > 0) {
                    reader.recordBegin();
                    accountInfo = new AccountInfo();
                    accountInfo.userImgSrc = reader.readString();
                    accountInfo.nickName = reader.readString();
                    accountInfo.badgeImgSrc = reader.readString();
                    // The int flag becomes decimal text, e.g. 0 becomes "0", because parseBoolean
                    // takes a string.
                    accountInfo.isShowButton = parseBoolean(String.valueOf(reader.readInt()));
                    // parseImages and parseAccountItems read nested lists from this same reader,
                    // so they must stay at these positions between the string reads.
                    accountInfo.images = parseImages(reader);
                    accountInfo.href = reader.readString();
                    accountInfo.levelNums = reader.readString();
                    accountInfo.items = parseAccountItems(reader);
                    reader.recordEnd();
                }

                // Panels follow the account block inside the outer record, whether or not the
                // account block was present.
                panels = parseAccountPanels(reader);

                reader.recordEnd();
            }
        } else {
            resultState = reader.getResult();
            errMsg = reader.getErrorMsg();
        }

        // Read after the outer record on both the success and the error path.
        formInfo = reader.readFormInfo();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());

        // An absent account prints as "null"; panels follow in brackets, each with a trailing
        // comma.
        sb.append("accountInfo: ").append(accountInfo != null ? accountInfo.toString() : "null").append(", ");

        sb.append("[");
        if (panels != null) {
            for (AccountPanel panel : panels) {
                sb.append(panel.toString()).append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Result order: avatar and divider when accountInfo exists, then for each panel an EmptyCard
     * followed by that panel's items, then one closing EmptyCard. For example, accountInfo plus
     * two panels yielding 2 and 3 items gives 2 + (1+2) + (1+3) + 1 = 10 cards; with nothing
     * parsed the list is a single EmptyCard.
     */
    private ArrayList<ViewItem> convert() {
        ArrayList<ViewItem> cards = new ArrayList<>();

        if (accountInfo != null) {
            cards.addAll(accountInfo.convert());
        }

        if (panels != null) {
            for (SuperCardNdData.AccountPanel panel : panels) {
                cards.add(new EmptyCard());
                cards.addAll(panel.convert(DEFAULT_VIEW_TYPE_PEEKER));
            }
        }
        cards.add(new EmptyCard());
        return cards;
    }

    // 个人信息.
    public class AccountInfo {
        public String userImgSrc;
        public String nickName;
        public String badgeImgSrc;

        public boolean isShowButton;
        public ArrayList<Image> images;

        public String href;
        public ArrayList<AccountItem> items;

        public String levelNums;

        /**
         * Both cards share this AccountInfo instance, so later edits to its fields show through
         * both.
         */
        public ArrayList<ViewItem> convert() {
            ArrayList<ViewItem> cards = new ArrayList<>();

            AccountAvatarCard avatarCard = new AccountAvatarCard();
            avatarCard.info = this;
            cards.add(avatarCard);

            AccountDividerCard dividerCard = new AccountDividerCard();
            dividerCard.info = this;
            cards.add(dividerCard);

            return cards;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("nickName: ").append(nickName).append(", ");
            sb.append("isShowButton: ").append(isShowButton).append(", ");

            sb.append("[");
            for (Image image : images) {
                sb.append(image.toString()).append(",");
            }
            sb.append("]");

            sb.append("href: ").append(href).append(", ");
            sb.append("levelNums: ").append(levelNums).append(", ");

            sb.append("[");
            for (AccountItem item : items) {
                sb.append(item.toString()).append(",");
            }
            sb.append("]");

            return sb.toString();
        }

        /**
         * super.equals here is Object identity. Failing that, every listed field must match, and
         * images and items must be non-null on both sides, so two distinct infos with a null
         * images list are never equal.
         */
        @Override
        public boolean equals(Object o) {
            boolean equals = super.equals(o);
            if (!equals && o != null && o instanceof AccountInfo) {
                AccountInfo rhs = (AccountInfo) o;
                equals = TextUtils.equals(this.userImgSrc, rhs.userImgSrc)
                        && TextUtils.equals(this.nickName, rhs.nickName)
                        && TextUtils.equals(this.badgeImgSrc, rhs.badgeImgSrc)
                        && this.isShowButton == rhs.isShowButton
                        && this.images != null && rhs.images != null && this.images.equals(rhs.images)
                        && TextUtils.equals(this.href, rhs.href)
                        && TextUtils.equals(this.levelNums, rhs.levelNums)
                        && this.items != null && rhs.items != null && this.items.equals(rhs.items);
            }
            return equals;
        }
    }

    /**
     * Avatar card with view type 1 and style 2. Equality falls back to comparing the shared
     * AccountInfo when the superclass check fails, and a null info on either side gives false.
     */
    public class AccountAvatarCard extends AbstractViewItem {
        public AccountInfo info;

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public int getViewStyle() {
            return 2;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals = super.equals(o);
            if (!equals && o != null && o instanceof AccountAvatarCard) {
                AccountAvatarCard rhs = (AccountAvatarCard) o;
                equals = this.info != null && rhs.info != null && this.info.equals(rhs.info);
            }
            return equals;
        }
    }

    /**
     * Divider card with view type 2 and style 4; it uses the same info-based equality fallback as
     * the avatar card.
     */
    public class AccountDividerCard extends AbstractViewItem {
        public AccountInfo info;

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public int getViewStyle() {
            return 4;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals = super.equals(o);
            if (!equals && o != null && o instanceof AccountDividerCard) {
                AccountDividerCard rhs = (AccountDividerCard) o;
                equals = this.info != null && rhs.info != null && this.info.equals(rhs.info);
            }
            return equals;
        }
    }
}
