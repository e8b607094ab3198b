/*
 * Orders files or bookshelf items by the value BookShelf.getFileTime returns, with larger values
 * first. Ties fall back to PinyinComparator name order. For bookshelf items, directories come
 * before files, and this is decided before any time is read. Pairs of mixed or other types compare
 * as equal.
 */
package com.cloud.reader.browser.sort;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.bookshelf.item.BookShelfItem;

import java.io.File;

public class FileSizeComparator implements SortableComparator<Object>
{
    /**
     * Breaks ties between equal times. Building it also loads the shared static pinyin table if no
     * earlier instance has loaded it.
     */
    private PinyinComparator pinyinComparator;

    public FileSizeComparator(String rootPath)
    {
        pinyinComparator = new PinyinComparator();
    }

    public FileSizeComparator()
    {
        this(PathUtil.getRootDir());

    }

    @Override
    public void setSecondaryOrder(Boolean isSecond)
    {
    }

    @Override
    public int compare(Object lhs, Object rhs)
    {
        File file1;
        File file2;
        long firstTime = 0L;
        long secondTime = 0L;
        // A null on either side throws instead of being given a place in the order.
        if (lhs == null || rhs == null)
        {
            throw new IllegalArgumentException("The file of one is null");
        }
        else
        {
            if (lhs instanceof File && rhs instanceof File || lhs instanceof BookShelfItem && rhs instanceof BookShelfItem)
            {
                if (lhs instanceof File && rhs instanceof File)
                {
                    file1 = (File) lhs;
                    file2 = (File) rhs;
                    firstTime = BookShelf.getFileTime(null, file1);
                    secondTime = BookShelf.getFileTime(null, file2);
                }
                else if (lhs instanceof BookShelfItem && rhs instanceof BookShelfItem)
                {
                    file1 = ((BookShelfItem) lhs).getFile();
                    file2 = ((BookShelfItem) rhs).getFile();
                    // Directories sort ahead of files; two directories or two files go on to the
                    // time comparison.
                    if (file1.isDirectory() && file2.isFile())
                    {
                        return -1;
                    }
                    if (file2.isDirectory() && file1.isFile())
                    {
                        return 1;
                    }
                    firstTime = BookShelf.getFileTime(null, file1);
                    secondTime = BookShelf.getFileTime(null, file2);
                }
                // The order is reversed so the larger time sorts first: times 200 and 100 give -1
                // for (200, 100).
                if (firstTime < secondTime)
                {
                    return 1;
                }
                return firstTime > secondTime ? -1 : pinyinComparator.compare(lhs, rhs);
            }
        }
        return 0;
    }

    @Override
    public void reset()
    {
    }
}
