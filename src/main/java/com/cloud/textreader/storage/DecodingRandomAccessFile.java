/*
 * Reads a file like RandomAccessFile but, when FileDecoder flags it as encoded, decodes every read
 * in place. The key starts as file length mod 8, plus the name length unless usesLengthOnly, e.g.
 * (1003 + 20) % 8 = 7, and FileDecoder.resolveKey gives the final value; -1 turns decoding off.
 */
package com.cloud.textreader.storage;

import com.cloud.textreader.logging.codec.FileDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DecodingRandomAccessFile extends RandomAccessFile {
    private boolean decoding = false;
    private int offset = 0;

    public DecodingRandomAccessFile(String name, String mode) throws IOException {
        super(name, mode);

        if (FileDecoder.isEncoded(name)) {
            File file = new File(name);

            if (FileDecoder.usesLengthOnly(file))
                offset = (int) (new File(name).length() % 8);
            else
                offset = (int) ((new File(name).length() + name.length()) % 8);

            offset = FileDecoder.resolveKey(file, offset);

            decoding = (offset == -1 ? false : true);
        }
    }

    /**
     * The single-byte read, which the DataInput reads such as readInt and readLine use, goes
     * through the decoding read below as well.
     */
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        // The position before reading is passed along so decode can place the bytes within the
        // file.
        long pos = super.getFilePointer();
        int result = super.read(bytes, off, len);

        if (decoding)
            FileDecoder.decode(offset, bytes, off, result, (int) pos);

        return result;
    }
}
