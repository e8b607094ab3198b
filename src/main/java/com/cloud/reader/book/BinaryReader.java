/*
 * Wraps a RandomAccessFile opened read-only and reads little-endian ints and shorts, raw bytes and
 * byte-swapped UTF-16 strings from it, with seek, peek and a bounded copy of raw bytes into
 * another file. Each read first checks that a file is open and returns 0 otherwise. open() closes
 * any earlier file, so one instance holds at most one file; callers use it as open, seek and read,
 * then close.
 */
package com.cloud.reader.book;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class BinaryReader {
    private RandomAccessFile file = null;

    public BinaryReader() {
        this.file = null;
    }

    public byte readByte() throws IOException {
        return readRawByte();
    }

    public byte readRawByte() throws IOException {
        // At end of file read() gives -1, which casts to byte -1, the same value as a stored 0xFF
        // byte.
        return this.file != null ? (byte) this.file.read() : (byte) 0;
    }

    public int readBytes(int len, byte[] data) throws IOException {
        return this.file != null ? this.file.read(data, 0, len) : 0;
    }

    /**
     * Reads four bytes little-endian, e.g. 01 02 00 00 gives 513; bytes that a short read leaves
     * unfilled stay 0.
     */
    public int readInt() throws IOException {
        if (this.file != null) {
            byte[] bytes = new byte[4];
            readBytes(4, bytes);
            return bytesToInt(bytes, 4);
        }
        return 0;
    }

    /** Little-endian conversion of the first {@code size} bytes. */
    public int bytesToInt(byte[] bytes, int size) {
        int r = 0;
        for (int i = 0; i < size; i++) {
            // The mask stops sign extension: bytes {0x34, 0x12} with size 2 give 0x1234 = 4660,
            // not a negative sum.
            r += (bytes[i] & 255) << (i * 8);
        }
        return r;
    }

    public short readShort() throws IOException {
        if (this.file != null) {
            byte[] bytes = new byte[2];
            readBytes(2, bytes);
            // The cast keeps the low 16 bits, so FF FF gives -1.
            return (short) bytesToInt(bytes, 2);
        }
        return (short) 0;
    }

    /**
     * Unlike readShort, RandomAccessFile.readUnsignedShort reads the high byte first.
     */
    public int readUnsignedShort() throws IOException {
        return this.file != null ? this.file.readUnsignedShort() : 0;
    }

    public boolean open(String filename) throws IOException {
        close();
        // The constructor throws when the file can't be opened, so any value returned here is
        // true.
        this.file = new RandomAccessFile(filename, "r");
        return this.file != null;
    }

    public void close() throws IOException {
        if (this.file != null) {
            this.file.close();
            this.file = null;
        }
    }

    /** startFrom: 0 = absolute position, 1 = relative to the current position. */
    public int seek(long offset, int startFrom) {
        try {
            if (this.file != null) {
                // Other startFrom values leave the position unchanged yet still return 0; an
                // IOException, such as seeking before the start, yields -1.
                if (startFrom == 0) {
                    this.file.seek(offset);
                } else if (startFrom == 1) {
                    this.file.seek(this.file.getFilePointer() + offset);
                }
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public String readUnicodeString(int length) throws IOException {
        byte[] bytes = new byte[length];
        readBytes(length, bytes);
        // swap each byte pair before decoding
        for (int i = 0; i < length; i += 2) {
            byte tmp = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = tmp;
        }
        // The unicode charset name decodes as UTF-16, big-endian when there is no byte-order mark,
        // which is why the pairs are swapped first.
        return new String(bytes, "unicode");
    }

    public byte peekByte() throws IOException {
        byte b = readByte();
        // Steps back so the next read returns the same byte; parser loops peek this way for '#' or
        // '$' before consuming a record.
        seek(-1, 1);
        return b;
    }

    public int getPosition() throws IOException {
        return this.file != null ? (int) this.file.getFilePointer() : 0;
    }

    public boolean writeToFile(String filename, int size) throws IOException {
        if (this.file != null) {
            File fileNew = new File(filename);
            FileOutputStream fs = new FileOutputStream(fileNew);
            try {
                if (fileNew != null) {
                    byte[] b = new byte[5000];
                    // Copies at most size bytes from the current position in 5000-byte blocks and
                    // stops early at end of file; the result is true even when no file was open.
                    while (size > 0) {
                        int count = this.file.read(b, 0, size > 5000 ? 5000 : size);
                        if (count < 0) {
                            break;
                        }
                        size -= count;
                        fs.write(b, 0, count);
                    }
                }
            } finally {
                fs.close();
            }
        }
        return true;
    }
}
