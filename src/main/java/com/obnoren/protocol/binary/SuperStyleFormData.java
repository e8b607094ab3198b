/*
 * Decodes a series of form records from a NetReader into FormEntity objects and sorts them into
 * three public lists. parseFormEntity reads a form count and then, for each form: header fields, a
 * counted run of data items, a counted run of skipped records, and trailer fields. Each data item
 * is decoded by one of the private style parsers, chosen by the form's style. Every parser reads
 * from the same reader in strict wire order, so the reader's position is the state they all share.
 * Once a form is complete, it goes to overflowList, fabList or formList, based on its style and
 * its first item.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

import java.util.ArrayList;

/**
 * Abstract and built from a raw pack; the three lists below are filled only when the protected
 * parseFormEntity runs.
 */
public abstract class SuperStyleFormData extends SuperByteNdData{

    private static final long serialVersionUID = 1L;
    /**
     * Holds every form that matches neither routing test. It stays null until parseFormEntity
     * reads a positive form count.
     */
    public ArrayList<FormEntity> formList;
    /**
     * Holds forms of style OPT_WIDGET_BUTTON whose first item is a StyleForm7 with mockType
     * OVERFLOW_MENU.
     */
    public ArrayList<FormEntity> overflowList;
    /**
     * Holds forms of style ACTIVITY, whatever their items contain.
     */
    public ArrayList<FormEntity> fabList;

    /**
     * Only passes the pack to the parent; no form data is read here, so the lists stay null until
     * parsing runs.
     */
    public SuperStyleFormData(final byte[] pack) {
        super(pack);
    }

    /**
     * A null reader returns at once and leaves the lists untouched. Otherwise the method reads the
     * whole form section in one pass, building each FormEntity from header, items and trailer
     * before routing it.
     */
    protected void parseFormEntity(NetReader netReader){
        if(netReader == null){
            return;
        }
        int count;
        // A zero or negative form count skips the whole body, leaving the three lists as they
        // were: null unless set earlier.
        count = netReader.readInt();
        if(count > 0){
            // All three lists are created anew on each positive count, so a later call replaces
            // any earlier results instead of adding to them.
            formList = new ArrayList<>();
            overflowList = new ArrayList<>();
            fabList = new ArrayList<>();
            FormEntity formEntity;
            for(int index=0;index<count;index++){
                // Each form sits inside its own record. The field reads below must stay in exactly
                // this order, because the reader is sequential and one read too many or too few
                // would shift every later field.
                netReader.recordBegin();
                formEntity = new FormEntity();
                // The style read here decides, in the switch below, which parser decodes each of
                // this form's items.
                formEntity.style = NdDataConst.FormStyle.toFormStyle(netReader.readInt());
                formEntity.caption = netReader.readString();
                formEntity.subCaption = netReader.readString();
                formEntity.groupIndex = netReader.readInt();
                formEntity.tabButtonCaption = netReader.readString();
                formEntity.tabButtonAction = netReader.readString();
                formEntity.listButtonAction = netReader.readString();
                // The 64-bit value is narrowed by a cast, which keeps only the low 32 bits; for
                // example, 4294967301 (2^32 + 5) becomes 5.
                formEntity.recordCount = (int) netReader.readInt64();
                formEntity.rowCol = netReader.readInt();
                formEntity.alignType = NdDataConst.AlignType.toAlignType(netReader.readInt());
                int itemCount = netReader.readInt();
                // A count of zero still gives an empty, non-null dataItemList. A negative count
                // leaves dataItemList null and reads no items.
                if(itemCount >= 0) {
                    formEntity.dataItemList = new ArrayList<>();
                    FormEntity.StyleForm styleForm;
                    for (int i = 0; i < itemCount; i++) {
                        // Each data item gets its own record bracket, opened before its parser
                        // runs and closed after it.
                        netReader.recordBegin();
                        // Reset for every item, so a style with no case below adds null rather
                        // than repeating the previous item.
                        styleForm = null;
                        switch (formEntity.style) {
                            case WIN_AD:
                                styleForm = parseStyleForm1(netReader);
                                break;
                            case TOP_IMG:
                                styleForm = parseStyleForm2(netReader);
                                break;
                            case TOP_TXT:
                                styleForm = parseStyleForm3(netReader);
                                break;
                            case WIN_MIX:
                                styleForm = parseStyleForm4(netReader);
                                break;
                            case WIN_MESSAGE:
                                styleForm = parseStyleForm5(netReader);
                                break;
                            case WIDGET_PAGE:
                                styleForm = parseStyleForm6(netReader);
                                break;
                            case OPT_WIDGET_BUTTON:
                                styleForm = parseStyleForm7(netReader);
                                break;
                            case DETAIL_WEB:
                                styleForm = parseStyleForm8(netReader);
                                break;
                            case COMMENT:
                                styleForm = parseStyleForm9(netReader);
                                break;
                            case DETAIL_HERO:
                                styleForm = parseStyleForm10(netReader);
                                break;
                            case DETAIL_HASTEN:
                                styleForm = parseStyleForm11(netReader);
                                break;
                            case SIGN_IN:
                                styleForm = parseStyleForm12(netReader);
                                break;
                            case LINEAR_SCROLLING:
                                styleForm = parseStyleForm13(netReader);
                                break;
                            case WIN_EDIT:
                                styleForm = parseStyleForm14(netReader);
                                break;
                            case INIT_PUSH:
                                styleForm = parseStyleForm15(netReader);
                                break;
                            case COMMENT_APPROVE:
                                styleForm = parseStyleForm16(netReader);
                                break;
                            case PYH_CONTENT:
                                styleForm = parseStyleForm17(netReader);
                                break;
                            case RANK_LIST:
                                styleForm = parseStyleForm18(netReader);
                                break;
                            case ACTIVITY:
                                styleForm = parseStyleForm20(netReader);
                                break;
                            case USER_HEADER:
                                styleForm = parseStyleForm21(netReader);
                                break;
                            // Any style not listed adds a null entry, so dataItemList still ends
                            // up with itemCount entries.
                            default:
                                break;
                        }
                        formEntity.dataItemList.add(styleForm);
                        netReader.recordEnd();
                    }
                }
                // records with unused content are skipped
                int unknowCount = netReader.readInt();
                // A zero or negative count reads nothing here, and the trailer fields follow
                // directly.
                for(int i=0;i<unknowCount;i++){
                    netReader.recordBegin();
                    netReader.recordEnd();
                }
                formEntity.formNextUpdateTimeSpan = netReader.readInt();
                formEntity.formNextUpdateInterfaceUrl = netReader.readString();
                formEntity.formName = netReader.readString();
                formEntity.newTabButtonCaption = netReader.readString();
                formEntity.newTabButtonAction = netReader.readString();
                formEntity.tabCountDownCaption = netReader.readString();
                // The wire value is scaled by 1000, so 30 becomes 30000.
                formEntity.tabCountDown = netReader.readInt() * 1000;
                formEntity.appendToTabIndexInGroup = netReader.readInt();
                formEntity.captionTagID = netReader.readInt();
                // The overflow test runs first. It requires OPT_WIDGET_BUTTON while isFab requires
                // ACTIVITY, so no form can match both.
                if (isOverflowMenu(formEntity)) {
                    overflowList.add(formEntity);
                } else if (isFab(formEntity)) {
                    fabList.add(formEntity);
                } else {
                    formList.add(formEntity);
                }
                // Closes the form record opened at the top of this loop pass, after routing.
                netReader.recordEnd();
            }
        }
    }

    /**
     * Only the first data item is checked. For example, an OPT_WIDGET_BUTTON form whose item 0 is
     * a StyleForm7 with mockType OVERFLOW_MENU returns true. The same form with a null item 0, or
     * with another mockType, returns false and lands in formList.
     */
    private boolean isOverflowMenu(FormEntity formEntity) {
        if (formEntity.style == NdDataConst.FormStyle.OPT_WIDGET_BUTTON) {
            ArrayList<FormEntity.StyleForm> dataList = formEntity.dataItemList;
            if (dataList != null && !dataList.isEmpty()) {
                FormEntity.StyleForm data = dataList.get(0);
                // The type check guards the cast. Items of this style come from parseStyleForm7,
                // so they are StyleForm7 unless null.
                if (data != null && data instanceof FormEntity.StyleForm7) {
                    return ((FormEntity.StyleForm7) data).mockType == NdDataConst.MockType.OVERFLOW_MENU;
                }
            }
        }
        return false;
    }

    /**
     * Routing to fabList depends only on the style, so an ACTIVITY form with no items still
     * counts.
     */
    private boolean isFab(FormEntity formEntity) {
        return formEntity.style == NdDataConst.FormStyle.ACTIVITY;
    }

    /**
     * Decodes a WIN_AD item: three strings, a timer int, a flag int, then four more strings, all
     * in fixed order.
     */
    private FormEntity.StyleForm1 parseStyleForm1(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm1 styleForm = new FormEntity.StyleForm1();
        styleForm.title = netReader.readString();
        styleForm.img = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.timer = netReader.readInt();
        // Flags arrive as ints. Each one is turned into its decimal string and passed to the
        // inherited parseBoolean, so the outcome depends on how that method reads that text.
        styleForm.canNotChange = BaseNdData.parseBoolean(""+ netReader.readInt());
        styleForm.id = netReader.readString();
        styleForm.ClickUrl = netReader.readString();
        styleForm.PandaClickUrl = netReader.readString();
        styleForm.AdvAlert = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a TOP_IMG item, made of four strings in a row.
     */
    private FormEntity.StyleForm2 parseStyleForm2(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm2 styleForm = new FormEntity.StyleForm2();
        styleForm.title = netReader.readString();
        styleForm.img = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.id = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a TOP_TXT item: left icon, text and link, then the same three for the right side, a
     * sort index, id, introduction and a flag.
     */
    private FormEntity.StyleForm3 parseStyleForm3(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm3 styleForm = new FormEntity.StyleForm3();
        styleForm.leftIcon = netReader.readString();
        styleForm.left = netReader.readString();
        styleForm.leftHref = netReader.readString();
        styleForm.rightIcon = netReader.readString();
        styleForm.right = netReader.readString();
        styleForm.rightHref = netReader.readString();
        styleForm.sortIndex = netReader.readInt();
        styleForm.id = netReader.readString();
        styleForm.introduce = netReader.readString();
        styleForm.isDummyBulletin = parseBoolean(""+ netReader.readInt());
        return styleForm;
    }

    /**
     * Decodes a WIN_MIX item: a long fixed run of strings, ints and flags, followed by a counted
     * list of buttons.
     */
    private FormEntity.StyleForm4 parseStyleForm4(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm4 styleForm = new FormEntity.StyleForm4();
        styleForm.img = netReader.readString();
        styleForm.title = netReader.readString();
        styleForm.subTitleIcon = netReader.readString();
        styleForm.subTitle = netReader.readString();
        styleForm.introduce = netReader.readString();
        styleForm.updateInfo = netReader.readString();
        styleForm.star = netReader.readString();
        styleForm.statInfo = netReader.readString();
        styleForm.rightIcon = netReader.readString();
        styleForm.rightInfo = netReader.readString();
        styleForm.rightAction = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.id = netReader.readString();
        styleForm.rightImg = netReader.readString();
        styleForm.rightImgText = netReader.readString();
        styleForm.backGroundHref = netReader.readString();
        // imgType and showType are kept as raw ints, while rightModel below is mapped through
        // RightModel.toRightModel.
        styleForm.imgType = netReader.readInt();
        styleForm.showType = netReader.readInt();
        styleForm.isRecommend = parseBoolean(""+ netReader.readInt());
        styleForm.rightModel = NdDataConst.RightModel.toRightModel(netReader.readInt());
        styleForm.msgCount = netReader.readString();
        styleForm.upCount = netReader.readString();
        styleForm.rewardCoin = netReader.readString();
        styleForm.chapterID = netReader.readString();
        styleForm.sort = netReader.readInt();
        styleForm.isShowSearchStyle = parseBoolean(""+ netReader.readInt());
        styleForm.isExact = parseBoolean(""+ netReader.readInt());
        // buttonList is always created, so a zero or negative count gives an empty list rather
        // than null.
        styleForm.buttonList = new ArrayList<>();
        int count = netReader.readInt();
        FormEntity.StyleForm4.ButtonData buttonData;
        for(int i=0;i<count;i++){
            // Each button has its own record nested inside the item's record, closed before the
            // next button is read.
            netReader.recordBegin();
            buttonData = new FormEntity.StyleForm4.ButtonData();
            buttonData.title = netReader.readString();
            buttonData.actionHref = netReader.readString();
            buttonData.isMark = parseBoolean(""+ netReader.readInt());
            styleForm.buttonList.add(buttonData);
            netReader.recordEnd();
        }
        return styleForm;
    }

    /**
     * Decodes a WIN_MESSAGE item: four strings, a row limit, then the id.
     */
    private FormEntity.StyleForm5 parseStyleForm5(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm5 styleForm = new FormEntity.StyleForm5();
        styleForm.title = netReader.readString();
        styleForm.subTitle = netReader.readString();
        styleForm.introduce = netReader.readString();
        styleForm.innerHtml = netReader.readString();
        styleForm.maxRows = netReader.readInt();
        styleForm.id = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a WIDGET_PAGE item: five strings, one of them the centre button's action.
     */
    private FormEntity.StyleForm6 parseStyleForm6(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm6 styleForm = new FormEntity.StyleForm6();
        styleForm.upButton = netReader.readString();
        styleForm.centerButton = netReader.readString();
        styleForm.centerButtonAction = netReader.readString();
        styleForm.downButton = netReader.readString();
        styleForm.id = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes an OPT_WIDGET_BUTTON item. mockType is read first, and isOverflowMenu later checks
     * it to route the whole form.
     */
    private FormEntity.StyleForm7 parseStyleForm7(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm7 styleForm = new FormEntity.StyleForm7();
        // The int is mapped to a MockType. Only OVERFLOW_MENU has any effect on routing.
        styleForm.mockType = NdDataConst.MockType.toMockType(netReader.readInt());
        styleForm.caption = netReader.readString();
        styleForm.img = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.id = netReader.readString();
        styleForm.resID = netReader.readString();
        styleForm.checkFlag = NdDataConst.CheckFlag.toCheckFlag(netReader.readInt());
        styleForm.showType = netReader.readInt();
        styleForm.textColor = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a DETAIL_WEB item, a mix of resource strings, counts and three flags.
     */
    private FormEntity.StyleForm8 parseStyleForm8(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm8 styleForm = new FormEntity.StyleForm8();
        styleForm.resId = netReader.readString();
        styleForm.resType = netReader.readString();
        styleForm.oldPandaResType = netReader.readString();
        styleForm.img = netReader.readString();
        styleForm.title = netReader.readString();
        styleForm.priceIcon = netReader.readString();
        styleForm.star = netReader.readString();
        styleForm.hasCollect = parseBoolean(""+ netReader.readInt());
        // Flower and egg counts arrive as strings and go through the inherited parseInt, whereas
        // maxRows further down is read directly as an int.
        styleForm.flowerNum = parseInt(netReader.readString());
        styleForm.eggNum = parseInt(netReader.readString());
        styleForm.collectAction = netReader.readString();
        styleForm.shareBookUrl = netReader.readString();
        styleForm.bookOtherInfo = netReader.readString();
        styleForm.hasFlower = parseBoolean(""+ netReader.readInt());
        styleForm.hasEgg = parseBoolean(""+ netReader.readInt());
        styleForm.id = netReader.readString();
        styleForm.titleMessage = netReader.readString();
        styleForm.introduce = netReader.readString();
        styleForm.maxRows = netReader.readInt();
        styleForm.imageBGUrl = netReader.readString();
        styleForm.flowerAction = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a COMMENT item: a long fixed header, a counted skip, more fields, then three counted
     * lists and four closing fields.
     */
    private FormEntity.StyleForm9 parseStyleForm9(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm9 styleForm = new FormEntity.StyleForm9();
        styleForm.img = netReader.readString();
        styleForm.bookHref = netReader.readString();
        styleForm.userName = netReader.readString();
        styleForm.userNameHref = netReader.readString();
        styleForm.subTitle = netReader.readString();
        styleForm.commentTitle = netReader.readString();
        styleForm.content = netReader.readString();
        styleForm.statInfo = netReader.readString();
        styleForm.score = netReader.readInt();
        // These three counts arrive as strings and are converted with the inherited parseInt; the
        // PYH_CONTENT parser keeps the same counts as strings.
        styleForm.upCount = parseInt(netReader.readString());
        styleForm.msgCount = parseInt(netReader.readString());
        styleForm.rewardCoin = parseInt(netReader.readString());
        styleForm.isClub = parseBoolean(""+ netReader.readInt());
        styleForm.isUp = parseBoolean(""+ netReader.readInt());
        styleForm.href = netReader.readString();
        styleForm.replyHref = netReader.readString();
        styleForm.maxRows = netReader.readInt();
        styleForm.isCommentDetail = parseBoolean(""+ netReader.readInt());
        styleForm.hasUpVote = parseBoolean(""+ netReader.readInt());
        // For any nonzero count, one empty record bracket is opened and closed before commentId is
        // read. A zero count reads nothing here.
        int unknowCount = netReader.readInt();
        if(unknowCount != 0){
            netReader.recordBegin();
            netReader.recordEnd();
        }
        styleForm.commentId = netReader.readString();
        styleForm.id = netReader.readString();
        styleForm.imgType = NdDataConst.ImgType.toImgType(netReader.readInt());
        styleForm.rightInfo = netReader.readString();
        styleForm.moreHtml = netReader.readString();
        styleForm.isAuthor = parseBoolean(""+ netReader.readInt());
        styleForm.rewardAction = netReader.readString();
        styleForm.approveAction = netReader.readString();
        styleForm.revertAction = netReader.readString();
        styleForm.sourceHtml = netReader.readString();
        styleForm.followType = NdDataConst.FollowType.toFollowType(netReader.readInt());
        // followMenus is always created, so a zero or negative count gives an empty list; each
        // menu is its own record.
        styleForm.followMenus = new ArrayList<>();
        int count = netReader.readInt();
        FormEntity.StyleForm9.FollowMenu buttonData;
        for(int i=0;i<count;i++){
            netReader.recordBegin();
            buttonData = new FormEntity.StyleForm9.FollowMenu();
            buttonData.title = netReader.readString();
            buttonData.href = netReader.readString();
            styleForm.followMenus.add(buttonData);
            netReader.recordEnd();
        }
        styleForm.shareImgUrls = new ArrayList<>();
        // The count variable is reused. Share image URLs are read as bare strings with no record
        // bracket, unlike the other lists in this item.
        count = netReader.readInt();
        for(int i=0;i<count;i++){
            styleForm.shareImgUrls.add(netReader.readString());
        }
        // Each child reply is a nested record holding a 64-bit uid, names, content, a row limit, a
        // link, a self flag and a delete action.
        styleForm.mulityChildren = new ArrayList<>();
        count = netReader.readInt();
        FormEntity.StyleForm9.ChildMini miniChild;
        for(int i=0;i<count;i++){
            netReader.recordBegin();
            miniChild = new FormEntity.StyleForm9.ChildMini();
            miniChild.uid = netReader.readInt64();
            miniChild.userName = netReader.readString();
            miniChild.toUserName = netReader.readString();
            miniChild.content = netReader.readString();
            miniChild.maxRows = netReader.readInt();
            miniChild.href = netReader.readString();
            miniChild.isSelf = parseBoolean(""+ netReader.readInt());
            miniChild.deletedAction = netReader.readString();
            styleForm.mulityChildren.add(miniChild);
            netReader.recordEnd();
        }
        styleForm.attentionuid = netReader.readInt64();
        // Unlike every other flag here, this one uses the two-argument parseBoolean, passing true
        // as the extra argument.
        styleForm.removeIfCancelFollow = parseBoolean(""+netReader.readInt(),true);
        styleForm.deletedAction = netReader.readString();
        styleForm.showAsReply = parseBoolean(""+netReader.readInt());
        return styleForm;
    }

    /**
     * Decodes a DETAIL_HERO item: images, a star int, account and info strings, an area type
     * mapped from an int, and a hot flag.
     */
    private FormEntity.StyleForm10 parseStyleForm10(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm10 styleForm = new FormEntity.StyleForm10();
        styleForm.img = netReader.readString();
        styleForm.heroStarImg = netReader.readString();
        styleForm.heroLevelImg = netReader.readString();
        styleForm.heroStar = netReader.readInt();
        styleForm.userAccount = netReader.readString();
        styleForm.statInfo = netReader.readString();
        styleForm.rightInfo = netReader.readString();
        styleForm.heroAreaType = NdDataConst.HeroAreaType.toHeroAreaType(netReader.readInt());
        styleForm.id = netReader.readString();
        styleForm.userNameHref = netReader.readString();
        styleForm.isShowHot = parseBoolean(""+ netReader.readInt());
        styleForm.href = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a DETAIL_HASTEN item: a counted child list followed by the id.
     */
    private FormEntity.StyleForm11 parseStyleForm11(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm11 styleForm = new FormEntity.StyleForm11();
        int count = netReader.readInt();
        // A zero count leaves childList null. A negative count creates an empty list, since the
        // loop body never runs.
        if(count != 0) {
            styleForm.childList = new ArrayList<>();
            FormEntity.StyleForm11.HastenInfo hastenInfo;
            for(int i=0;i<count;i++){
                netReader.recordBegin();
                hastenInfo = new FormEntity.StyleForm11.HastenInfo();
                hastenInfo.length = netReader.readString();
                hastenInfo.message = netReader.readString();
                // ticket arrives as a string and is converted with the inherited parseInt, while
                // length and message stay strings.
                hastenInfo.ticket = parseInt(netReader.readString());
                styleForm.childList.add(hastenInfo);
                netReader.recordEnd();
            }
        }
        styleForm.id = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a SIGN_IN item: the id, three reward strings, a counted list of sign items, then
     * giftDetailHref.
     */
    private FormEntity.StyleForm12 parseStyleForm12(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm12 styleForm = new FormEntity.StyleForm12();
        styleForm.id = netReader.readString();
        styleForm.userRewardMessageInfo = netReader.readString();
        styleForm.userRewardButtonCaption = netReader.readString();
        styleForm.userRewardActionUrl = netReader.readString();
        int count = netReader.readInt();
        FormEntity.StyleForm12.SignItem signItem;
        // signItems stays null for a zero count and is empty for a negative one. giftDetailHref is
        // read only after every item record has closed.
        if(count != 0) {
            styleForm.signItems = new ArrayList<>();
            for(int i=0;i<count;i++){
                netReader.recordBegin();
                signItem = new FormEntity.StyleForm12.SignItem();
                signItem.caption = netReader.readString();
                signItem.rewardImgType = NdDataConst.RewardImgType.toRewardImgType(netReader.readInt());
                signItem.getCoinCount = netReader.readString();
                styleForm.signItems.add(signItem);
                netReader.recordEnd();
            }
        }
        styleForm.giftDetailHref = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a LINEAR_SCROLLING item: left and right icon, text and link, a sort flag, two timers
     * and an animation type.
     */
    private FormEntity.StyleForm13 parseStyleForm13(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm13 styleForm = new FormEntity.StyleForm13();
        styleForm.id = netReader.readString();
        styleForm.leftIcon = netReader.readString();
        styleForm.left = netReader.readString();
        styleForm.leftHref = netReader.readString();
        styleForm.rightIcon = netReader.readString();
        styleForm.right = netReader.readString();
        styleForm.rightHref = netReader.readString();
        styleForm.hasSort = parseBoolean(""+ netReader.readInt());
        styleForm.animateTimer = netReader.readInt();
        styleForm.animateOneScreenTimer = netReader.readInt();
        styleForm.animateType = NdDataConst.AnimateType.toAnimateType(netReader.readInt());
        return styleForm;
    }

    /**
     * Decodes a WIN_EDIT item. maxLength is read before minLength, so the two must not be swapped.
     */
    private FormEntity.StyleForm14 parseStyleForm14(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm14 styleForm = new FormEntity.StyleForm14();
        styleForm.id = netReader.readString();
        styleForm.title = netReader.readString();
        styleForm.content = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.maxLength = netReader.readInt();
        styleForm.minLength = netReader.readInt();
        return styleForm;
    }

    /**
     * Decodes an INIT_PUSH item: nine strings, two ints, then a final string.
     */
    private FormEntity.StyleForm15 parseStyleForm15(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm15 styleForm = new FormEntity.StyleForm15();
        styleForm.id = netReader.readString();
        styleForm.title = netReader.readString();
        styleForm.subTitle = netReader.readString();
        styleForm.img = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.author = netReader.readString();
        styleForm.resID = netReader.readString();
        styleForm.resType = netReader.readString();
        styleForm.introduction = netReader.readString();
        styleForm.tagCount = netReader.readInt();
        styleForm.defaultSelCount = netReader.readInt();
        styleForm.adminRecommendUrl = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a COMMENT_APPROVE item. The user list is the last thing read, so nothing follows its
     * records.
     */
    private FormEntity.StyleForm16 parseStyleForm16(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm16 styleForm = new FormEntity.StyleForm16();
        styleForm.id = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.recordCount = netReader.readInt();
        int count = netReader.readInt();
        FormEntity.StyleForm16.ApproveUser approveUser;
        // A zero count leaves userItems null. A negative count gives an empty list.
        if(count != 0) {
            styleForm.userItems = new ArrayList<>();
            for(int i=0;i<count;i++){
                netReader.recordBegin();
                approveUser = new FormEntity.StyleForm16.ApproveUser();
                approveUser.title = netReader.readString();
                approveUser.href = netReader.readString();
                approveUser.isPrivate = parseBoolean(""+ netReader.readInt());
                styleForm.userItems.add(approveUser);
                netReader.recordEnd();
            }
        }
        return styleForm;
    }

    /**
     * Decodes a PYH_CONTENT item. Its counts are kept as strings, and one flag sits between them
     * and chapterID.
     */
    private FormEntity.StyleForm17 parseStyleForm17(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm17 styleForm = new FormEntity.StyleForm17();
        styleForm.id = netReader.readString();
        styleForm.title = netReader.readString();
        styleForm.subTitle = netReader.readString();
        styleForm.extendTitle = netReader.readString();
        styleForm.content = netReader.readString();
        styleForm.introduction = netReader.readString();
        styleForm.menuTitle = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.img = netReader.readString();
        styleForm.upCount = netReader.readString();
        styleForm.msgCount = netReader.readString();
        styleForm.rewardCoin = netReader.readString();
        styleForm.hasUpVote = parseBoolean(""+ netReader.readInt());
        styleForm.chapterID = netReader.readString();
        return styleForm;
    }

    /**
     * Decodes a RANK_LIST item: eight strings, a sort flag and a show type.
     */
    private FormEntity.StyleForm18 parseStyleForm18(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm18 styleForm = new FormEntity.StyleForm18();
        styleForm.id = netReader.readString();
        styleForm.img = netReader.readString();
        styleForm.title = netReader.readString();
        styleForm.subTitle = netReader.readString();
        styleForm.introduce = netReader.readString();
        styleForm.rightInfo = netReader.readString();
        styleForm.rightHref = netReader.readString();
        styleForm.href = netReader.readString();
        styleForm.hasSort = parseBoolean(""+ netReader.readInt());
        styleForm.showType = netReader.readInt();
        return styleForm;
    }

    /**
     * Decodes an ACTIVITY item. Forms of this style are always routed to fabList.
     */
    private FormEntity.StyleForm20 parseStyleForm20(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm20 styleForm = new FormEntity.StyleForm20();
        styleForm.id = netReader.readString();
        styleForm.activityID = netReader.readInt();
        styleForm.imgZipUrl = netReader.readString();
        styleForm.actionUrl = netReader.readString();
        styleForm.posLeft = netReader.readInt();
        styleForm.posTop = netReader.readInt();
        styleForm.animateInterval = netReader.readInt();
        styleForm.animateTimer = netReader.readInt();
        styleForm.repeatInterval = netReader.readInt();
        // Begin and end times arrive as strings and are converted by the inherited parseDate.
        styleForm.beginTime = parseDate(netReader.readString());
        styleForm.endTime = parseDate(netReader.readString());
        // Scaled by 1000 like tabCountDown, so 15 becomes 15000.
        styleForm.duration = netReader.readInt() * 1000;
        return styleForm;
    }

    /**
     * Decodes a USER_HEADER item: profile strings, a follow type, a self flag, a background URL,
     * then a counted child list.
     */
    private FormEntity.StyleForm21 parseStyleForm21(NetReader netReader){
        if(netReader == null){
            return null;
        }
        FormEntity.StyleForm21 styleForm = new FormEntity.StyleForm21();
        styleForm.id = netReader.readString();
        styleForm.nickName = netReader.readString();
        styleForm.headImgUrl = netReader.readString();
        styleForm.honorHtml = netReader.readString();
        styleForm.contactMeAction = netReader.readString();
        styleForm.followType = NdDataConst.FollowType.toFollowType(netReader.readInt());
        styleForm.isSelf = parseBoolean(""+ netReader.readInt());
        styleForm.blurBGUrl = netReader.readString();
        int count = netReader.readInt();
        FormEntity.StyleForm21.Child child;
        // A zero count leaves childList null. A negative count gives an empty list.
        if(count != 0) {
            styleForm.childList = new ArrayList<>();
            for(int i=0;i<count;i++){
                netReader.recordBegin();
                child = new FormEntity.StyleForm21.Child();
                child.title = netReader.readString();
                child.href = netReader.readString();
                child.unused = parseBoolean(""+ netReader.readInt());
                styleForm.childList.add(child);
                netReader.recordEnd();
            }
        }
        return styleForm;
    }

}
