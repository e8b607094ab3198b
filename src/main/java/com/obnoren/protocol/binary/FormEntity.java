/*
 * Models one form module: header fields for captions, tab buttons, a countdown, refresh settings
 * and layout, plus dataItemList, an ordered list of items. Each item is a nested StyleForm
 * subclass whose getFormStyle returns one fixed FormStyle constant. Equality at both levels is
 * string-based. equals compares toString output, and FormEntity.toString embeds the toString of
 * every non-null item. So only fields that some toString prints take part in comparisons. Helper
 * types such as ButtonData, ChildMini, HastenInfo and SignItem hold sub-rows inside particular
 * items.
 */
package com.obnoren.protocol.binary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：卷首的节点信息
 */
public class FormEntity extends Args implements Serializable {
    /**
     * Fixed stream identifier for Java serialization; changing it makes previously serialized
     * FormEntity data fail to deserialize with an InvalidClassException.
     */
    private static final long   serialVersionUID             = 1426347038396209203L;

    /**
     * May be null: toString writes style.value when set and -1 otherwise, so a missing style still
     * yields a comparable string instead of an exception.
     */
    public NdDataConst.FormStyle style;

    public String               caption;                               // 标题1（旧版API的title）

    /**
     * Not written by toString, so two forms that differ only in this tag ID are still equal under
     * equals.
     */
    public int                  captionTagID;                          // 标题的标签ID，如果有耐度标志、VIP标志这类的

    public String               subCaption;                            // 标题2

    public int                  groupIndex;                            // 组索引

    /**
     * Every tab and button caption and action from here through newTabButtonAction is printed by
     * toString, so each one counts toward equals.
     */
    public String               tabButtonCaption;                      // 模块的组显示标题

    public String               tabButtonAction;                       // 显示点击的事件

    public String               listButtonAction;                      // 模块的查看更多的事件

    public String               newTabButtonCaption;                   // 新的查看更多按钮的显示标题

    public String               newTabButtonAction;                    // 新的查看更多按钮的Action

    public String               tabCountDownCaption;                   // 倒记时的显示标题

    /**
     * Printed last in the header line of toString; a change to the countdown alone is enough to
     * make two forms unequal.
     */
    public long                 tabCountDown;                          // 模块的组，右侧倒记时

    /**
     * Printed by toString as a decimal, so an unset count reads 0 and still takes part in
     * equality.
     */
    public int                  recordCount;                           // 记录总数（一般是某些添书单、小说圈等显示总数用）

    public int                  rowCol;                                // 布局方式

    /**
     * Like captionTagID, this value is left out of toString and therefore has no effect on equals.
     */
    public int                  appendToTabIndexInGroup;               // 是否拆分到Tab/Tab索引

    /**
     * Starts as CENTER so toString can call ordinal() on it; assigning null makes toString, and
     * with it equals, throw a NullPointerException. Because the ordinal is printed rather than the
     * name, reordering the AlignType constants changes the string that equality relies on even
     * when no form data changed.
     */
    public NdDataConst.AlignType  alignType       = NdDataConst.AlignType.CENTER;

    /**
     * Printed by toString, as are formNextUpdateInterfaceUrl and formName below, so the refresh
     * settings and the form name are all part of equality.
     */
    public int                  formNextUpdateTimeSpan;                // 倒记时

    public String               formNextUpdateInterfaceUrl;

    public String               formName;                              // 表单名

    /**
     * Order matters: toString walks the list by index, so the same items in a different order make
     * equals return false. A null list, or null entries inside it, are tolerated and simply
     * contribute no item text, though a null entry still produces a separator.
     */
    public ArrayList<StyleForm> dataItemList;                          // 具体数据类型

    /**
     * Base of every item type; the private constructor means only classes nested in FormEntity can
     * extend it, so the set of item styles is closed to the ones declared below.
     */
    public static abstract class StyleForm extends Args {
        private static final long serialVersionUID = 1L;

        /**
         * None of the toString overrides in FormEntity print id, so equals treats two items that
         * differ only in this ID as the same.
         */
        public String             id;                                  // dbID，一般在删除时有用

        /**
         * Declaring this constructor private removes the implicit public one; nested subclasses
         * still reach it because Java lets code inside one top-level class use its private
         * members.
         */
        private StyleForm() {
        }

        /**
         * Each concrete subclass returns one constant here, and no two subclasses share a
         * constant; for example StyleForm4 always answers WIN_MIX and StyleForm9 always answers
         * COMMENT.
         */
        public abstract NdDataConst.FormStyle getFormStyle();
        
        /**
         * Value equality by printed form: the null and identity checks run first, then both items'
         * toString results are compared. The type check only requires another StyleForm, not the
         * same subclass, so items of different kinds match when their strings coincide. StyleForm1
         * and StyleForm2 print the same three labels in the same order, so equal title, img and
         * href make an ad item equal to a top-image item.
         */
        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            }
            // Identity short-cut returns before building two strings, which would otherwise happen
            // on every comparison.
            if (object == this) {
                return true;
            }
            if (!(object instanceof StyleForm)) {
                return false;
            }

            // Whatever a subclass leaves out of toString is invisible here, so adding a field to a
            // toString widens what equality checks, and removing one narrows it.
            return this.toString().equals(((StyleForm) object).toString());
        }
    }

    /**
     * 卷首中的节点类，根据风格分类<br/>
     * 广告类型，FormStyle.WIN_AD
     */
    public static final class StyleForm1 extends StyleForm {
        private static final long serialVersionUID = 1L;

        public String             title;                               // 描述信息

        public String             img;                                 // 图片路径

        public String             href;                                // 链接地址

        public String             ClickUrl;                            // 点击事件

        /** 统计使用的URL */
        public String             PandaClickUrl;
        /**
         * 轮播Timer
         */
        public long               timer;
        
        /**
         * 告警
         */
        public String AdvAlert;
		/**
		 * 广告是否可以取消
		 */
        public boolean canNotChange;

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.WIN_AD;
        }

        /**
         * Prints only title, img and href; ClickUrl, PandaClickUrl, timer, AdvAlert and
         * canNotChange therefore never influence equals.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("title: ").append(title).append(", ");
            builder.append("img: ").append(img).append(", ");
            builder.append("href: ").append(href);
            // Each item toString ends in a newline; FormEntity.toString and the list-printing
            // items rely on it so their separator starts on a fresh line.
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 头部图文类型，FormStyle.TOP_IMG
     */
    public static final class StyleForm2 extends StyleForm {

        private static final long serialVersionUID = 1L;

        public String             title;                               // 描述信息

        public String             img;                                 // 图片路径

        public String             href;                                // 链接地址


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.TOP_IMG;
        }

        /**
         * Same three labels in the same order as StyleForm1.toString, which is why the base equals
         * cannot tell these two item kinds apart by string alone.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("title: ").append(title).append(", ");
            builder.append("img: ").append(img).append(", ");
            builder.append("href: ").append(href);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 头部纯文本类型，FormStyle.TOP_TXT
     */
    public static final class StyleForm3 extends StyleForm {

        private static final long serialVersionUID = 1L;

        public String             leftIcon;                            // 左边显示图标

        public String             left;                                // 左边显示的文字

        public String             leftHref;                            // 左边跳转链接

        public String             rightIcon;                           // 右边显示的图标

        public String             right;                               // 右边显示的文字

        public String             rightHref;                           // 右边跳转链接

        /**
         * isDummyBulletin, introduce and sortIndex are not part of toString, so they do not affect
         * equality between text-header items.
         */
        public boolean isDummyBulletin;

        public String introduce;

        public int sortIndex;

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.TOP_TXT;
        }

        /**
         * Prints the six left and right fields in a fixed order; an item with left set to A and
         * the rest unset yields "leftIcon: null, left: A, leftHref: null, ..." because
         * StringBuilder writes null references as the text null.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("leftIcon: ").append(leftIcon).append(", ");
            builder.append("left: ").append(left).append(", ");
            builder.append("leftHref: ").append(leftHref).append(", ");
            builder.append("rightIcon: ").append(rightIcon).append(", ");
            builder.append("right: ").append(right).append(", ");
            builder.append("rightHref: ").append(rightHref);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 作品列表-Card，FormStyle.WIN_MIX
     */
    public static final class StyleForm4 extends StyleForm {

        private static final long serialVersionUID = 1L;

        public String             img;                                 // 左上角的图片

        public int                imgType;                             // 图片类型

        public String title;                               // 标题

        public String subTitleIcon;                        // 子标题的图标（性别等图标）

        public String subTitle;                            // 子标题

        public String             star;                                // 星级

        public String             introduce;                           // 简介

        public String             updateInfo;                          // 更新提示或者完结

        public String             chapterID;

        public String             statInfo;                            // 状态（一般是 连载中 | 7万字）

        public String             rightIcon;                           // 右提示信息的图标

        public String             rightInfo;                           // 右提示信息

        public String             href;                                // 链接地址

        public String             rightImg;                            // 右边显示的图片

        public String             rightImgText;                        // 右边图片的文字

        public String             upCount;                             // 右下角点赞数

        public String             msgCount;                            // 右下角留言数

        public String             rewardCoin;                          // 右下角打赏点数

        public String             rightAction;                         // 右的Action

        public NdDataConst.RightModel rightModel;                          // 右侧布局显示

        /**
         * These flags, together with showType, sort and backGroundHref below, are not printed, so
         * equality of card items ignores them.
         */
        public boolean            isShowSearchStyle;

        // 精确度
        public boolean            isExact;

        public boolean            isRecommend;

        public int                showType;

        public int                sort;

        /**
         * Not printed by toString, so changing the buttons alone leaves equals unchanged.
         */
        public ArrayList<ButtonData> buttonList;                     // 按钮（可以多个）

        public String             backGroundHref;


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.WIN_MIX;
        }

        /**
         * Only img, title, subTitleIcon, subTitle, introduce and updateInfo are written; counts,
         * buttons, href and the flags are excluded, so equality of card items depends on those six
         * values alone.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("img: ").append(img).append(", ");
            builder.append("title: ").append(title).append(", ");
            builder.append("subTitleIcon").append(subTitleIcon).append(", ");
            builder.append("subTitle: ").append(subTitle).append(", ");
            builder.append("introduce: ").append(introduce).append(", ");
            builder.append("updateInfo: ").append(updateInfo);
            builder.append("\n");
            return builder.toString();
        }

        /**
         * Defines no toString of its own, and StyleForm4.toString never visits buttonList, so
         * button contents play no part in item comparison.
         */
        public final static class ButtonData extends Args {
            public String title;

            public String actionHref;

            public boolean isMark;
        }
    }

    /**
     * RSS及信息消息类型，FormStyle.WIN_MESSAGE
     */
    public static final class StyleForm5 extends StyleForm {

        private static final long serialVersionUID = 1L;

        public String             title;                               // 标题

        public String             subTitle;

        public String             introduce;                           // 信息

        public String             innerHtml;                           // 显示内容（简略内容）

        public int                maxRows;                             // 最大显示行数


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.WIN_MESSAGE;
        }

        /**
         * Writes all five fields; maxRows is printed as a decimal number, so an unset value
         * appears as 0 rather than null.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("title: ").append(title).append(", ");
            builder.append("subTitle: ").append(subTitle).append(", ");
            builder.append("introduce").append(introduce).append(", ");
            builder.append("innerHtml: ").append(innerHtml).append(", ");
            builder.append("maxRows: ").append(maxRows);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 描述：可编辑类型，FormStyle.WIN_EDIT
     */
    public static final class StyleForm14 extends StyleForm {

        private static final long serialVersionUID = 1L;

        public String             title;                               // 标题

        public String             content;                             // 内容

        public String             href;                                // 链接

        public int                maxLength;                           // 输入文本长度限制

        public int                minLength;                           // 输入文本长度限制

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.WIN_EDIT;
        }

        /**
         * Writes all five fields, including both length limits as decimals; an unset limit prints
         * as 0.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("title: ").append(title).append(", ");
            builder.append("content: ").append(content).append(", ");
            builder.append("href: ").append(href).append(", ");
            builder.append("maxLength: ").append(maxLength).append(", ");
            builder.append("minLength: ").append(minLength);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 桌面可选按钮类型，FormStyle.OPT_WIDGET_BUTTON
     */
    public static final class StyleForm7 extends StyleForm {

        private static final long   serialVersionUID = 1L;

        /**
         * Must be set before toString runs: toString reads mockType.value directly, so a null here
         * makes toString and equals throw a NullPointerException.
         */
        public NdDataConst.MockType mockType;                            // 桌面样式

        public String               caption;                             // 标题

        public String               img;                                 // 图片路径

        public String             href;                                // 链接址址

        public int                showType;                            // 显示方式

        public String             resID;

        public NdDataConst.CheckFlag  checkFlag;                           // 选中类型

        public String             textColor;


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.OPT_WIDGET_BUTTON;
        }

        /**
         * Only mockType, caption, img and href are printed; showType, resID, checkFlag and
         * textColor do not affect equality.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("mockType: ").append(mockType.value).append(", ");
            builder.append("caption: ").append(caption).append(", ");
            builder.append("img").append(img).append(", ");
            builder.append("href: ").append(href);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 描述：换页提示类（如章节提示),FormStyle.WIDGET_PAGE
     */
    public static final class StyleForm6 extends StyleForm {

        private static final long serialVersionUID = 1L;

        public String             upButton;                            // 显示的文字(class=page1)

        public String             centerButton;                        // 显示的文字(class=page3)

        public String             centerButtonAction;                  // 点击次label的跳转链接

        public String             downButton;                          // 显示的文（class=page2）


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.WIDGET_PAGE;
        }

        /**
         * Writes all four button fields in the order up, center, action, down, so every value
         * takes part in equality.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("upButton: ").append(upButton).append(", ");
            builder.append("centerButton: ").append(centerButton).append(", ");
            builder.append("centerButtonAction").append(centerButtonAction).append(", ");
            builder.append("downButton: ").append(downButton);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 书籍详情类型，FormStyle.DETAIL_WEB
     */
    public static final class StyleForm8 extends StyleForm {

        private static final long serialVersionUID = 1L;

        public String             title;                               // 书名

        /**
         * resId and resType both feed getEventAction, so they need values before that method is
         * called or the action will contain the text null.
         */
        public String             resId;                               // 书籍id（作为关键属性，名字和id用）

        public String             resType;                             // 书籍类型

        public String             img;                                 // 书籍封面

        public String             imageBGUrl;                          // 背景图片

        public String             titleMessage;                        // 精彩书摘里的作者，或者精彩点评的书名，或者包月价格


        public String             oldPandaResType;

        public String             priceIcon;                           // 右边icon信息

        /**
         * hasCollect, flowerNum and eggNum are printed, so toggling the collection flag or
         * changing a count makes an updated book item unequal to the old one.
         */
        public boolean hasCollect;                         // 是否收藏 true 收藏(按下)，false 不收藏(0)

        public long                flowerNum;                           // 鲜花数量

        public long                eggNum;                              // 鸡蛋个数

        public String             collectAction;

        public String             flowerAction;

        public String             shareBookUrl;

        public String             bookOtherInfo;


        public boolean hasFlower;

        public boolean hasEgg;

        public String introduce;                           // 简介

        public String             star;                                // 星级

        public int                maxRows;


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.DETAIL_WEB;
        }

        /**
         * Returns the same constant for every book, so all instances share one event key
         * regardless of resId.
         */
        public String getEventKey() {
            return "event.key.COMMENT_BOOK";
        }

        /**
         * Builds a per-book action by joining a fixed prefix, resId and resType with underscores;
         * with resId 123 and resType 5 the result is event.ACTION_BOOK_123_5. A null field appears
         * as the text null, so an unset resId gives event.ACTION_BOOK_null_5.
         */
        public String getEventAction() {
            return "event.ACTION_BOOK" + "_" + resId + "_" + resType;
        }

        /**
         * Leaves out imageBGUrl, flowerAction, introduce, star and maxRows, so changes to those
         * never make two book items unequal; every other field is printed.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("title: ").append(title).append(", ");
            builder.append("resId").append(resId).append(", ");
            builder.append("resType: ").append(resType).append(", ");
            builder.append("img: ").append(img).append(", ");
            builder.append("titleMessage: ").append(titleMessage).append(", ");
            builder.append("oldPandaResType: ").append(oldPandaResType).append(", ");
            builder.append("priceIcon: ").append(priceIcon).append(", ");
            builder.append("hasCollect: ").append(hasCollect).append(", ");
            builder.append("flowerNum: ").append(flowerNum).append(", ");
            builder.append("eggNum: ").append(eggNum).append(", ");
            builder.append("collectAction: ").append(collectAction).append(", ");
            builder.append("shareBookUrl: ").append(shareBookUrl).append(", ");
            builder.append("bookOtherInfo: ").append(bookOtherInfo).append(", ");
            builder.append("hasFlower: ").append(hasFlower).append(", ");
            builder.append("hasEgg: ").append(hasEgg).append(", ");
            builder.append("titleMessage: ").append(titleMessage);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 描述：内容小部件（评论）,FormStyle.COMMENT
     */
    public static final class StyleForm9 extends StyleForm {
        private static final long   serialVersionUID = 1L;

        public NdDataConst.FollowType followType;

        public String               img;                                 // 用户头像

        public String               userName;                            // 用户名

        public String               subTitle;

        public long                 attentionuid;

        public String               userNameHref;                        // 用户个人信息名称对应的链接（包含uid等）

        public String               bookHref;

        public NdDataConst.ImgType    imgType;

        public String               rightInfo;

        public String               statInfo;

        public String               content;

        /**
         * Neither this list nor shareImgUrls is printed by toString, so reply rows and shared
         * images do not take part in equality.
         */
        public ArrayList<ChildMini> mulityChildren;

        public ArrayList<String>    shareImgUrls;

        public String               commentTitle;

        public String               commentId;                           // 评论ID

        public String               approveAction;

        public String               revertAction;

        public String               rewardAction;

        public String               deletedAction;

        /**
         * isUp and hasUpVote are not printed, so a vote toggled on a comment leaves equals
         * unchanged.
         */
        public boolean isUp;                               // 是否已经点赞过

        public boolean hasUpVote;

        public long                 upCount;                             // 顶的数量

        public int                  msgCount;                            // 回复数量

        public int                  rewardCoin;                          // 打赏金额

        public int                  score;

        public String               sourceHtml;

        public String               moreHtml;

        public int                  maxRows;

        public boolean showAsReply;

        /**
         * 评论详情使用内容小部件样式
         */
        public boolean isCommentDetail;

        /**
         * Marked deprecated; toString does not follow it, so a chain of nested StyleForm9 values
         * is never printed or compared.
         */
        @Deprecated
        public StyleForm9 childList;                       // 子小部件Info

        // 取消关注后是否要去掉这个Card，默认是(true)去除
        public boolean              removeIfCancelFollow         = true;

        public boolean isAuthor;                           // 是否作者

        // 楼中楼评论列表的链接
        public String               replyHref;

        public String               href;                                // 楼中楼中的具体某一层

        // 楼中楼具体一个评论
        public static class ChildMini extends Args {
            public String content;

            public String deletedAction;

            public boolean isSelf;

            public String  href;

            public String  toUserName;

            public String  userName;

            public int     maxRows;

            public long    uid;
        }

        /**
         * FollowMenu entries, held in followMenus, are likewise skipped by toString and do not
         * affect equality.
         */
        public static class FollowMenu extends Args {

            public String title; // 显示的文字

            public String href; // 点击Item的跳转链接
        }

        public ArrayList<FollowMenu> followMenus;

        public boolean isClub;


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.COMMENT;
        }

        /**
         * Appends the argument to a fixed prefix without a separator; for u1 it yields
         * event.key.COMMENT_ID_u1. The parameter is used instead of the userName field, so callers
         * choose which name keys the event.
         */
        public String getEventKey(String userName) {
            return "event.key.COMMENT_ID_" + userName;
        }

        /**
         * Appends the argument after the fixed text with no separator; passing _42 gives
         * event.ACTION_COMMENT_42, and null gives event.ACTION_COMMENTnull.
         */
        public String getEventAction(String preFix) {
            return "event.ACTION_COMMENT" + preFix;
        }

        /**
         * Prints only img, userName, userNameHref and subTitle; content, commentId, counts and
         * actions are excluded. Two comments by the same user with the same subTitle therefore
         * compare equal even when their text differs.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("img: ").append(img).append(", ");
            builder.append("userName").append(userName).append(", ");
            builder.append("userNameHref: ").append(userNameHref).append(", ");
            builder.append("subTitle: ").append(subTitle);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 描述：折线伸缩类型，FormStyle.LINEAR_SCROLLING
     */
    public static final class StyleForm13 extends StyleForm {
        private static final long serialVersionUID = 1L;

        public String             leftIcon;                            // 左边显示图标

        public String             left;                                // 左边显示的文字

        public String             leftHref;                            // 左边跳转链接

        public String             rightIcon;                           // 右边显示的图标

        public String             right;                               // 右边显示的文字

        public String             rightHref;                           // 右边跳转链接

        public boolean            hasSort;                          // 多个items显示顺序

        public int            animateTimer;                        // 间隔时间

        public int            animateOneScreenTimer;

        public NdDataConst.AnimateType animateType;                           // 滚动方式

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.LINEAR_SCROLLING;
        }

        /**
         * Writes every field, with hasSort under the label sortIndex; the timers print as decimals
         * and animateType through its own toString.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("leftIcon: ").append(leftIcon).append(", ");
            builder.append("left: ").append(left).append(", ");
            builder.append("leftHref: ").append(leftHref).append(", ");
            builder.append("rightIcon: ").append(rightIcon).append(", ");
            builder.append("right: ").append(right).append(", ");
            builder.append("rightHref: ").append(rightHref).append(", ");
            builder.append("sortIndex: ").append(hasSort).append(", ");
            builder.append("animateTimer: ").append(animateTimer).append(", ");
            builder.append("animateOneScreenTimer: ").append(animateOneScreenTimer).append(", ");
            builder.append("animateType: ").append(animateType);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 描述：大神信息,FormStyle.DETAIL_HERO
     */
    public static final class StyleForm10 extends StyleForm {

        private static final long   serialVersionUID = 1L;

        public String               img;                                 // 图片路径

        public String               heroStarImg;

        public String               heroLevelImg;

        public String               userAccount;

        public String               statInfo;

        public String               userNameHref;

        public String               rightInfo;

        public boolean isShowHot;

        public String               href;                                // 展示排行榜列表的url

        public NdDataConst.HeroAreaType heroAreaType;                      // 显示大神的区域类型

        public int                  heroStar;


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.DETAIL_HERO;
        }

        /**
         * Leaves out rightInfo, heroAreaType and heroStar, so those three fields do not affect
         * equality of hero items.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("img: ").append(img).append(", ");
            builder.append("heroStarImg").append(heroStarImg).append(", ");
            builder.append("heroLevelImg: ").append(heroLevelImg).append(", ");
            builder.append("userAccount: ").append(userAccount).append(", ");
            builder.append("statInfo: ").append(statInfo).append(", ");
            builder.append("userNameHref: ").append(userNameHref).append(", ");
            builder.append("isShowHot: ").append(isShowHot).append(", ");
            builder.append("href: ").append(href);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 描述：任务催更,FormStyle.DETAIL_HASTEN
     */
    public static final class StyleForm11 extends StyleForm {

        private static final long       serialVersionUID = 1L;

        /**
         * May be null; toString then prints nothing for this item, so items whose lists are null
         * or empty all print the empty string and compare equal.
         */
        public ArrayList<HastenInfo>    childList;                              // 次级节点树（数组）


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.DETAIL_HASTEN;
        }

        /**
         * Lists each non-null child indented by two spaces, with a line of eight dashes between
         * consecutive indexes. A null child still gets its separator, since that check uses only
         * the index. For two children the text is two spaces, the first child's line, the dash
         * line, two spaces, then the second child's line.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (null != childList) {
                for (int i = 0; i < childList.size(); i++) {
                    HastenInfo hastenInfo = childList.get(i);
                    if (null != hastenInfo) {
                        builder.append("  ");
                        builder.append(hastenInfo.toString());
                    }
                    // Comparing against size() - 1 keeps a separator from trailing the last child.
                    if (i < (childList.size() - 1)) {
                        builder.append("--------\n");
                    }
                }
            }
            return builder.toString();
        }

        public static class HastenInfo extends Args {
            private static final long serialVersionUID = 1L;

            public String             length;                              // 价格 规定催更字数范围

            public String             message;                             // 催更内容

            public int                ticket;                              // 催更票数量


            /**
             * Writes length, message and ticket as one line ending in a newline, which places the
             * parent's dash separator on the line after it.
             */
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("length: ").append(length).append(", ");
                builder.append("message").append(message).append(", ");
                builder.append("ticket: ").append(ticket);
                builder.append("\n");
                return builder.toString();
            }
        }

    }

    /**
     * 描述：任务签到,FormStyle.SIGN_IN
     */
    public static final class StyleForm12 extends StyleForm {

        private static final long       serialVersionUID = 1L;

        public String                   userRewardMessageInfo;           // 用户签到奖励

        public String                   userRewardButtonCaption;         // 用户签到文字

        public String                   userRewardActionUrl;             // 用户签到点击事件

        public String                   giftDetailHref;                  // 礼包链接地址

        /**
         * May be null, in which case toString prints only the header line of reward fields.
         */
        public ArrayList<SignItem>      signItems;                       // 签到图标


        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.SIGN_IN;
        }

        /**
         * Writes the four reward fields as a header line, then the sign items. Each item after the
         * first is indented by four spaces, and an indented dash line follows every index but the
         * last. With items A and B the tail reads A's line, the indented dash line, then four
         * spaces and B's line. A null item still receives its indent and separator.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("userRewardMessageInfo: ").append(userRewardMessageInfo).append(", ");
            builder.append("userRewardButtonCaption").append(userRewardButtonCaption).append(", ");
            builder.append("userRewardActionUrl: ").append(userRewardActionUrl).append(", ");
            builder.append("giftDetailHref: ").append(giftDetailHref);
            builder.append("\n");
            if (null != signItems) {
                for (int i = 0; i < signItems.size(); i++) {
                    SignItem signItem = signItems.get(i);
                    // The first item follows the header's newline directly, so only later items
                    // need the indent.
                    if (i > 0) {
                        builder.append("    ");
                    }
                    if (null != signItem) {
                        builder.append(signItem.toString());
                    }
                    if (i < (signItems.size() - 1)) {
                        builder.append("    --------\n");
                    }
                }
            }
            return builder.toString();
        }

        public static class SignItem extends Args {
            private static final long   serialVersionUID = 1L;

            public String               caption;                         // 用户名称

            public NdDataConst.RewardImgType rewardImgType;                   // 奖励类型

            public String               getCoinCount;                    // 获得点数


            /**
             * Prints all three fields; rewardImgType goes through its own toString, so its exact
             * text depends on that enum.
             */
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("caption: ").append(caption).append(", ");
                builder.append("rewardImgType: ").append(rewardImgType).append(", ");
                builder.append("getCoinCount: ").append(getCoinCount);
                builder.append("\n");
                return builder.toString();
            }
        }

    }

    /**
     * 描写：成就榜（包括养战力榜，财富榜，人气榜）,FormStyle.RANK_LIST
     */
    public static final class StyleForm18 extends StyleForm {
        private static final long serialVersionUID = 1L;

        public String             img;                                 // 图片路径

        public String             title;                               // 标题

        public String             introduce;                           // 简介

        public String             subTitle;                            // 书籍字数

        public String             rightInfo;                           // 右侧信息 如：周点击量

        public String             rightHref;                           // 右侧信息的跳转链接

        public String             href;                                // 本条节点链接

        public boolean             hasSort;                          // 是否支持排序

        public int                showType;                            // 显示效果

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.RANK_LIST;
        }

        /**
         * Writes all nine fields, with img and title in the same segment and hasSort under the
         * label sortIndex, so any change to a rank item alters equality.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("img: ").append(img).append("title: ").append(title).append(", ");
            builder.append("subTitle: ").append(subTitle).append(", ");
            builder.append("introduce: ").append(introduce).append(", ");
            builder.append("rightInfo: ").append(rightInfo).append(", ");
            builder.append("rightHref: ").append(rightHref).append(", ");
            builder.append("href: ").append(href).append(", ");
            builder.append("sortIndex: ").append(hasSort).append(", ");
            builder.append("showType: ").append(showType);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 描述：章评互动，FormStyle.PYH_CONTENT
     */
    public static final class StyleForm17 extends StyleForm {
        private static final long serialVersionUID = 1L;

        public String             title;                               // 用户名

        public String             subTitle;                            // 评论时间

        public String             extendTitle;                         // 额外备用的title

        public String             content;                             // 评论内容

        public String             introduction;                        // 简介

        public String             menuTitle;                           // 广告

        public String             img;                                 // 广告图片链接

        public String             upCount;                             // 点赞数

        public boolean             hasUpVote;                           // 是否已经点过赞，true:不能点赞

        public String             msgCount;                            // 回复数

        public String             rewardCoin;                          // 打赏数

        public String             chapterID;                           // 章节 ID

        public String             href;                                // 链接地址

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.PYH_CONTENT;
        }

        /**
         * Leaves out upCount, hasUpVote, msgCount, rewardCoin and chapterID, so interaction counts
         * and vote state never make two of these items unequal.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("title: ").append(title).append(", ");
            builder.append("subTitle: ").append(subTitle).append(", ");
            builder.append("extendTitle: ").append(extendTitle).append(", ");
            builder.append("content: ").append(content).append(", ");
            builder.append("introduction: ").append(introduction).append(", ");
            builder.append("menuTitle: ").append(menuTitle).append(", ");
            builder.append("href: ").append(href).append(", ");
            builder.append("img: ").append(img);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 描述：评论点赞，FormStyle.COMMENT_APPROVE
     */
    public static final class StyleForm16 extends StyleForm {
        private static final long serialVersionUID = 1L;

        public String             href;                                // 链接地址

        public int                recordCount;                         // 记录总数

        /**
         * Not printed by toString; equality of approve items therefore ignores which users are
         * listed.
         */
        public ArrayList<ApproveUser> userItems;                       // 点赞用户

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.COMMENT_APPROVE;
        }

        /**
         * Writes only href and recordCount; recordCount is an int, so an unset count prints as 0.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("href: ").append(href).append(", ");
            builder.append("recordCount: ").append(recordCount);
            builder.append("\n");
            return builder.toString();
        }

        public static class ApproveUser extends Args {
            private static final long serialVersionUID = 1L;

            public String             title;

            public String             href;

            public boolean            isPrivate;

            /**
             * Prints all three fields of one approving user; StyleForm16.toString does not call
             * it, so this text only appears when an ApproveUser is printed directly.
             */
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("title: ").append(title).append(", ");
                builder.append("href: ").append(href).append(", ");
                builder.append("isPrivate: ").append(isPrivate);
                builder.append("\n");
                return builder.toString();
            }
        }
    }

    /**
     * 阅读进度：阅读时间,FormStyle.READ_PROGRESS
     */
    public static final class StyleForm100 extends StyleForm {
        private static final long serialVersionUID = 1L;

        public String             readTime;                            // 阅读时间

        public String             coverImgPath;                        // 封面图片路径

        public String             bookPath;                            // 书籍链接

        public String             title;                               // 标题

        public String             bookName;                            // 书名

        /**
         * An int printed as is; nothing in this class limits it to a range.
         */
        public int                percent;                             // 阅读进度

        public String             updateTime;                          // 更新时间

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.READ_PROGRESS;
        }

        /**
         * Writes every field except title, so two progress items differing only in title compare
         * equal; percent prints as a plain int.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("coverImgPath: ").append(coverImgPath).append(", ");
            builder.append("bookPath: ").append(bookPath).append(", ");
            builder.append("bookName: ").append(bookName).append(", ");
            builder.append("percent: ").append(percent).append(", ");
            builder.append("readTime: ").append(readTime).append(", ");
            builder.append("updateTime: ").append(updateTime);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 与卷首精彩页面个性设置界面对接。FormStyle.INIT_PUSH
     */
    public static final class StyleForm15 extends StyleForm {
        private static final long serialVersionUID = 1L;

        public String             title;                               // 标签的文字

        public String             subTitle;                            // 标签对应的子标签

        public String             img;                                 // 图片（可以为空）

        public String             href;

        public String             author;                              // 作者名

        public String             resID;                               // 相应书籍的resID

        public String             resType;                             // 相应书籍的resType

        public String             introduction;                        // 子标签的简介

        public int            tagCount;                            // 子标签的总数

        public int            defaultSelCount;                     // 默认被选中的标签个数

        public String             adminRecommendUrl;                   // 从哪里获取后台推荐小说


        /**
         * Unlike most items here this method is not final, but the class is final, so no subclass
         * can override it.
         */
        @Override
        public NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.INIT_PUSH;
        }

        /**
         * Writes all eleven fields in declaration order, so any change to a tag item alters its
         * equality.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("title: ").append(title).append(", ");
            builder.append("subTitle: ").append(subTitle).append(", ");
            builder.append("img: ").append(img).append(", ");
            builder.append("href: ").append(href).append(", ");
            builder.append("author: ").append(author).append(", ");
            builder.append("resID: ").append(resID).append(", ");
            builder.append("resType: ").append(resType).append(", ");
            builder.append("introduction: ").append(introduction).append(", ");
            builder.append("tagCount: ").append(tagCount).append(", ");
            builder.append("defaultSelCount: ").append(defaultSelCount).append(", ");
            builder.append("adminRecommendUrl: ").append(adminRecommendUrl);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 卷首活动动画模块，FormStyle.ACTIVITY
     */
    public static final class StyleForm20 extends StyleForm {
        private static final long serialVersionUID = 1L;

        public int                activityID;

        public String             imgZipUrl;                           // ZIP包地址

        public String             actionUrl;                           // 点击跳转URL或者APPAction

        public int                posLeft;                             // 动画图像左上角x值

        public int                posTop;                              // 动画图像左上角Y值

        public int                animateInterval;                     // 帧间隔时间

        public int                animateTimer;                        // 循环次数

        public int                repeatInterval;                      // 重复间隔时间

        /**
         * beginTime, endTime and duration are longs while the other timing fields are ints; this
         * class does not fix their units.
         */
        public long                beginTime;                           // 开始时间

        public long                endTime;                             // 结束时间

        public long                duration;                            // 持续时间

        @Override
        public final NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.ACTIVITY;
        }

        /**
         * Overrides toString even without the annotation and prints all eleven fields, so every
         * timing and position value takes part in equality.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("activityID: ").append(activityID).append(", ");
            builder.append("imgZipUrl: ").append(imgZipUrl).append(", ");
            builder.append("actionUrl: ").append(actionUrl).append(", ");
            builder.append("posLeft: ").append(posLeft).append(", ");
            builder.append("posTop: ").append(posTop).append(", ");
            builder.append("animateInterval: ").append(animateInterval).append(", ");
            builder.append("animateTimer: ").append(animateTimer).append(", ");
            builder.append("repeatInterval: ").append(repeatInterval).append(", ");
            builder.append("beginTime: ").append(beginTime).append(", ");
            builder.append("endTime: ").append(endTime).append(", ");
            builder.append("duration: ").append(duration);
            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * 个人中心，FormStyle.USER_HEADER
     */
    public static final class StyleForm21 extends StyleForm {

        /**
         * Rows held in childList: plain public fields with no toString override in FormEntity.
         */
        public static final class Child extends Args {
            public String  title;

            public String  href;

            public boolean unused;
        }

        /**
         * Typed as List rather than ArrayList, unlike the other lists in FormEntity, so any List
         * implementation can be assigned.
         */
        public List<Child>           childList;

        public NdDataConst.FollowType    followType;

        public String                headImgUrl;

        public String                nickName;

        public String                blurBGUrl;

        public String                honorHtml;

        public String                contactMeAction;

        public boolean isSelf;

        /**
         * StyleForm21 does not override toString, so the base equals compares whatever string it
         * inherits from Args.
         */
        @Override
        public NdDataConst.FormStyle getFormStyle() {
            return NdDataConst.FormStyle.USER_HEADER;
        }

    }

    /**
     * 比较两个卷首是否相同
     * @param object
     * @return true:相同 false:不相同
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        // Same identity short-cut as in StyleForm.equals: it avoids printing the whole form, items
        // included, when both references are the same.
        if (object == this) {
            return true;
        }

        // instanceof also accepts subclasses of FormEntity, which are then compared by their
        // printed form.
        if (!(object instanceof FormEntity)) {
            return false;
        }

        // Compares the full printed form, header plus every item, so form equality follows item
        // equality only as far as each item's toString goes.
        return this.toString().equals(((FormEntity) object).toString());
    }

    /**
     * Builds one header line of labeled fields, then one indented block per item. With style
     * unset, caption News and everything else default, the header starts "style: -1, caption:
     * News, subCaption: null, groupIndex: 0," and ends with tabCountDown and a newline. Two items
     * follow as four spaces, the first item's line, an indented dash line, four spaces, then the
     * second item's line.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("style: ").append(style != null ? style.value : -1).append(", ");
        builder.append("caption: ").append(caption).append(", ");
        builder.append("subCaption: ").append(subCaption).append(", ");
        builder.append("groupIndex: ").append(groupIndex).append(", ");
        builder.append("tabButtonCaption: ").append(tabButtonCaption).append(", ");
        builder.append("tabButtonAction: ").append(tabButtonAction).append(", ");
        builder.append("listButtonAction: ").append(listButtonAction).append(", ");
        builder.append("recordCount: ").append(recordCount).append(", ");
        builder.append("rowCol: ").append(rowCol).append(", ");
        builder.append("alignType: ").append(alignType.ordinal()).append(", ");
        builder.append("formNextUpdateTimeSpan: ").append(formNextUpdateTimeSpan).append(", ");
        builder.append("formNextUpdateInterfaceUrl: ").append(formNextUpdateInterfaceUrl).append(", ");
        builder.append("formName: ").append(formName).append(", ");
        builder.append("newTabButtonCaption: ").append(newTabButtonCaption).append(", ");
        builder.append("newTabButtonAction: ").append(newTabButtonAction).append(", ");
        builder.append("tabCountDownCaption: ").append(tabCountDownCaption).append(", ");
        builder.append("tabCountDown: ").append(tabCountDown);
        builder.append("\n");

        // Skipped entirely when dataItemList is null, leaving just the header line.
        if (null != dataItemList) {
            StyleForm styleForm = null;
            for (int i = 0; i < dataItemList.size(); i++) {
                styleForm = dataItemList.get(i);
                // Null entries write nothing, not even their indent.
                if (null != styleForm) {
                    builder.append("    ");
                    builder.append(styleForm.toString());
                }
                // The separator depends only on the index, so it is written after a null entry
                // too; the last index gets none.
                if (i < (dataItemList.size() - 1)) {
                    builder.append("    --------\n");
                }
            }
        }
        return builder.toString();
    }
}
