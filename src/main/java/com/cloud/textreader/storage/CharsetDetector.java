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

    /**
     * The most frequent Chinese characters, simplified and traditional. Text decoded with the
     * right charset is full of them; decoded with the wrong one it holds few.
     */
    private static final String COMMON_CHARS = "的一是不了人我在有他这這中大来來上个個国國到说說们們为為子和你地出道也时時年得就那要下以生会會自着著去之过過家学學对對可她里裡后後小么麼心多天而能好都然没沒日于於起还還发發成事只作当當想看文无無开開手十用主行方又如前所本见見经經头頭面公同三已老从從动動两兩长長知民样樣现現分将將外但身些与與高意进進把法此实實回二理美点點月明其种種声聲全工己话話儿兒者向情部正名定女问問力机機给給等几幾很业業最间間新什打便位因重被走电電四第门門相次东東政海口使教西再平真听聽世气氣信北少关關并並内內加化由却卻代军軍产產入先山五太水万萬市眼体體别別处處总總才场場师師书書比住员員九笑性通目华華报報立马馬命张張活难難神数數件安表原车車白应應路期叫死常提感金何更反合放做系计計或司利受光王果亲親界及今京务務制解各任至清物台象记記边邊共风風战戰接它许許八特觉覺望直服林题題建南度统統色字请請交爱愛让讓认認算论論百吃义義科怎元社术術结結六功指思非流每青管夫连連远遠资資队隊跟带帶花快条條院变變联聯言权權往展该該领領传傳近留红紅治决決周保达達办辦运運武半候七必城父强強步完深区區即求品士转轉量空甚众眾技轻輕程告江语語英基派满滿式李息写寫呢识識极極令黄黃德收脸臉钱錢党黨倒未持取设設始版双雙历歷越史商千片容研像找友孩站广廣改议議形委早房音火际際则則首单單据據导導影失拿网網香似斯专專石若兵弟谁誰校读讀志飞飛观觀争爭究包组組造落视視济濟喜离離虽雖坏壞兴興切";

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
        // UTF-16 Chinese has few zero bytes, but its line breaks are "\n\0" or "\0\n" pairs
        int breaksLE = 0;
        int breaksBE = 0;
        int breaks = 0;
        for (int i = 0; i + 1 < count; i += 2) {
            if (bytes[i] == 0x0a && bytes[i + 1] == 0) {
                breaksLE++;
            } else if (bytes[i] == 0 && bytes[i + 1] == 0x0a) {
                breaksBE++;
            }
        }
        for (int i = 0; i < count; i++) {
            if (bytes[i] == 0x0a) {
                breaks++;
            }
        }
        if (breaksLE > 0 && breaksLE == breaks && decodes("UTF-16LE", bytes, count & ~1, false)) {
            return "UTF-16LE";
        }
        if (breaksBE > 0 && breaksBE == breaks && decodes("UTF-16BE", bytes, count & ~1, false)) {
            return "UTF-16BE";
        }
        if (ascii) {
            return "UTF-8";
        }
        if (decodes("UTF-8", bytes, count, truncated)) {
            return "UTF-8";
        }
        boolean gbk = decodes("GB18030", bytes, count, truncated);
        boolean big5 = decodes("Big5", bytes, count, truncated);
        // GB18030 takes nearly any byte pair, so Big5 text decodes too: the one that gives more
        // common characters wins
        if (gbk && big5) {
            return commonChars("Big5", bytes, count) > commonChars("GB18030", bytes, count) ? "Big5" : "GB18030";
        }
        if (gbk) {
            return "GB18030";
        }
        if (big5) {
            return "Big5";
        }
        return "windows-1252";
    }

    private static int commonChars(String name, byte[] bytes, int count) {
        String text = new String(bytes, 0, count, Charset.forName(name));
        int hits = 0;
        for (int i = 0; i < text.length(); i++) {
            if (COMMON_CHARS.indexOf(text.charAt(i)) >= 0) {
                hits++;
            }
        }
        return hits;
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
