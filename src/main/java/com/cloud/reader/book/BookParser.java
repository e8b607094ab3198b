/*
 * Parses a binary book file into the fields Book holds and extracts its text or images. open
 * checks a two-short signature, reads the kind byte at offset 9 and dispatches: kind 1 goes
 * through parseTextBody, which reads '#' attribute records via readAttribute and '$' data sections
 * via readSection, while kind 2 loops parseRecord over similar record shapes. Parsing fills
 * metadata, chapters, the offset table, the chunk list and the cover chunk, then closes the
 * reader, so saveBook reopens the file by filePath and depends on a prior successful open.
 */
package com.cloud.reader.book;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class BookParser extends Book {
    private int chapterLevel;
    private int chunkCount;
    private short version;

    /**
     * These defaults make an unparsed or unknown-kind book read as text with empty metadata.
     */
    public BookParser() {
        this.version = (short) 0;
        this.chunkCount = 0;
        this.chapterLevel = 0;
        this.totalPages = 0;
        this.type = BookType.BookType_Text;
        this.description = "";
        this.title = "";
        this.author = "";
        this.copyright = "";
        this.category = "";
    }

    public boolean open(String fileName) throws IOException {
        boolean result = false;
        this.filePath = fileName;
        if (this.reader.open(fileName)) {
            try {
                // The finally closes the reader even when parsing throws; close ignores a reader
                // that parseTextBody has already closed.
                result = parseHeader();
            } finally {
                this.reader.close();
            }
        }
        return result;
    }

    private boolean parseHeader() throws IOException {
        // file signature
        if (this.reader.readUnsignedShort() != 35227 || this.reader.readUnsignedShort() != 39646) {
            return false;
        }
        // After the four signature bytes this skips to offset 9, reads the kind byte there, then
        // rewinds to 0 for the body parser.
        this.reader.seek(5, 1);
        byte bookKind = this.reader.readRawByte();
        this.reader.seek(0, 0);
        switch (bookKind) {
            case 1:
                parseTextBody();
                this.type = BookType.BookType_Text;
                break;
            case 2:
                parseCartoonBody();
                this.type = BookType.BookType_Cartoon;
                break;
            // Any other kind keeps the current type and still returns true.
            default:
                break;
        }
        return true;
    }

    protected boolean parseTextBody() throws IOException {
        reset();
        if (this.reader.readUnsignedShort() != 35227 || this.reader.readUnsignedShort() != 39646) {
            return false;
        }
        // Skips the four signature bytes so the first record starts at offset 4.
        this.reader.seek(4, 0);
        byte firstByte = this.reader.peekByte();
        while (firstByte == '#') {
            // A record header is '#', a little-endian short type, a flag byte and a length byte
            // counting these 5 bytes, so a length byte of 25 leaves 20 data bytes.
            this.reader.readByte();
            short attributeType = this.reader.readShort();
            byte attributeData = this.reader.readRawByte();
            readAttribute(attributeType, attributeData, (byte) (this.reader.readRawByte() - 5));
            firstByte = this.reader.peekByte();
            // Types 10 and 241 are remapped after readAttribute has used the original type, so the
            // '$' sections after them reach readSection as 132.
            switch (attributeType) {
                case 10:
                case 241:
                    attributeType = 132;
                    break;
                default:
                    break;
            }
            while (firstByte == '$') {
                // A section header is '$', an int level and an int length counting these 9 bytes,
                // e.g. 109 leaves 100 data bytes. The inner loop ends at the first byte that is
                // not '$', which the outer loop then checks for '#'.
                this.reader.readByte();
                readSection(attributeType, this.reader.readInt(), this.reader.readInt() - 9);
                firstByte = this.reader.peekByte();
            }
        }
        this.reader.close();
        return true;
    }

    protected boolean parseCartoonBody() throws IOException {
        reset();
        this.reader.readInt();
        while (parseRecord()) {
        }
        return true;
    }

    protected void readSection(short type, int level, int length) throws IOException {
        switch (type) {
            case 129:
                this.reader.seek(length, 1);
                break;
            case 130:
                // The cover's offset and length are stored and its bytes skipped; saveCover reads
                // them later.
                this.currentPage.setOffset(this.reader.getPosition());
                this.currentPage.setLength(length);
                this.reader.seek(length, 1);
                break;
            case 131:
                this.pageOffsets = null;
                // Each entry is a 4-byte little-endian int, so 20 bytes give 5 offsets.
                this.pageOffsets = new int[(length / 4)];
                for (int i = 0; i < this.pageOffsets.length; i++) {
                    this.pageOffsets[i] = this.reader.readInt();
                }
                break;
            case 132:
                // chapterLevel comes from the latest attribute record of type 129 to 132; a
                // section at that level holds chapter titles, any other level is a text chunk.
                if (this.chapterLevel == level) {
                    byte[] data = new byte[length];
                    if (data != null) {
                        this.reader.readBytes(length, data);
                        int pos = 0;
                        byte[] str = new byte[128];
                        // each entry: one length byte followed by byte-swapped text
                        while (pos < length) {
                            // The length byte is read signed, so +256 turns e.g. -56 into 200.
                            int size = data[pos];
                            if (size < 0) {
                                size += 256;
                            }
                            if (str.length < size) {
                                str = new byte[size];
                            }
                            for (int j = 0; j < str.length; j++) {
                                if (j < size) {
                                    // (j+1) - 2*(j%2) maps 0 to 1, 1 to 0, 2 to 3 and so on,
                                    // swapping each byte pair as readUnicodeString does; str grows
                                    // past 128 bytes only for longer titles.
                                    str[(j + 1) - ((j % 2) * 2)] = data[(pos + 1) + j];
                                } else {
                                    str[j] = (byte) 0;
                                }
                            }
                            this.chapters.add(new Chapter(new String(str, 0, size, "unicode"), 0));
                            // Each entry takes its length byte plus size bytes.
                            pos += size + 1;
                        }
                    }
                    break;
                }
                // A 132 section at another level becomes a chunk entry; saveBook inflates these in
                // list order.
                PageIndex pageIndex = new PageIndex();
                pageIndex.setOffset(this.reader.getPosition());
                pageIndex.setLength(length);
                this.pageIndexes.add(pageIndex);
                this.reader.seek(length, 1);
                break;
            default:
                this.reader.seek(length, 1);
                break;
        }
    }

    protected void readAttribute(short type, byte systemFlag, byte length) throws IOException {
        // Each case has to leave the reader exactly length bytes further on, since the caller
        // continues from there when looking for the next '#' or '$'.
        switch (type) {
            case 1:
                this.reader.readRawByte();
                this.version = this.reader.readShort();
                break;
            case 2:
                this.title = this.reader.readUnicodeString(length);
                break;
            case 3:
                this.author = this.reader.readUnicodeString(length);
                break;
            case 4:
                this.publisher = this.reader.readUnicodeString(length);
                break;
            case 5:
                this.edition = this.reader.readUnicodeString(length);
                break;
            case 6:
                this.language = this.reader.readUnicodeString(length);
                break;
            case 7:
                this.category = this.reader.readUnicodeString(length);
                break;
            case 8:
                this.description = this.reader.readUnicodeString(length);
                break;
            case 9:
                this.copyright = this.reader.readUnicodeString(length);
                break;
            case 10:
                this.chunkCount = this.reader.readInt();
                break;
            case 11:
                this.totalPages = this.reader.readInt();
                break;
            case 12:
                this.reader.readInt();
                break;
            case 129:
            case 131:
            case 132:
                // These set the level that readSection compares against to recognise chapter
                // titles.
                this.chapterLevel = this.reader.readInt();
                break;
            case 130:
                this.reader.readRawByte();
                this.chapterLevel = this.reader.readInt();
                break;
            default:
                this.reader.seek(length, 1);
                break;
        }
    }

    protected boolean parseRecord() throws IOException {
        // At end of file readByte gives -1, which is not '#', so parseCartoonBody's loop stops.
        if (this.reader.readByte() != '#') {
            return false;
        }
        short type = this.reader.readShort();
        byte systemFlag = this.reader.readRawByte();
        // Flag 0 marks a metadata record with a length byte and flag 1 a record carrying a '$'
        // section; any other flag returns true with only the 4 header bytes read.
        if (systemFlag == (byte) 0) {
            int length = this.reader.readRawByte() - 5;
            switch (type) {
                case 1: {
                    short recordVersion = (short) this.reader.readRawByte();
                    this.reader.readRawByte();
                    this.reader.readRawByte();
                    return true;
                }
                case 2:
                    this.title = this.reader.readUnicodeString(length);
                    return true;
                case 3:
                    this.author = this.reader.readUnicodeString(length);
                    return true;
                case 4:
                    this.publisher = this.reader.readUnicodeString(length);
                    return true;
                case 5:
                    this.edition = this.reader.readUnicodeString(length);
                    return true;
                case 6:
                    this.language = this.reader.readUnicodeString(length);
                    return true;
                case 7:
                    this.category = this.reader.readUnicodeString(length);
                    return true;
                case 8:
                    this.description = this.reader.readUnicodeString(length);
                    return true;
                case 9:
                    this.copyright = this.reader.readUnicodeString(length);
                    return true;
                case 10: {
                    this.reader.readInt();
                    // If a '$' follows the 4-byte value it is put back for the loop; otherwise the
                    // 5 bytes are rewound and 10 bytes skipped before looking for '$'.
                    if (this.reader.readByte() == '$') {
                        this.reader.seek(-1, 1);
                    } else {
                        this.reader.seek(-5, 1);
                        this.reader.readInt();
                        this.reader.readRawByte();
                        this.reader.readRawByte();
                        this.reader.readInt();
                    }
                    byte s = this.reader.readByte();
                    // Each '$' section adds a chunk entry, with its length minus 9 as in
                    // readSection.
                    while (s == '$') {
                        this.reader.readInt();
                        int pageLength = this.reader.readInt() - 9;
                        PageIndex pageIndex = new PageIndex();
                        pageIndex.setOffset(this.reader.getPosition());
                        pageIndex.setLength(pageLength);
                        this.pageIndexes.add(pageIndex);
                        this.reader.seek(pageLength, 1);
                        s = this.reader.readByte();
                    }
                    // Rewinds the non-'$' byte so the next parseRecord reads it as the '#' of the
                    // next record.
                    this.reader.seek(-1, 1);
                    return true;
                }
                case 11:
                // These types return after the header, reading none of their data.
                case 12:
                case 13:
                case 241:
                    return true;
                case 14:
                case 15: {
                    this.reader.readRawByte();
                    byte lookclose = this.reader.readByte();
                    while (lookclose == '$') {
                        this.reader.readInt();
                        int pageLength = this.reader.readInt() - 9;
                        PageIndex pageIndex = new PageIndex();
                        pageIndex.setOffset(this.reader.getPosition());
                        pageIndex.setLength(pageLength);
                        this.pageIndexes.add(pageIndex);
                        this.reader.seek(pageLength, 1);
                        lookclose = this.reader.readByte();
                    }
                    this.reader.seek(-1, 1);
                    return true;
                }
                default:
                    return true;
            }
        } else if (systemFlag != (byte) 1) {
            return true;
        } else {
            // Skips the length byte; the cases below read a 4-byte value, then a '$', an int level
            // and an int section length.
            this.reader.readRawByte();
            switch (type) {
                case 12:
                    return true;
                case 129: {
                    this.reader.readInt();
                    this.reader.readByte();
                    this.reader.readInt();
                    int size = this.reader.readInt() - 9;
                    this.reader.seek(size, 1);
                    return true;
                }
                case 130: {
                    // The cover record has one more byte before its value, as in readAttribute.
                    this.reader.readRawByte();
                    this.reader.readInt();
                    this.reader.readByte();
                    this.reader.readInt();
                    int len = this.reader.readInt() - 9;
                    this.currentPage.setOffset(this.reader.getPosition());
                    this.currentPage.setLength(len);
                    this.reader.seek(len, 1);
                    return true;
                }
                case 131: {
                    this.reader.readInt();
                    this.reader.readByte();
                    this.reader.readInt();
                    // Offsets are 4 bytes each, e.g. a section length of 29 gives (29-9)/4 = 5.
                    int points = (this.reader.readInt() - 9) / 4;
                    this.pageOffsets = new int[points];
                    for (int p = 0; p < points; p++) {
                        this.pageOffsets[p] = this.reader.readInt();
                    }
                    return true;
                }
                case 132: {
                    this.reader.readInt();
                    this.reader.readByte();
                    this.reader.readInt();
                    int len = this.reader.readInt() - 9;
                    int sz = 0;
                    while (sz < len) {
                        // Each title entry is a length byte counting 2 extra bytes, the swapped
                        // text and 2 trailing bytes, so a length byte of 12 gives 10 text bytes
                        // and advances sz by 13.
                        int textLen = this.reader.readRawByte() - 2;
                        this.chapters.add(new Chapter(this.reader.readUnicodeString(textLen), 0));
                        this.reader.readRawByte();
                        this.reader.readRawByte();
                        sz = sz + textLen + 3;
                    }
                    return true;
                }
                default:
                    return true;
            }
        }
    }

    public boolean saveBook(String path, int pageIndex) throws IOException, DataFormatException {
        boolean ret;
        switch (this.type) {
            case BookType_Text: {
                String ext;
                // An extension other than txt, ignoring case, or none at all gets .txt appended,
                // e.g. out/Book becomes out/Book.txt while a.TXT stays.
                int ind = path.lastIndexOf(46);
                if (ind > 0) {
                    ext = path.substring(ind + 1, path.length());
                    if (ext.toLowerCase().equals("txt")) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
                if (!ret) {
                    path = path + ".txt";
                }
                // Returns true without writing when pageIndex is outside the offset table, except
                // index 0 with an empty table and at least one chunk; pageIndex only gates the
                // call, and otherwise the file receives every chunk in order.
                if ((pageIndex >= this.pageOffsets.length || pageIndex < 0) && (pageIndex != 0 || this.pageOffsets.length != 0 || this.pageIndexes.size() <= 0)) {
                    return true;
                }
                RandomAccessFile f = new RandomAccessFile(path, "rw");
                try {
                    // Truncates earlier content; writeChar then writes the high byte first, so the
                    // file starts FF FE.
                    f.setLength(0);
                    // byte-order mark
                    f.writeChar(65534);
                    // On a false open the finally still closes both files and the output keeps
                    // only those two bytes.
                    if (!this.reader.open(this.filePath)) {
                        return false;
                    }
                    int p = 0;
                    while (p < this.pageIndexes.size()) {
                        PageIndex index = this.pageIndexes.get(p);
                        this.reader.seek(index.getOffset(), 0);
                        byte[] byteData = new byte[index.getLength()];
                        this.reader.readBytes(byteData.length, byteData);
                        Inflater inflater = new Inflater();
                        inflater.setInput(byteData);
                        // The buffer starts at four times the compressed size, e.g. 4000 bytes for
                        // a 1000-byte chunk, and grows to 8001, then 16003, filling from where the
                        // last inflate stopped.
                        byte[] dataUnzip = new byte[(byteData.length * 4)];
                        int unzipSize = inflater.inflate(dataUnzip);
                        // well-compressed text inflates past four times its size: go on until the stream ends
                        while (!inflater.finished() && unzipSize == dataUnzip.length) {
                            dataUnzip = Arrays.copyOf(dataUnzip, dataUnzip.length * 2 + 1);
                            unzipSize += inflater.inflate(dataUnzip, unzipSize, dataUnzip.length - unzipSize);
                        }
                        inflater.end();
                        // trim trailing zero padding of the last chunk
                        if (p == this.pageIndexes.size() - 1) {
                            int newSize = 0;
                            int pos = 0;
                            // Zero pairs are removed from the end two bytes at a time: 10 bytes
                            // ending in four zeros become 6. If none are removed newSize stays 0
                            // and the full size is kept.
                            while (pos < unzipSize && dataUnzip[(unzipSize - 1) - pos] == (byte) 0 && dataUnzip[(unzipSize - 2) - pos] == (byte) 0) {
                                pos += 2;
                                newSize = unzipSize - pos;
                            }
                            if (newSize <= 0) {
                                newSize = unzipSize;
                            }
                            unzipSize = newSize;
                        }
                        int i = 0;
                        // Every byte pair 41, 32 is replaced by 10, 0, at even or odd offsets
                        // alike.
                        while (i < unzipSize - 1) {
                            if (dataUnzip[i] == (byte) 41 && dataUnzip[i + 1] == (byte) 32) {
                                dataUnzip[i] = (byte) 10;
                                dataUnzip[i + 1] = (byte) 0;
                            }
                            i++;
                        }
                        f.write(dataUnzip, 0, unzipSize);
                        p++;
                    }
                } finally {
                    this.reader.close();
                    f.close();
                }
                return true;
            }
            case BookType_Cartoon:
                // Cartoon pages are copied raw to path.jpg; an index outside the chunk list writes
                // nothing and returns true.
                path = path + ".jpg";
                if (pageIndex >= this.pageIndexes.size() || pageIndex < 0) {
                    return true;
                }
                if (this.reader.open(this.filePath)) {
                    this.reader.seek(this.pageIndexes.get(pageIndex).getOffset(), 0);
                    this.reader.writeToFile(path, this.pageIndexes.get(pageIndex).getLength());
                    this.reader.close();
                    break;
                }
                return false;
            // Photo books write nothing and return true.
            default:
                break;
        }
        return true;
    }
}
