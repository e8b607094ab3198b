/*
 * Maps a ranking level to a background drawable for two ranking list styles.
 */
package com.obnoren.shop.adapter.impl;

import com.obnoren.shop.R;

/**
 * 排行榜背景
 */
class SortBackgrounds {

    /**
     * Levels 1 to 3 get their own background. Any other level, such as 0, a negative number, or 4
     * and above, falls back to the fourth one.
     */
    public static int heroReaderSortBg(int level) {
        int bg = R.drawable.shop_hero_reader_sort_bg_4;
        switch (level) {
            case 1:
                bg = R.drawable.shop_hero_reader_sort_bg_1;
                break;
            case 2:
                bg = R.drawable.shop_hero_reader_sort_bg_2;
                break;
            case 3:
                bg = R.drawable.shop_hero_reader_sort_bg_3;
                break;
        }
        return bg;
    }

    /**
     * Same mapping as heroReaderSortBg: 2 gives bg_2 and 7 gives bg_4.
     */
    public static int topTxtSortBg(int level) {
        int bg = R.drawable.shop_top_txt_sort_bg_4;
        switch (level) {
            case 1:
                bg = R.drawable.shop_top_txt_sort_bg_1;
                break;
            case 2:
                bg = R.drawable.shop_top_txt_sort_bg_2;
                break;
            case 3:
                bg = R.drawable.shop_top_txt_sort_bg_3;
                break;
        }
        return bg;
    }
}
