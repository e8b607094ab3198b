/*
 * Turns search data into form groups for the search list: recent keywords become one collapsible
 * section, and hot-search entries become a section padded to an even count under a tab header with
 * a more link. Each builder returns a one-element list, or null when its input is null or empty.
 * Each also selects section 0 so the group shows rows at once.
 */
package com.obnoren.search.section;

import android.content.Context;

import com.obnoren.protocol.action.item.Form11Item;
import com.obnoren.protocol.action.item.Form3Item;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdHotSearchData;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.FormItemBuilder;
import com.obnoren.protocol.form.ViewContext;
import com.obnoren.shop.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SearchSectionBuilder extends FormItemBuilder {

    public List<FormGroup> buildKeywordSection(String tag, String[] keywords) {
        FormGroup group = null;
        if (keywords != null && keywords.length > 0) {
            // Collapsible, so unless the group is cacheable the list starts trimmed to two
            // keywords, with a show-all or clear row after them.
            group = new CollapsibleGroup(0, false, true);
            List<FormItem> items = new ArrayList<>();
            int index = 0;
            for (String keyword : keywords) {
                FormEntity.StyleForm3 entity = new FormEntity.StyleForm3();
                entity.left = keyword;
                FormItem<Object> form3 = new Form3Item(entity, tag, true, 1);
                // The index is the keyword's position in the input array.
                form3.setIndex(index);
                items.add(form3);
                ++index;
            }
            group.addSection(null, 0, items, null);
            group.setSelected(0);
        }
        return group != null ? Arrays.asList(group) : null;
    }

    public List<FormGroup> buildHotSearchSection(Context context, Date timestamp, NdHotSearchData hotSearchData) {
        FormGroup group = null;
        if (hotSearchData != null && hotSearchData.searchHotList != null && !hotSearchData.searchHotList.isEmpty()) {
            group = new HotSearchGroup(0, false);
            group.setPaused(true);
            List<FormItem> items = new ArrayList<>();
            int index = 0;
            for (NdHotSearchData.HotKey hotKey : hotSearchData.searchHotList) {
                FormEntity.StyleForm10 entity = new FormEntity.StyleForm10();
                entity.userAccount = hotKey.name;
                entity.isShowHot = hotKey.isShowHot;
                entity.href = hotKey.href;
                FormItem<Object> form = new Form11Item(2, entity);
                form.setIndex(index);
                items.add(form);
                ++index;
            }
            if (items != null && !items.isEmpty()) {
                int count = items.size();
                // 空位
                if (count % 2 != 0) {
                    int emptyCount = 2 - count % 2;
                    for (int i = 0; i < emptyCount; ++i) {
                        // 空位
                        FormEntity.StyleForm10 entity = new FormEntity.StyleForm10();
                        FormItem<Object> form = new Form11Item(2, entity);
                        form.setIndex(index);
                        items.add(form);
                        ++index;
                    }
                }
            }
            // The list title becomes the tab caption, and the single action carries the localized
            // overflow label as key and moreUrl as URL, which the title holder shows only when
            // both are non-empty.
            ViewContext vc = new ViewContext(hotSearchData.title, "");
            String overflow = context.getResources().getString(R.string.shop_overflow);
            group.addSection(vc, 0, items, null, new ActionState(overflow, hotSearchData.moreUrl, 0));
            group.setSelected(0);
        }
        return group != null ? Arrays.asList(group) : null;
    }
}
