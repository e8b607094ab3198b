package com.obnoren.protocol.view;

/**
 * An item that reports its view type, view style and enabled state.
 */
public interface ViewItem {
    /**
     * Size is checked first, so a lone item gets 1 rather than 2; with five items, position 4 gets
     * 4.
     */
    StyleResolver DEFAULT_STYLER = new StyleResolver() {
        @Override
        public int resolve(int position, int size) {
            // 1: only item, 2: first item, 4: last item, 3: any other item
            return  size == 1 ? 1 :
                    position == 0 ? 2 :
                    position == size -1 ? 4 : 3;
        }
    };

    interface StyleResolver {
        int resolve(int position, int count);
    }
    interface PeekCallback {
        int peek(int position, int preview);
    }
    int getViewType();
    boolean isEnabled();

    int getViewStyle();
}
