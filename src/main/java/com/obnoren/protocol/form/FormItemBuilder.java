/*
 * Turns parsed style-form data into an ordered list of FormGroup objects for display. Each public
 * builder picks one entity list from NdStyleFormData (formList, fabList or overflowList) and
 * passes it to buildGroups. Header forms always come from the first entry of formList, through
 * collectHeaderForms. buildGroups sends every entity through createStyleItems to a per-style
 * factory, then either wraps a caption-less button entity in a standalone group or adds a section
 * to a GroupedTreeList found or created for the entity's groupIndex. A second pass marks the last
 * group and picks a selected section in each group from the semicolon-separated focus name; the
 * factories return null rather than an empty list when they produce nothing, and buildGroups tests
 * for that null.
 */
package com.obnoren.protocol.form;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnoren.protocol.action.item.ActionFormItem;
import com.obnoren.protocol.action.item.CommentHandler;
import com.obnoren.protocol.action.item.CommentListHolder;
import com.obnoren.protocol.action.item.FavoriteFlowerHandler;
import com.obnoren.protocol.action.item.Form10Item;
import com.obnoren.protocol.action.item.Form10ListItem;
import com.obnoren.protocol.action.item.Form11Item;
import com.obnoren.protocol.action.item.Form21Item;
import com.obnoren.protocol.action.item.Form2ListItem;
import com.obnoren.protocol.action.item.Form3Item;
import com.obnoren.protocol.action.item.Form4ListItem;
import com.obnoren.protocol.action.item.Form5Item;
import com.obnoren.protocol.action.item.GroupedTreeList;
import com.obnoren.protocol.action.item.NodeTree;
import com.obnoren.protocol.action.item.PayActionItem;
import com.obnoren.protocol.action.item.TimedFormHolder;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdDataConst.AlignType;
import com.obnoren.protocol.binary.NdDataConst.FormStyle;
import com.obnoren.protocol.binary.NdDataConst.HeroAreaType;
import com.obnoren.protocol.binary.NdDataConst.MockType;
import com.obnoren.protocol.binary.NdStyleFormData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 表单元素，嵌套构建
 */
public class FormItemBuilder implements FormEvents {

    /**
     * 缺省申请构造
     */
    public List<FormGroup> buildFormItems(@NonNull Date today, @NonNull NdStyleFormData formData, boolean rendering) {
        // The main form list supplies both the items and the headers, and its focusFormName drives
        // section selection. An empty replacement and null replicas mean no title items are
        // injected into TOP_TXT entities.
        return buildGroups("", null, today, formData.formList, collectHeaderForms(formData.formList), formData.focusFormName, rendering);
    }

    /**
     * FAB 申请构造
     */
    public List<FormGroup> buildFabItems(@NonNull Date today, @NonNull NdStyleFormData formData) {
        // Items come from fabList, but headers are still taken from formList. With an empty focus
        // name, every group that has sections ends up on section 0, and rendering is fixed to
        // false.
        return buildGroups("", null, today, formData.fabList, collectHeaderForms(formData.formList), "", false);
    }

    /**
     * Overflow 申请构造
     */
    public List<FormGroup> buildOverflowItems(@NonNull Date today, @NonNull NdStyleFormData formData) {
        // Same shape as the FAB builder but reading overflowList: headers from formList, no focus
        // name, and rendering false.
        return buildGroups("", null, today, formData.overflowList, collectHeaderForms(formData.formList), "", false);
    }

    /**
     * 带指定标题项的申请构造
     */
    public List<FormGroup> buildFormItemsWithFocus(String replacement, String[] replicas,
                                                   @NonNull Date today, @NonNull NdStyleFormData formData, boolean rendering) {
        // replicas are injected only into the first TOP_TXT entity that buildGroups meets, while
        // replacement is handed to every Form3Item built in this call.
        return buildGroups(replacement, replicas, today, formData.formList, collectHeaderForms(formData.formList), formData.focusFormName, rendering);
    }

    /**
     * 收集首个表单的头部数据
     */
    private List<FormEntity.StyleForm> collectHeaderForms(List<FormEntity> forms) {
        // Yields at most one header. The list stays empty when forms is null or empty, when the
        // first entity's style is not DETAIL_WEB, COMMENT or USER_HEADER, when that entity has no
        // data items, or when its first data item is null or reports a different style. Only index
        // 0 is inspected at both levels, so a matching item further down never becomes a header.
        List<FormEntity.StyleForm> headers = new ArrayList<>();

        if (forms != null && !forms.isEmpty()) {
            FormEntity first = forms.get(0);

            if (first != null && (first.style == FormStyle.DETAIL_WEB ||
                    first.style == FormStyle.COMMENT || first.style == FormStyle.USER_HEADER)) {
                if (first.dataItemList != null && !first.dataItemList.isEmpty()) {
                    FormEntity.StyleForm form = first.dataItemList.get(0);

                    if (form != null && form.getFormStyle() == first.style) {
                        // A StyleForm9 is kept only when its isCommentDetail flag is set; any
                        // other form class is kept once the style check above has passed.
                        if (form instanceof FormEntity.StyleForm9) {
                            FormEntity.StyleForm9 form9 = (FormEntity.StyleForm9) form;

                            if (form9.isCommentDetail) {
                                headers.add(form9);
                            }
                        } else {
                            headers.add(form);
                        }
                    }
                }
            }
        }
        // buildGroups passes this same list object to setStyleForms on every group it creates,
        // standalone button groups included.
        return headers;
    }

    /**
     * 表单元素分组嵌套
     */
    private List<FormGroup> buildGroups(String replacement, String[] replicas, Date today, List<FormEntity> forms,
                                        List<FormEntity.StyleForm> headers, String focusFormName, boolean rendering) {
        // Returns an empty list when forms is null or empty; the selection pass below then finds
        // no groups to work on.
        List<FormGroup> groups = new ArrayList<>();

        if (forms != null && !forms.isEmpty()) {
            // Sampled once per call, so every ItemListener built below shares this server time,
            // paired with today's millis and the entity's own tabCountDown.
            long serverTime = System.currentTimeMillis();
            // Works as a one-shot flag. Because of the && short-circuit, compareAndSet runs only
            // for TOP_TXT entities, and only the first of them sees it succeed and receives
            // replicas; later TOP_TXT entities get null. With entities TOP_IMG, TOP_TXT, TOP_TXT,
            // only the second entity gets the replica titles.
            AtomicBoolean hit = new AtomicBoolean(false);

            // 遍历所有数据集
            for (FormEntity form : forms) {
                FormStyle style = form.style;
                int column = form.rowCol;
                List<FormEntity.StyleForm> formList = form.dataItemList;
                // A null result means the style has no factory or its factory produced nothing,
                // and that null decides which branch below runs.
                List<FormItem> items = createStyleItems(replacement, style == FormStyle.TOP_TXT && hit.compareAndSet(false, true) ? replicas : null,
                        style, column, formList, headers);

                // 无标题且无项时，仅按钮部件单独成组
                if (TextUtils.isEmpty(form.caption) && items == null) {
                    // Reached only for an entity with no caption and no items. Only an
                    // OPT_WIDGET_BUTTON entity can still form a group here, which happens when
                    // every button mapped to no item in createOptButtonItems (for example all
                    // TAB_ASSORT). Any other caption-less empty entity is skipped.
                    if (items == null && style == FormStyle.OPT_WIDGET_BUTTON) {
                        FormGroup item = createOptWidgetButton(formList, rendering);

                        if (item != null) {
                            item.setStyleForms(headers);
                            groups.add(item);
                        }
                    }
                } else {
                    // Entered when the entity has a caption or produced items. A captioned entity
                    // with null items still becomes a section, and items with an empty caption
                    // still join a group.
                    FormGroup group = null;

                    // 查找已知分组
                    for (FormGroup search : groups) {
                        // Linear search over every group built so far, standalone button groups
                        // included. The first group whose matchesStyle accepts this groupIndex
                        // takes the section, so non-adjacent entities can land in the same group.
                        if (search.matchesStyle(form.groupIndex)) {
                            group = search;
                            break;
                        }
                    }

                    // 创建新增分组，附加至尾
                    if (group == null) {
                        // A new group is appended at the end, so group order follows the first
                        // appearance of each groupIndex. onFoldChanged gets true only when the
                        // creating entity is CENTER-aligned, and later entities joining the group
                        // never change it.
                        group = new GroupedTreeList(form.groupIndex, rendering);
                        group.setStyleForms(headers);
                        group.onFoldChanged(form.alignType == AlignType.CENTER);
                        groups.add(group);
                    }

                    // 向分组表中填充
                    ViewContext context = new ViewContext(form.caption, form.subCaption);
                    ItemListener listener = new ItemListener(serverTime, today.getTime(), form.tabCountDown);
                    ActionState stateTab = new ActionState(form.tabButtonCaption, form.tabButtonAction, 0);
                    int size = items != null ? items.size() : 0;
                    int total = form.recordCount;
                    FormItem target = items != null && size != 0 ? items.get(size - 1) : null;
                    // The list button is enabled only when the last item's getViewType() is 10. No
                    // items means it stays disabled.
                    boolean summitAuth = target != null ? target.getViewType() == 10 : false;
                    // The third argument is 1 when items exist and 0 otherwise. recordValues then
                    // gets the shown item count and the entity's recordCount: 3 items with
                    // recordCount 20 give (3, 20), and a captioned entity with null items gives
                    // (0, recordCount).
                    ActionState stateList = new ActionState("", form.listButtonAction, size != 0 ? 1 : 0, 1);

                    stateList.setEnabled(summitAuth);
                    stateList.recordValues(size, total);
                    // items may be null here, for a captioned entity whose style produced nothing;
                    // appendToTabIndexInGroup is passed through untouched.
                    group.addSection(context, form.appendToTabIndexInGroup, items, listener, stateTab, stateList);
                }
            }
        }

        // 焦点表单名以";"分隔，按分组顺序对应
        String[] activeTabs;

        // TextUtils.split keeps empty fields, so "A;;B" yields three names, and the middle group
        // gets an empty name, which skips caption matching.
        if (!TextUtils.isEmpty(focusFormName)) {
            activeTabs  = TextUtils.split(focusFormName, ";");
        } else {
            activeTabs = null;
        }

        // 逐组设置选中项
        int count = groups.size();
        String tabName;

        for (int i = 0; i < count; i++) {
            FormGroup group = groups.get(i);

            // Only the last group gets true; with no groups the loop does nothing.
            group.setPaused(i == (count - 1));

            // 多于一项的分组分页表，才应判断解析值
            if (group.getSectionCount() > 1) {
                // Names are matched by each group's position in the full list, single-section
                // groups included. For "X;Y", a one-section first group consumes "X" unused and
                // the second group is matched against "Y".
                if (activeTabs != null && activeTabs.length > i) {
                    tabName = activeTabs[i];
                } else {
                    tabName = null;
                }

                // 按标题匹配选中项
                if (!TextUtils.isEmpty(tabName)) {
                    int limit = group.getSectionCount();

                    for (int j = 0; j < limit; j++) {
                        ActionGroup subGroup = group.getSection(j);

                        if (subGroup != null) {
                            ViewContext root = subGroup.getRoot();

                            if (root != null) {
                                // The first section whose root caption equals the name is
                                // selected. TextUtils.equals tolerates a null caption, and a name
                                // that matches nothing leaves the selection as it was.
                                if (TextUtils.equals(tabName, root.getCaption())) {
                                    group.setSelected(j);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // 未选中时默认选第一项
            if (group.getSectionCount() > 0 && group.getSelected() == -1) {
                // Relies on getSelected() returning -1 while nothing is selected. A single-section
                // group skips name matching and is set to section 0 here whenever it has no
                // selection yet.
                group.setSelected(0);
            }
        }
        return groups;
    }

    /**
     * 按样式创建表单项
     */
    private List<FormItem> createStyleItems(String replacement, String[] replicas, FormStyle style,
                                            int column, List<FormEntity.StyleForm> formList, List<FormEntity.StyleForm> headers) {
        // Styles without a case here, and ACTIVITY, whose factory returns null for every input,
        // yield null, which buildGroups treats as an entity without items. replacement and
        // replicas are used only by the TOP_TXT factory.
        switch (style) {
            case WIN_AD:
                return createWinAdItems(formList);
            case TOP_IMG:
                return createTopImgItems(column, formList);
            case TOP_TXT:
                return createTopTxtItems(column, replacement, replicas, formList);
            case WIN_MIX:
                return createWinMixItems(column, formList);
            case WIN_MESSAGE:
                return createWinMessageItems(formList);
            case OPT_WIDGET_BUTTON:
                return createOptButtonItems(column, formList);
            case DETAIL_WEB:
                return createDetailWebItems(formList);
            case COMMENT:
                return createCommentItems(formList);
            case DETAIL_HERO:
                return createDetailHeroItems(column, formList);
            case LINEAR_SCROLLING:
                return createLinearScrollItems(formList);
            case ACTIVITY:
                return createActivityItems(formList);

            case USER_HEADER:
                return createUserHeaderItems(formList);

            default:
                return null;
        }
    }

    /**
     * 广告：合并为单一数据项
     */
    private List<FormItem> createWinAdItems(List<FormEntity.StyleForm> formList) {
        // Every WIN_AD form in the list is merged into one TimedFormHolder with ordinal 0. Forms
        // of other styles are ignored, and the cast requires WIN_AD forms to be StyleForm1
        // instances.
        TimedFormHolder item = null;

        if (formList != null && !formList.isEmpty()) {
            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.WIN_AD) {
                    FormEntity.StyleForm1 form1 = (FormEntity.StyleForm1) form;

                    if (item == null) {
                        item = new TimedFormHolder();
                        item.setOrdinal(0);
                    }

                    item.addForm(form1);
                }
            }
        }
        // Arrays.asList returns a fixed-size list, so this single-item result cannot be grown
        // afterwards, unlike the ArrayList results of the per-item factories.
        return item != null ? Arrays.asList(new FormItem[] { item }) : null;
    }

    /**
     * 图文：合并为单一数据项
     */
    private List<FormItem> createTopImgItems(int column, List<FormEntity.StyleForm> formList) {
        // Same merging as the advertisement factory: all TOP_IMG forms go into one Form2ListItem
        // built with the entity's column count.
        Form2ListItem item = null;

        if (formList != null && !formList.isEmpty()) {
            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.TOP_IMG) {
                    FormEntity.StyleForm2 form2 = (FormEntity.StyleForm2) form;

                    if (item == null) {
                        item = new Form2ListItem(column);
                        item.setOrdinal(0);
                    }

                    item.addForm(form2);
                }
            }
        }
        return item != null ? Arrays.asList(new FormItem[] { item }) : null;
    }

    /**
     * 文字标题
     */
    private List<FormItem> createTopTxtItems(int column, String replacement, String[] replicas, List<FormEntity.StyleForm> formList) {
        // Builds replica titles first, then data titles whose left text is not among the replicas,
        // then blank fillers, with ordinals numbered across all three. With replicas ["A","B"],
        // data lefts "B","C" and column 2: A gets 0, B gets 1, data "B" is skipped, C gets 2, and
        // one blank gets 3, giving four items. Duplicates inside the data itself are all kept, and
        // replicas are ignored entirely when formList is null or empty.
        List<FormItem> items = null;

        if (formList != null && !formList.isEmpty()) {
            int step = 0;
            List<String> replicaList;

            if (replicas != null) {
                // contains below compares with equals, so a null left text matches only a null
                // replica.
                replicaList = Arrays.asList(replicas);
            } else {
                replicaList = new ArrayList<>();
            }

            // 先加入指定的标题项
            for (String content : replicaList) {
                FormEntity.StyleForm3 form3 = new FormEntity.StyleForm3();
                // A synthetic form carries only the left text; its other fields stay at their
                // defaults.
                form3.left = content;

                if (items == null) {
                    items = new ArrayList<>();
                }

                FormItem item = new Form3Item(form3, replacement, column);
                item.setOrdinal(step++);
                items.add(item);
            }

            // 再加入未与指定标题重复的项
            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.TOP_TXT) {
                    FormEntity.StyleForm3 form3 = (FormEntity.StyleForm3) form;
                    boolean predicted = !replicaList.contains(form3.left);

                    if (predicted) {
                        if (items == null) {
                            items = new ArrayList<>();
                        }

                        FormItem item = new Form3Item(form3, replacement, column);
                        item.setOrdinal(step++);
                        items.add(item);
                    }
                }
            }

            // 填充空项，补齐为列数的整数倍
            if (column > 1 && items != null && !items.isEmpty()) {
                // Padding happens only when column exceeds 1. With column 3 and 4 items, 4 % 3 =
                // 1, so gap = 2 and the list grows to 6; with 6 items nothing is added.
                int count = items.size();

                if ((count % column) != 0) {
                    int gap = column - (count % column);

                    for (int i = 0; i < gap; i++) {
                        FormItem item = new Form3Item(new FormEntity.StyleForm3(), replacement, column);
                        item.setOrdinal(step++);
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * 功能窗口
     */
    private List<FormItem> createWinMixItems(int column, List<FormEntity.StyleForm> formList) {
        // With more than one column, all WIN_MIX forms merge into a single Form4ListItem, and
        // column plays no further part. With column 1, 0 or negative, each form becomes its own
        // PayActionItem with consecutive ordinals.
        List<FormItem> items = null;

        if (formList != null && !formList.isEmpty()) {
            if (column > 1) {
                Form4ListItem item4 = null;

                for (FormEntity.StyleForm form : formList) {
                    if (form.getFormStyle() == FormStyle.WIN_MIX) {
                        FormEntity.StyleForm4 form4 = (FormEntity.StyleForm4) form;

                        if (item4 == null) {
                            item4 = new Form4ListItem();
                            item4.setOrdinal(0);
                        }

                        item4.addForm(form4);
                    }
                }

                if (item4 != null) {
                    items = Arrays.asList(new FormItem[] { item4 });
                }
            } else {
                int step = 0;

                for (FormEntity.StyleForm form : formList) {
                    if (form.getFormStyle() == FormStyle.WIN_MIX) {
                        FormEntity.StyleForm4 form4 = (FormEntity.StyleForm4) form;

                        if (items == null) {
                            items = new ArrayList<>();
                        }

                        FormItem item = new PayActionItem(form4);
                        item.setOrdinal(step++);
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * 消息框
     */
    private List<FormItem> createWinMessageItems(List<FormEntity.StyleForm> formList) {
        // One Form5Item per WIN_MESSAGE form, with ordinals counting only matching forms.
        List<FormItem> items = null;

        if (formList != null && !formList.isEmpty()) {
            int step = 0;

            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.WIN_MESSAGE) {
                    FormEntity.StyleForm5 form5 = (FormEntity.StyleForm5) form;

                    if (items == null) {
                        items = new ArrayList<>();
                    }

                    FormItem item = new Form5Item(form5);
                    item.setOrdinal(step++);
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * 按钮部件
     */
    private List<FormItem> createOptButtonItems(int column, List<FormEntity.StyleForm> formList) {
        // Each button's mockType picks the view type handed to ActionFormItem. PYH_BAR,
        // TAB_ASSORT, DETAIL_COMMENT_REWARD, CHAT_RFFF, both ZERO_SCREEN types and any unlisted
        // type produce nothing. step advances only for created items, so ordinals stay consecutive
        // over skipped buttons, and the result is null when every button was skipped.
        List<FormItem> items = null;

        if (formList != null && !formList.isEmpty()) {
            int step = 0;

            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.OPT_WIDGET_BUTTON) {
                    FormEntity.StyleForm7 form6 = (FormEntity.StyleForm7) form;
                    ActionFormItem item;

                    // 按按钮类型决定展示样式，部分类型不生成项
                    switch (form6.mockType) {
                        case TAB_HOME:
                            item = new ActionFormItem(form6, column, 17);
                            break;
                        case PYH_BAR:
                            item = null;
                            break;
                        case TAB_COOPERATE:
                            item = new ActionFormItem(form6, column, 18);
                            break;
                        case TAB_ASSORT:
                            item = null;
                            break;

                        case DETAIL_FLOWER_EGG:
                            item = new ActionFormItem(form6, column, 15);
                            break;
                        case DETAIL_RPRCO:
                            item = new ActionFormItem(form6, column, 16);
                            break;
                        case DETAIL_COMMENT_REWARD:
                            item = null;
                            break;

                        case CHAT_RFFF:
                            item = null;
                            break;

                        case ZERO_SCREEN_RECTANGLE:
                            item = null;
                            break;

                        case ZERO_SCREEN_SQUARE:
                            item = null;
                            break;

                        case OVERFLOW_MENU:
                            item = new ActionFormItem(form6, column, 1002);
                            break;

                        default:
                            item = null;
                            break;
                    }

                    if (item != null) {
                        item.setOrdinal(step++);

                        if (items == null) {
                            items = new ArrayList<>();
                        }

                        items.add(item);
                    }
                }
            }

            // 填充空项，沿用首项样式，补齐为列数的整数倍
            if (column > 1 && items != null && !items.isEmpty()) {
                int count = items.size();
                // Fillers copy the first item's view type even when later items differ. With
                // column 4 and TAB_HOME, TAB_HOME, OVERFLOW_MENU there are 3 items and a gap of 1,
                // so one filler with an empty StyleForm7 is built with 17.
                int style = items.get(0).getViewType();

                if ((count % column) != 0) {
                    int gap = column - (count % column);

                    for (int i = 0; i < gap; i++) {
                        FormItem item = new ActionFormItem(new FormEntity.StyleForm7(), column, style);
                        item.setOrdinal(step++);
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * 网页详情
     */
    private List<FormItem> createDetailWebItems(List<FormEntity.StyleForm> formList) {
        // Only the first DETAIL_WEB form is used; the loop breaks after it, so any later ones are
        // ignored.
        FavoriteFlowerHandler handler = null;

        if (formList != null && !formList.isEmpty()) {
            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.DETAIL_WEB) {
                    FormEntity.StyleForm8 form1 = (FormEntity.StyleForm8) form;

                    handler = new FavoriteFlowerHandler(form1);
                    handler.setOrdinal(0);
                    break;
                }
            }
        }
        return handler != null ? Arrays.asList(new FormItem[] { handler }) : null;
    }

    /**
     * 评论
     */
    private List<FormItem> createCommentItems(List<FormEntity.StyleForm> formList) {
        // One CommentHandler per COMMENT form, with ordinals counting only matching forms.
        List<FormItem> items = null;

        if (formList != null && !formList.isEmpty()) {
            int step = 0;

            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.COMMENT) {
                    FormEntity.StyleForm9 form9 = (FormEntity.StyleForm9) form;

                    if (items == null) {
                        items = new ArrayList<>();
                    }

                    FormItem item = new CommentHandler(form9);
                    item.setOrdinal(step++);
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * 详情区域
     */
    private List<FormItem> createDetailHeroItems(int column, List<FormEntity.StyleForm> formList) {
        // In the first pass, HERO_LOGIN forms become a Form10Item with a column count of 1.
        // HERO_MORE_INFO forms become a Form10Item and HERO_HOT_SEARCH forms a Form11Item, both
        // using the entity's column. HERO_MORE, HERO_PRAISE and any other type produce nothing in
        // this pass.
        List<FormItem> items = null;

        if (formList != null && !formList.isEmpty()) {
            int step = 0;

            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.DETAIL_HERO) {
                    FormEntity.StyleForm10 form10 = (FormEntity.StyleForm10) form;
                    FormItem item;

                    switch (form10.heroAreaType) {
                        case HERO_LOGIN:
                            if (items == null) {
                                items = new ArrayList<>();
                            }

                            item = new Form10Item(1, form10);
                            item.setOrdinal(step++);
                            items.add(item);
                            break;

                        case HERO_MORE:
                            break;

                        case HERO_MORE_INFO:
                            if (items == null) {
                                items = new ArrayList<>();
                            }

                            item = new Form10Item(column, form10);
                            item.setOrdinal(step++);
                            items.add(item);
                            break;

                        case HERO_HOT_SEARCH:
                            if (items == null) {
                                items = new ArrayList<>();
                            }

                            item = new Form11Item(column, form10);
                            item.setOrdinal(step++);
                            items.add(item);
                            break;

                        case HERO_PRAISE:
                            break;

                        default:
                            break;
                    }
                }
            }

            // 没有生成单项且首项为HERO_MORE时，合并为列表项
            if (items == null && !formList.isEmpty()) {
                // This fallback applies only when the first pass produced nothing and the very
                // first form is a HERO_MORE hero form. If the list starts with any other form,
                // nothing is merged, even when HERO_MORE forms follow.
                FormEntity.StyleForm form = formList.get(0);

                if (form.getFormStyle() == FormStyle.DETAIL_HERO) {
                    FormEntity.StyleForm10 form10 = (FormEntity.StyleForm10) form;

                    if (form10.heroAreaType == HeroAreaType.HERO_MORE) {
                        Form10ListItem base = new Form10ListItem(column);

                        base.setOrdinal(0);

                        if (items == null) {
                            items = new ArrayList<>();
                        }

                        items.add(base);

                        for (FormEntity.StyleForm form1 : formList) {
                            if (form1.getFormStyle() == FormStyle.DETAIL_HERO) {
                                // Every DETAIL_HERO form joins the merged item whatever its
                                // heroAreaType, so HERO_PRAISE forms after the leading HERO_MORE
                                // are included too.
                                base.addForm((FormEntity.StyleForm10) form1);
                            }
                        }
                    }
                }
            }

            // 填充空项，沿用首项样式，补齐为列数的整数倍
            if (items != null && !items.isEmpty()) {
                FormItem first = items.get(0);
                // Padding width comes from the first item's own getColumnCount, not from the
                // column argument.
                int span = first.getColumnCount();
                int count = items.size();
                int style = first.getViewType();

                if (span > 1 && (count % span) != 0) {
                    int gap = span - (count % span);

                    for (int i = 0; i < gap; i++) {
                        FormItem item;

                        // Only view types 9 and 11 get fillers, built with empty StyleForm10 data;
                        // for any other view type the loop runs but adds nothing. With span 3 and
                        // 4 items the gap is 2, so two fillers are appended.
                        switch (style) {
                            case 9:
                                item = new Form10Item(span, new FormEntity.StyleForm10());
                                item.setOrdinal(step++);
                                items.add(item);
                                break;
                            case 11:
                                item = new Form11Item(span, new FormEntity.StyleForm10());
                                item.setOrdinal(step++);
                                items.add(item);
                                break;
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * 跑马灯
     */
    private List<FormItem> createLinearScrollItems(List<FormEntity.StyleForm> formList) {
        // Only the first LINEAR_SCROLLING form sets the holder's icon, timers and direction. Every
        // matching form, the first included, is then added as a reply, and later forms' timer and
        // direction values are ignored.
        CommentListHolder item = null;

        if (formList != null && !formList.isEmpty()) {
            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.LINEAR_SCROLLING) {
                    FormEntity.StyleForm13 form13 = (FormEntity.StyleForm13) form;

                    if (item == null) {
                        // 滚动方向：0 左，1 右，2 上，3 下
                        int direction = 0;

                        switch (form13.animateType) {
                            case TO_LEFT:
                                direction = 0;
                                break;
                            case TO_RIGHT:
                                direction = 1;
                                break;
                            case TO_TOP:
                                direction = 2;
                                break;
                            case TO_BOTTOM:
                                direction = 3;
                                break;
                        }

                        // Both timers are multiplied by 1000 before use, so an animateTimer of 3
                        // becomes 3000. An animateType outside the four cases keeps direction 0.
                        item = new CommentListHolder(form13.leftIcon, form13.animateOneScreenTimer * 1000,
                                form13.animateTimer * 1000, direction);
                        item.setOrdinal(0);
                    }

                    if (item != null) {
                        item.addReply(form13);
                    }
                }
            }
        }
        return item != null ? Arrays.asList(new FormItem[] { item }) : null;
    }

    /**
     * 活动
     */
    private List<FormItem> createActivityItems(List<FormEntity.StyleForm> formList) {
        // Returns null for every input, so ACTIVITY entities never contribute items, and the loop
        // has no effect on the result.
        if (formList != null && !formList.isEmpty()) {
            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.ACTIVITY) {
                }
            }
        }
        return null;
    }

    /**
     * 用户信息
     */
    private List<FormItem> createUserHeaderItems(List<FormEntity.StyleForm> formList) {
        // Only the first USER_HEADER form is used, as a single Form21Item with ordinal 0.
        Form21Item form21 = null;

        if (formList != null && !formList.isEmpty()) {
            for (FormEntity.StyleForm form : formList) {
                if (form.getFormStyle() == FormStyle.USER_HEADER) {
                    FormEntity.StyleForm21 target = (FormEntity.StyleForm21) form;

                    form21 = new Form21Item(target);
                    form21.setOrdinal(0);
                    break;
                }
            }
        }
        return form21 != null ? Arrays.asList(new FormItem[] { form21 }) : null;
    }

    /**
     * 按钮部件单独成组（按首项类型区分）
     */
    private FormGroup createOptWidgetButton(List<FormEntity.StyleForm> formList, boolean rendering) {
        // The first form alone decides the group type. TAB_ASSORT or DETAIL_COMMENT_REWARD gives a
        // NodeTree built with 23, and CHAT_RFFF one built with 24; both get onFoldChanged(true).
        // Any other first form, including PYH_BAR or a ZERO_SCREEN type, gives null, and
        // buildGroups then drops the entity.
        FormGroup section = null;

        if (formList != null && !formList.isEmpty()) {
            FormEntity.StyleForm form = formList.get(0);

            if (form.getFormStyle() == FormStyle.OPT_WIDGET_BUTTON) {
                FormEntity.StyleForm7 form7 = (FormEntity.StyleForm7) form;

                if (form7.mockType == MockType.TAB_ASSORT || form7.mockType == MockType.DETAIL_COMMENT_REWARD) {
                    section = new NodeTree(0, rendering, 23);
                    section.onFoldChanged(true);
                } else if (form7.mockType == MockType.CHAT_RFFF) {
                    section = new NodeTree(0, rendering, 24);
                    section.onFoldChanged(true);
                }
            }

            // 填充按钮项
            if (section != null) {
                for (FormEntity.StyleForm next : formList) {
                    // 按钮部件风格，才填充
                    if (next.getFormStyle() == FormStyle.OPT_WIDGET_BUTTON) {
                        FormEntity.StyleForm7 form7 = (FormEntity.StyleForm7) next;

                        // Each OPT_WIDGET_BUTTON form becomes its own section holding only its
                        // caption and an ActionState built from its href, with no items or
                        // listener. This holds even when its mockType differs from the first
                        // form's, and tab index 0 is passed for all of them.
                        section.addSection(new ViewContext(form7.caption, null), 0, null, null, new ActionState("", form7.href, 1));
                    }
                }
            }
        }
        return section;
    }
}
