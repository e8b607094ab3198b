package com.cloud.textreader.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the charset of a text file without byte order mark from its first 64 KB. The names are
 * the ones CharsetTextReader.detectFileCharset compares with: "UTF-16LE", "UTF-16BE", "UTF-8",
 * "GB18030", "Big5", and "windows-1252" when none of them decodes the sample.
 */
public class CharsetDetector {

    private static final int SAMPLE_SIZE = 64 * 1024;

    public String detect(File file) throws IOException {
        byte[] sample = new byte[(int) Math.min(SAMPLE_SIZE, file.length())];
        int count = 0;
        InputStream in = new FileInputStream(file);
        try {
            while (count < sample.length) {
                int read = in.read(sample, count, sample.length - count);
                if (read < 0) {
                    break;
                }
                count += read;
            }
        } finally {
            in.close();
        }
        // the sample may end inside a character when the file is longer
        boolean truncated = file.length() > count;
        return detect(sample, count, truncated);
    }

    String detect(byte[] bytes, int count, boolean truncated) {
        // UTF-16 text of mostly Latin or CJK punctuation has zero bytes on one side
        int evenZeros = 0;
        int oddZeros = 0;
        boolean ascii = true;
        for (int i = 0; i < count; i++) {
            if (bytes[i] == 0) {
                if ((i & 1) == 0) {
                    evenZeros++;
                } else {
                    oddZeros++;
                }
            } else if ((bytes[i] & 0x80) != 0) {
                ascii = false;
            }
        }
        int pairs = count / 2;
        if (pairs > 0 && oddZeros > pairs / 4 && oddZeros > evenZeros * 4) {
            return "UTF-16LE";
        }
        if (pairs > 0 && evenZeros > pairs / 4 && evenZeros > oddZeros * 4) {
            return "UTF-16BE";
        }
        if (ascii) {
            return "UTF-8";
        }
        if (decodes("UTF-8", bytes, count, truncated)) {
            return "UTF-8";
        }
        if (decodes("GB18030", bytes, count, truncated)) {
            return "GB18030";
        }
        if (decodes("Big5", bytes, count, truncated)) {
            return "Big5";
        }
        return "windows-1252";
    }

    /**
     * True when the sample decodes without error; a truncated sample may lose up to 3 bytes of a
     * character at its end.
     */
    private static boolean decodes(String name, byte[] bytes, int count, boolean truncated) {
        if (!Charset.isSupported(name)) {
            return false;
        }
        int tries = truncated ? 4 : 1;
        for (int cut = 0; cut < tries && count - cut > 0; cut++) {
            CharsetDecoder decoder = Charset.forName(name).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);
            try {
                decoder.decode(ByteBuffer.wrap(bytes, 0, count - cut));
                return true;
            } catch (CharacterCodingException e) {
                // try with the last byte cut off
            }
        }
        return false;
    }
}
