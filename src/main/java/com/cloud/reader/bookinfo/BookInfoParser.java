/*
 * Turns an XML response string into a BookSummary. It parses the text into a DOM, checks that
 * resultState/code is exactly "0", then copies bookname, author, imgurl and introduction from the
 * data element. The book id, resource type and read URL come from the constructor values, not from
 * the XML. Empty input, a failed check, a missing data element or a checked parser error all give
 * null.
 */
package com.cloud.reader.bookinfo;

import android.text.TextUtils;

import com.cloud.logging.XmlUtils2;
import com.cloud.reader.bookread.bookinfo.BookSummary;
import com.obnoren.protocol.response.AbstractStringConverter;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 描述：
 * 解析书籍信息的XML响应
 * @see AbstractStringConverter
 */
public class BookInfoParser extends AbstractStringConverter<BookSummary> {

    /**
     * These caller-supplied values are copied into every summary this parser builds, so one parser
     * gives the same id, site and URL for any response.
     */
    private String bookId;
    private String siteId;
    private String sourceUrl;

    public BookInfoParser(String bookId, String siteId, String sourceUrl) {
        this.bookId = bookId;
        this.siteId = siteId;
        this.sourceUrl = sourceUrl;
    }


    @Override
    public BookSummary convert(String in) {
        BookSummary bookSummary = null;
        try {
            if (TextUtils.isEmpty(in)) {
                return null;
            }
            DocumentBuilderFactory mbuilderFactory = DocumentBuilderFactory
                    .newInstance();
            try {
                // Makes the parser reject any document that contains a DOCTYPE declaration, so
                // such a response fails in parse and the method returns null.
                mbuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // 解析器不支持该特性时沿用默认设置
            }
            DocumentBuilder mDocumentBuilder = mbuilderFactory
                    .newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(in));

            final Document doc = mDocumentBuilder.parse(is);
            if (doc == null) {
                return null;
            }
            bookSummary = null;
            final Element sel = doc.getDocumentElement();
            String szrpCode = XmlUtils2.findText(sel, "resultState/code");

            // A missing code or any other value, for example "1" or "00", ends the conversion with
            // null before the data element is read.
            if (TextUtils.isEmpty(szrpCode) || !"0".equals(szrpCode)) {// 0:成功
                return null;
            }
            final Element data = XmlUtils2.findElement(sel, "data");
            if (data != null) {
                bookSummary = new BookSummary();
                bookSummary.setBookName(XmlUtils2.findText(data, "bookname"));
                bookSummary.setAuthor(XmlUtils2.findText(data, "author"));
                bookSummary.setBookId(bookId);
                bookSummary.setResType(siteId);
                bookSummary.setImgUrl(XmlUtils2.findText(data, "imgurl"));
                bookSummary.setReadUrl(sourceUrl);
                bookSummary.setIntroduction(XmlUtils2.findText(data, "introduction"));
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Checked parser errors are printed above and fall through to here while bookSummary is
        // still null.
        return bookSummary;
    }
}
