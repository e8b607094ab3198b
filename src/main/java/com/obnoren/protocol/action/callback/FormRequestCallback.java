/*
 * Turns a loaded form page into FormItems and stores them in pageState under pageId, on request
 * type 1 with requestType as the pos. Each root group's items are tagged with pageId and
 * sourceType and appended in order to one flat list. The last group may also add a CommentItem and
 * sets the section range from its type2 1 action. A missing or empty result stores an empty list
 * and calls refreshSection, which the non-empty path does not call.
 */
package com.obnoren.protocol.action.callback;

import android.support.annotation.NonNull;

import com.obnoren.protocol.binary.NdStyleFormData;
import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.FormItemBuilder;
import com.obnoren.protocol.form.ViewContext;
import com.obnoren.protocol.action.item.CommentItem;
import com.obnoren.protocol.image.ResponseCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 加载Form表格集合的回调
 */
public abstract class FormRequestCallback implements ResponseCallback<NdStyleFormData> {

    private FormItem handler;
    private FormGroup pageState;
    private int pageId;
    private int sourceType;
    private int variant;
    private int requestType;

    /**
     * On both outcomes the handler gets bindData first, then onComplete runs, then
     * recordValues.
     */
    public FormRequestCallback(@NonNull FormItem handler, @NonNull FormGroup pageState, int pageId,
                               int sourceType, int variant, int requestType) {
        this.handler = handler;
        this.pageState = pageState;
        this.pageId = pageId;
        this.sourceType = sourceType;
        this.variant = variant;
        this.requestType = requestType;
    }

    private void notifyResult(boolean result) {
        handler.bindData(1, requestType, result);
    }

    private void notifyFinished() {
        handler.recordValues(1, requestType);
    }

    @Override
    public void onError(String url, Object entity, Exception error) {

        notifyResult(false);
        onComplete();
        notifyFinished();
    }

    @Override
    public void onSuccess(final String url, Object entity, Date date, final NdStyleFormData dataObject, boolean fromCache) {

        notifyResult(true);

        // rootGroups stays null when dataObject is null, which sends control to the empty-list
        // branch below.
        List<FormGroup> rootGroups = null;
        if (dataObject != null) {
            rootGroups = new FormItemBuilder().buildFormItems(date, dataObject, true);
        }

        if (rootGroups != null && !rootGroups.isEmpty()) {

            final List<FormItem> filteredItems = new ArrayList<>();
            final int rootsSize = rootGroups.size();

            for (int i = 0; i < rootsSize; i++) {
                FormGroup group = rootGroups.get(i);
                // Only the last root group is checked for the comment entry and the section range;
                // earlier groups just contribute their items.
                if (i == rootsSize - 1) {

                    final ActionGroup selectedSection = group.getSelectedSection();
                    // A CommentItem is added only when the page state is folded, has view type 23,
                    // variant is 0, and the section's first item has view type 6, 25 or 26.
                    // CommentHandler reports 25 or 26 for non-reply comments. The entry goes in
                    // just before the last group's own items.
                    if (pageState != null && pageState.isFolded() && pageState.getViewType() == 23 && variant == 0) {
                       final FormItem frontItem = selectedSection.getFirstItem();
                        if (frontItem != null
                                && (frontItem.getViewType() == 6 || frontItem.getViewType() == 25 || frontItem.getViewType() == 26)) {

                            final ViewContext commentSource = selectedSection.getRoot();
                            final ActionState commentAction = selectedSection.getAction(0);

                            final CommentItem customIndexItem = new CommentItem(commentSource, commentAction);
                            // Tagged like the other items so it carries the same page index and
                            // comment type.
                            customIndexItem.setIndexWithFlag(pageId, sourceType);
                            filteredItems.add(customIndexItem);
                        }
                    }

                    // getAction returns null when the selected section holds no type2 1 action;
                    // the range is then left unset.
                    final ActionState rightLoadMoreAction = selectedSection.getAction(1);
                    if (rightLoadMoreAction != null) {
                        // Both ends are clamped to at least 0; for example 20 items and a max
                        // value of 100 give the range 20 to 100.
                        final int firstIndex = Math.max(group.getItemCount(), 0);
                        final int lastIndex = Math.max(rightLoadMoreAction.getMaxValue(), 0);
                        pageState.setSectionRange(pageId, firstIndex, lastIndex);
                    }

                }

                // setIndexWithFlag lets each item derive its own state from the page, such as
                // CommentHandler's comment type from sourceType.
                for (int j = 0, s = group.getItemCount(); j < s; j++) {
                    FormItem item = group.getItem(j);
                    item.setIndexWithFlag(pageId, sourceType);
                    filteredItems.add(item);
                }
            }

            pageState.updateSection(pageId, filteredItems);
        } else {
            final List<FormItem> list = new ArrayList<>();
            pageState.updateSection(pageId, list);
            pageState.refreshSection(pageId);
        }

        onComplete();
        notifyFinished();
    }

    protected abstract void onComplete();
}
