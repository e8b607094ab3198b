package com.cloud.textreader.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Line access to a text file in one of the charset codes of CharsetTextReader (1 GBK, 2 UTF-16LE,
 * 3 UTF-8, 4 UTF-16BE, 5 Big5). Bytes come through DecodingRandomAccessFile, so encoded files read
 * as plain text. A line ends after its '\n'; the returned text drops the "\r\n" or "\n".
 */
public class RandomTextFile {

    private static final int BUFFER_SIZE = 8192;

    private final String path;
    private final DecodingRandomAccessFile file;
    private final long length;
    private long pointer = 0;
    private long charCount = -1;

    private final byte[] buffer = new byte[BUFFER_SIZE];
    private long bufferStart = -1;
    private int bufferLength = 0;

    public RandomTextFile(String path, String mode) throws IOException {
        this.path = path;
        file = new DecodingRandomAccessFile(path, mode);
        length = file.length();
    }

    public long length() {
        return length;
    }

    public long getFilePointer() {
        return pointer;
    }

    /**
     * Clamped to [0, length].
     */
    public void seek(long pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos > length) {
            pos = length;
        }
        pointer = pos;
    }

    public void close() throws IOException {
        file.close();
    }

    /**
     * Number of characters of the whole file in its detected charset; counted once.
     */
    public long getCharCount() throws IOException {
        if (charCount < 0) {
            charCount = readRange(CharsetTextReader.detectFileCharset(path), 0, length).length();
        }
        return charCount;
    }

    private int byteAt(long pos) throws IOException {
        if (pos < 0 || pos >= length) {
            return -1;
        }
        if (bufferStart < 0 || pos < bufferStart || pos >= bufferStart + bufferLength) {
            bufferStart = pos;
            file.seek(pos);
            int read = file.read(buffer, 0, BUFFER_SIZE);
            bufferLength = read < 0 ? 0 : read;
            if (bufferLength == 0) {
                return -1;
            }
        }
        return buffer[(int) (pos - bufferStart)] & 0xff;
    }

    private static int unitSize(int charset) {
        return (charset == 2 || charset == 4) ? 2 : 1;
    }

    /**
     * True when the code unit at pos is '\n' in the charset.
     */
    private boolean isNewline(int charset, long pos) throws IOException {
        if (charset == 2) {
            return byteAt(pos) == 0x0a && byteAt(pos + 1) == 0;
        } else if (charset == 4) {
            return byteAt(pos) == 0 && byteAt(pos + 1) == 0x0a;
        }
        return byteAt(pos) == 0x0a;
    }

    /**
     * Byte position just after the '\n' that ends the line starting at start, or the file length.
     * A positive limit stops the scan there.
     */
    private long findLineEnd(int charset, long start, long limit) throws IOException {
        int unit = unitSize(charset);
        long end = (limit > 0 && limit < length) ? limit : length;
        long pos = start;
        while (pos + unit <= end) {
            if (isNewline(charset, pos)) {
                return pos + unit;
            }
            pos += unit;
        }
        return end;
    }

    private String decode(int charset, long start, long end) throws IOException {
        if (end <= start) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) (end - start));
        for (long pos = start; pos < end; pos++) {
            int b = byteAt(pos);
            if (b < 0) {
                break;
            }
            out.write(b);
        }
        byte[] bytes = out.toByteArray();
        int offset = 0;
        // the byte order mark at the start of the file is not text
        if (start == 0) {
            if (charset == 3 && bytes.length >= 3 && (bytes[0] & 0xff) == 0xEF && (bytes[1] & 0xff) == 0xBB
                    && (bytes[2] & 0xff) == 0xBF) {
                offset = 3;
            } else if ((charset == 2 || charset == 4) && bytes.length >= 2
                    && (((bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xFE)
                    || ((bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF))) {
                offset = 2;
            }
        }
        try {
            return new String(bytes, offset, bytes.length - offset, CharsetTextReader.charsetName(charset));
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, offset, bytes.length - offset);
        }
    }

    private static String stripLineEnd(String line) {
        int end = line.length();
        if (end > 0 && line.charAt(end - 1) == '\n') {
            end--;
        }
        if (end > 0 && line.charAt(end - 1) == '\r') {
            end--;
        }
        return line.substring(0, end);
    }

    /**
     * Reads the line at the pointer and moves past it; null at the end of the file.
     */
    public String readLine(int charset) throws IOException {
        if (pointer >= length) {
            return null;
        }
        long start = pointer;
        long end = findLineEnd(charset, start, -1);
        pointer = end;
        return stripLineEnd(decode(charset, start, end));
    }

    /**
     * Like readLine, but stops at endPosition when that is positive and lies inside the line, and
     * returns the text with its start byte and charset, so each character's byte offset can be
     * found. Null at the end of the file.
     */
    public CharPositionMap readPositionedLine(int charset, long endPosition) throws IOException {
        if (pointer >= length) {
            return null;
        }
        long start = pointer;
        long limit = endPosition > start ? endPosition : -1;
        long end = findLineEnd(charset, start, limit);
        pointer = end;
        String text = stripLineEnd(decode(charset, start, end));
        CharPositionMap map = new CharPositionMap();
        map.setCharset(charset);
        // the byte order mark is skipped by decode, so the text starts after it
        long textStart = start;
        if (start == 0 && length >= 3 && charset == 3 && byteAt(0) == 0xEF && byteAt(1) == 0xBB && byteAt(2) == 0xBF) {
            textStart = 3;
        } else if (start == 0 && length >= 2 && (charset == 2 || charset == 4)
                && ((byteAt(0) == 0xFF && byteAt(1) == 0xFE) || (byteAt(0) == 0xFE && byteAt(1) == 0xFF))) {
            textStart = 2;
        }
        map.setByteOffset(textStart);
        map.setText(text);
        return map;
    }

    /**
     * Moves the pointer back to the start of the line that holds the byte before it, that is the
     * start of the current line when the pointer is inside one, or of the previous line when the
     * pointer is at a line start. Returns the new pointer.
     */
    public long skipToNextLine(int charset) throws IOException {
        int unit = unitSize(charset);
        long pos = pointer - unit;
        if (pos < 0) {
            pointer = 0;
            return pointer;
        }
        // a pointer inside a UTF-16 code unit is aligned first
        if (unit == 2 && (pos % 2) != 0) {
            pos--;
        }
        // the newline that ends the previous line belongs to that line
        if (isNewline(charset, pos)) {
            pos -= unit;
        }
        while (pos >= 0 && !isNewline(charset, pos)) {
            pos -= unit;
        }
        pointer = pos < 0 ? 0 : pos + unit;
        return pointer;
    }

    /**
     * Text of the bytes [start, end).
     */
    public String readRange(int charset, long start, long end) throws IOException {
        if (start < 0) {
            start = 0;
        }
        if (end > length) {
            end = length;
        }
        return decode(charset, start, end);
    }
}
