/*
 * Compares the names of files, zip entries and bookshelf items character by character. CJK
 * ideographs are ordered by a weight table, and other characters by code with letter case folded.
 * The table is static and filled once from the raw pinyin resource, so every instance shares it
 * after the first successful load. Bookshelf directories come before files; other object pairs are
 * compared by their String.valueOf text.
 */
package com.cloud.reader.browser.sort;

import android.content.res.Resources;
import android.util.Log;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookshelf.item.BookShelfItem;
import com.toutiao.reader.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class PinyinComparator implements SortableComparator<Object>
{

    /**
     * Holds one short per character from U+4E00 to U+9FA5, indexed by the character minus U+4E00:
     * 0x9FA5 - 0x4E00 + 1 = 20902 entries.
     */
    private static short[] pinyinTable = new short[20902];
    private static boolean tableLoaded = false;

    public PinyinComparator()
    {
        try
        {
            // A failed read is logged and leaves tableLoaded false, so the next construction tries
            // again; entries read before the failure stay in the table.
            if (!tableLoaded)
            {
                Resources res = ApplicationInit.appContext.getResources();
                InputStream inputStream = res.openRawResource(R.raw.pinyin);
                DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream));
                for (int i = 0; i < 20902; i++)
                {
                    pinyinTable[i] = dataInputStream.readShort();
                }
                dataInputStream.close();
                tableLoaded = true;
            }
        }
        catch (Exception e)
        {
            Log.e("ComparatorFileByPinyin", "[ComparatorFileByPinyin]", e);
        }
    }

    public void reset()
    {
    }

    /**
     * Files are compared by their last path element, while zip entries use the full entry name,
     * which can include directories.
     */
    public int compare(Object lhs, Object rhs)
    {
        if (pinyinTable == null)
        {
            return 0;
        }
        String str1, str2;

        if (lhs instanceof ZipEntry && rhs instanceof ZipEntry)
        {
            str1 = ((ZipEntry) lhs).getName();
            str2 = ((ZipEntry) rhs).getName();
        }
        else if (lhs instanceof File && rhs instanceof File)
        {
            str1 = ((File) lhs).getName();
            str2 = ((File) rhs).getName();
        }
        else if (lhs instanceof BookShelfItem && rhs instanceof BookShelfItem)
        {
            File file1 = ((BookShelfItem) lhs).getFile();
            File file2 = ((BookShelfItem) rhs).getFile();
            // Directories precede files; only same-kind pairs reach the name comparison.
            if (file1.isDirectory() && file2.isFile())
            {
                return -1;
            }
            if (file2.isDirectory() && file1.isFile())
            {
                return 1;
            }
            str1 = file1.getName();
            str2 = file2.getName();
        }
        else
        {
            str1 = String.valueOf(lhs);
            str2 = String.valueOf(rhs);
        }
        return comparePinyin(str1, str2);
    }

    private int comparePinyin(String firstString, String secondString)
    {
        int length1 = firstString.length(), length2 = secondString.length();
        int count;
        int charValue0, charValue1;

        // Only the first differing position decides. Equal prefixes fall to the length difference,
        // so "ab" sorts before "abc" (2 - 3 = -1).
        for (count = 0; count < length1 && count < length2; count++)
        {
            charValue0 = firstString.charAt(count);
            charValue1 = secondString.charAt(count);
            if (charValue0 != charValue1)
            {
                if (charValue0 >= '\u4e00' && charValue0 <= '\u9fa5' && charValue1 >= '\u4e00' && charValue1 <= '\u9fa5')
                {
                    // Weights are compared as signed shorts; a greater weight for the first
                    // character gives 1.
                    return pinyinTable[charValue0 - '\u4e00'] > pinyinTable[charValue1 - '\u4e00'] ? 1 : -1;
                }
                // Reached when the first character is CJK or the second is not. The else branch is
                // a non-CJK first character against a CJK second, so non-CJK text sorts before
                // ideographs.
                if (charValue0 >= '\u4e00' && charValue0 <= '\u9fa5' || charValue1 < '\u4e00' || charValue1 > '\u9fa5')
                {
                    // A CJK character sorts after a non-CJK one.
                    if (charValue0 >= '\u4e00' && charValue0 <= '\u9fa5' && (charValue1 < '\u4e00' || charValue1 > '\u9fa5'))
                    {
                        return 1;
                    }
                    // Upper case is shifted to lower case unless the other character is its own
                    // lower case. For example, 'B' vs 'a' becomes 'b' - 'a' = 1 and 'B' vs '_'
                    // becomes 'b' - '_'. 'A' vs 'a' is not shifted: 'A' - 'a' = -32, so capitals
                    // come before their own lower case.
                    if (charValue0 >= 'A' && charValue0 <= 'Z')
                    {
                        if (charValue0 + 32 != charValue1)
                        {
                            charValue0 += 32;
                        }
                    }
                    if (charValue1 >= 'A' && charValue1 <= 'Z')
                    {
                        if (charValue1 + 32 != charValue0)
                        {
                            charValue1 += 32;
                        }
                    }
                    // Returns the raw code difference, not just its sign; for example, 'c' vs 'a'
                    // gives 2.
                    return charValue0 - charValue1;
                }
                else
                {
                    return -1;
                }

            }
        }
        return length1 - length2;
    }

    @Override
    public void setSecondaryOrder(Boolean isSecond)
    {
    }
}
