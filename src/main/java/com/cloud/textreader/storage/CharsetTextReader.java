/*
 * Reads a text file line by line in a detected charset, keeping a byte position that can be
 * seeked, read from and resynced to line starts. The constructor detects the charset; open builds
 * a RandomTextFile, first rewriting files with HTML-like extensions as a UTF-8 temp copy, and
 * seeks to the stored position. readLine, getLine and readRange need open to have run, since they
 * use file directly. Charset codes 1 to 5 mean the same here, in CHARSET_NAMES, charsetName and
 * CharPositionMap.
 */
package com.cloud.textreader.storage;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 阅读小说类
 */
public class CharsetTextReader extends BaseTextReader {

    /**
     * Matched with endsWith on the lower-cased path and no dot, so "page.xhtml" also matches
     * "html".
     */
    public static final String[] HTML_EXTENSIONS = { "html", "htm", "xml", "php", "asp", "mht", "jsp","aspx" };
    public static final String[] CHARSET_NAMES = { "", "GBK", "UTF-16LE", "utf-8", "UTF-16BE", "Big5" };

    private boolean reachedEnd = false;
    private int charset;
    private String lastLine;

    public CharsetTextReader(String path, long position) {
        super(path, position);
        // Detected before open; resolvePath changes it to 3 when it converts an HTML-like file to
        // UTF-8.
        charset = detectFileCharset(path);
    }

    /**
     * Does nothing until open has created file. With exact set the pointer goes straight to
     * offset; otherwise it is moved on to a line start.
     */
    public void seek(long offset, boolean exactLength) throws IOException {

        reachedEnd = false;
        if (file != null) {
            position = offset;
            if (exactLength) {
                file.seek(position);
            } else {
                // Offsets under 80 restart from the beginning: close zeroes position and open
                // seeks there, repeating any HTML conversion.
                if (offset < 80) {
                    position = 0;
                    close();
                    open();
                } else {
                    // An offset at or past the end backs off 30 bytes, e.g. length 1000 and offset
                    // 5000 give 970; files of 30 bytes or less go to 0.
                    if (offset >= file.length()) {
                        if (file.length() > 30) {
                            position = file.length() - 30;
                            offset = file.length() - 30;
                        } else {
                            position = 0;
                            offset = 0;
                        }
                    }
                    file.seek(offset);
                    // The skip result is only logged.
                    Logger.debug(file.skipToNextLine(charset) + "," + offset);
                }
            }
        }
    }

    public long getPosition() {
        return position;
    }

    public String open() throws IOException {
        String fileName = resolvePath();
        file = new RandomTextFile(TextUtils.isEmpty(fileName) ? path : fileName, "r");
        file.seek(position);
        return fileName;
    }

    /**
     * Close errors are logged, not thrown, and position is reset to 0 either way, so a reopen
     * starts at the beginning.
     */
    public void close() {
        try {
            if (file != null) {
                file.close();
                file = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        position = 0;
    }

    public StringBuffer readLine() throws IOException {

        if (reachedEnd)
            return null;

        StringBuffer out = new StringBuffer();
        lastLine = null;
        if ((lastLine = file.readLine(charset)) != null) {
            out.append(lastLine);
            // position follows the file pointer after every line read, so getPosition can be saved
            // and passed back to seek.
            position = getPointer();

            return out;
        }

        return null;
    }

    public CharPositionMap getLine(long offset) throws IOException {

        CharPositionMap textmp = null;
        if (reachedEnd)
            return null;

        // Unlike readLine, returns a CharPositionMap, whose getCharLocation turns character
        // indexes in the line into byte offsets.
        textmp = file.readPositionedLine(charset, offset);
        position = getPointer();

        return textmp;

    }

    /**
     * Returns 0 for a missing file, 1 when it cannot be opened, else a code from a byte order
     * mark, the detector, or guessCharset.
     */
    public static int detectFileCharset(String FileName) {
        File file = new File(FileName);
        RandomAccessStream reader;
        if (!file.exists()) {
            Logger.info("regCode(String filename) file not exits");
            return 0;
        }

        try {
            reader = new RandomAccessStream(FileName);
            reader.seek(0);

        } catch (Exception e) {
            Logger.error(e);
            return 1;
        }

        int chset = 1;
        try {
            // Joins the first two bytes most significant first; the cases are the leading two
            // bytes of the UTF-8, UTF-16BE and UTF-16LE byte order marks, e.g. 0xFF 0xFE gives
            // 65534.
            int frontByte = ((reader.read() << 8) + reader.read());

            // 按照Windows的标准，来分别确定charset。
            switch (frontByte) {
                case 61371:
                    chset = 3;// UTF8
                    break;
                case 65279:
                    chset = 4;// UTF16-BE
                    break;
                case 65534:
                    chset = 2;// UTF16-LE
                    break;
                default:
                    chset = 1;// GBK
            }

            // 没有BOM时，再用字符集探测器判断编码。
            if (chset == 1) {

                String charsetname = "";
                CharsetDetector detector = new CharsetDetector();
                // Only reached when no byte order mark matched; detector names not listed fall
                // back to 1.
                charsetname = detector.detect(file);

                if (charsetname.equals("GB18030"))
                    chset = 1;

                else if (charsetname.equals("GB2312"))
                    chset = 1;
                else if (charsetname.equals("GBK"))
                    chset = 1;
                else if (charsetname.equals("UTF-8"))
                    chset = 3;
                else if (charsetname.equals("Big5"))
                    chset = 5;
                else if (charsetname.equals("UTF-16LE"))
                    chset = 2;
                else if (charsetname.equals("windows-1252")) {
                    // A windows-1252 result is rechecked by guessCharset over at most the first
                    // 2048 raw bytes, read outside the decoding stream.
                    InputStream in = new FileInputStream(FileName);

                    byte[] chars = new byte[2048];
                    int count = in.read(chars);
                    in.close();
                    chset = guessCharset(chars, count);
                    Logger.debug("windows-1252" + chset);

                } else if (charsetname.equals("UTF-16BE"))
                    chset = 4;
                else
                    chset = 1;

                Logger.debug("chset" + charsetname);

            }

            reader.close();
            return chset;
        } catch (Exception e) {
            Logger.error(e);
        }

        return chset;
    }

    public static int detectCharset(byte[] chars) {
        return guessCharset(chars, chars.length);
    }

    /**
     * Votes over byte triples. The loop stops at count - 2, so a count of 2 or less, including -1
     * from an empty read, casts no votes and returns 1. Returns only 1, 2, 3 or 4.
     */
    public static int guessCharset(byte[] chars, int count) {

        int gbk = 0; // simplify Chinese
        int utf16le = 0;
        int utf16be = 0;
        int utf8 = 0;

        for (int i = 0; i < count - 2; i++) {

            // Java bytes are signed, so 0xE3 reads as -29 and adding 256 gives 227.
            int p = chars[i];
            int q = chars[i + 1];
            int t = chars[i + 2];
            if (p < 0)
                p += 256;
            if (q < 0)
                q += 256;
            if (t < 0)
                t += 256;

            // A printable ASCII byte followed by 0 counts as one UTF-16LE unit and both bytes are
            // consumed, e.g. 'A' 0x00; followed by anything else it votes for both UTF-8 and GBK.
            if (p > 0 && p < 0x7f) {

                if (q == 0) {
                    i++;
                    utf16le++;
                } else {
                    utf8++;
                    gbk++;
                }
            } else if (p == 0 && q < 0x7f) {
                i++;
                utf16be++;
            } else if ((p == 0xA1 && q == 0xA3) || (p == 0xA3 && q == 0xAC)) {

                gbk++;
                i++;
            } else if ((p == 0xA3 && q == 0xbf) || (p == 0xA3 && q == 0xA1)) {

                gbk++;
                i++;
            } else if (p == 0xE3 && q == 0x80 && t == 0x82) {

                utf8++;
                i += 2;

            } else if (p == 0xEF && q == 0xBC) {
                // With any other third byte nothing votes and only the first byte is consumed;
                // bytes matching no branch likewise cast no vote.
                if (t == 0x8C || t == 0x9F || t == 0x81) {

                    utf8++;
                    i += 2;
                }
            } else if ((p == 0xFF && q == 0x0C) || (p == 0x30 && q == 0x02) ||

            (p == 0xFF && q == 0x1F) || (p == 0xFF && q == 0x01)) {
                i++;
                utf16be++;

            }
        }

        // GBK wins ties with UTF-8. When GBK leads, or nothing voted, a single UTF-16LE vote is
        // enough to give 2.
        if ((gbk >= utf8 && gbk > utf16be && gbk > utf16le)
                || (gbk == 0) && (utf8 == 0) && (utf16le == 0) && (utf16be == 0)) {
            return utf16le == 0 ? 1 : 2;
        } else if (utf8 > gbk && utf8 > utf16be && utf8 > utf16le)
            return 3;
        else if (utf16be > gbk && utf16be > utf8 && utf16be > utf16le)
            return 4;
        else
            return 1;
    }

    /**
     * Any code outside 1 to 5, including 0, gives "GBK".
     */
    public static String charsetName(int code) {

        switch (code) {
            case 1:// GBK，简体
                return "GBK";

            case 2:// UTF16-LE
                return "UTF-16LE";

            case 3:// 　　UTF8
                return "UTF-8";

            case 4:// 　　UTF16-BE
                return "UTF-16BE";

            case 5:// 　　Big5,繁体
                return "Big5";

            default:
                return "GBK";
        }
    }

    public String getPath() {
        return this.path;
    }

    public int getCharset() {
        return this.charset;
    }

    @Override
    public long syncPosition() throws IOException {
        if (file == null)
            return 0;

        file.skipToNextLine(charset);
        this.position = file.getFilePointer();
        return this.position;
    }

    /**
     * Non-HTML paths come back unchanged. For HTML-like ones the source is decoded in its detected
     * charset, rewritten as UTF-8 at getTempPath, and that path is returned; the first matching
     * suffix ends the loop.
     */
    private String resolvePath() {
        String sourcePath = this.path;

        if (!TextUtils.isEmpty(path)) {
            for (String ext : HTML_EXTENSIONS) {
                if (this.path.toLowerCase().endsWith(ext)) {
                    charset = detectFileCharset(path);
                    String target = getTempPath();

                    String content = readAll();
                    charset = saveToFile(content, target);

                    sourcePath = target;
                    break;
                }
            }
        }

        Logger.debug(sourcePath);
        return sourcePath;
    }

    private int saveToFile(String source, String target) {
        // Backslashes become the platform separator, and missing parent directories are created
        // before writing.
        File sdFile = new File(target.replace("\\", File.separator));
        String src = TextEncoder.encode(source);

        File dir = sdFile.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();

        BufferedWriter wr = null;
        try {
            // Set before the writer is built so CHARSET_NAMES[3] selects UTF-8; open then reads
            // the temp copy with this code.
            charset = 3;// "UTF-8";
            wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sdFile), CHARSET_NAMES[this.charset]));
            wr.append(src);
            wr.flush();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    Logger.verbose(e);
                }
            }
        }

        // Returns 3 even when writing failed, since errors are only logged.
        return this.charset;
    }

    /**
     * Example: a path ending in "novel.html" gives "/temp/html/novel.txt", passed to
     * PathUtil.resolvePath with a 20 MiB argument; an empty path is returned as is.
     */
    public String getTempPath() {
        String path = this.path;
        if (!TextUtils.isEmpty(this.path)) {
            String fileName = PathUtil.getFileName(this.path);

            String tmpFile = fileName;
            int pos = tmpFile.lastIndexOf(".");
            // The extension stays when the last dot is at index 0 or 1, e.g. "a.htm" gives
            // "a.htm.txt".
            if (pos > 1)
                tmpFile = tmpFile.substring(0, pos);
            tmpFile = "/temp/html/" + tmpFile + ".txt";

            path = PathUtil.resolvePath(tmpFile, 20 * 1024 * 1024);
        }

        return path;
    }

    private String readAll() {
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            // On any error the text read so far, possibly empty, is returned.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), CHARSET_NAMES[charset]));
            char[] cbuf = new char[2048];

            int count = 0;
            while ((count = reader.read(cbuf, 0, cbuf.length)) > 0)
                sb.append(cbuf, 0, count);
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.verbose(e);
                }
            }
        }

        return sb.toString();
    }

    public String readRange(long start, long end) {
        String result = "";
        try {
            result = file.readRange(charset, start, end);
        } catch (Exception e) {
            result = "";
            Logger.error(e);
        }

        return result;
    }

    /**
     * Counts decoded characters, not bytes; start >= end returns 0 without touching file, and a
     * read error also gives 0.
     */
    public int rangeLength(long start, long end) {
        if (start >= end)
            return 0;

        String result = "";
        try {
            result = file.readRange(charset, start, end);
        } catch (Exception e) {
            Logger.error(e);
        }

        return result.length();
    }
}
