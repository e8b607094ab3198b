/*
 * Fetches a chapter list over GET through DownloadUtils using requestId, then parses the XML into
 * ChapterInfo2 records. It also saves the pagenum and recordnum texts. setRequestId must be called
 * before fetchChapters, and getRecordCount reflects the last successful parse. Any failure while
 * parsing yields null, and an empty item list also yields null without updating the counts.
 */
package com.cloud.reader.zone.novelzone;

import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChapterListParser {
	private String serviceUrl;
	private String requestId;
	private String pageCount;
	private String recordCount;

	public ChapterListParser() {
		serviceUrl = "http://content.novelservice.example/Service/GetResourceData.aspx?mt=2&qt=1403";
	}

	public ChapterInfo2[] fetchChapters() {
		String response = DownloadUtils
				.selectRequest(DownloadFactory.RequestMethod.get).fetchString(requestId,
						-1);

		return parseChapterXml(response);
	}

	private ChapterInfo2[] parseChapterXml(String xmlDocument) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// If the parser does not support the feature, the exception is ignored and parsing
		// continues with default settings.
		try {
			// Reject DOCTYPE declarations so external entities are never resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		ChapterInfo2[] chapters = null;
		// Any exception from building, parsing or reading fields is swallowed, so the caller sees
		// only a null result.
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			StringReader reader = new StringReader(xmlDocument);
			Document document = builder.parse(new InputSource(reader));
			chapters = parseChapterDocument(document);
		} catch (Exception ignored) {
		}
		return chapters;
	}

	private ChapterInfo2[] parseChapterDocument(Document document) {
		// Normalizing merges adjacent text nodes, so the first child of each element holds its
		// whole text.
		document.getDocumentElement().normalize();

		ChapterInfo2[] chapters = null;
		NodeList items = document.getElementsByTagName("item");
		int length = items.getLength();

		// No item elements returns null and leaves pageCount and recordCount as they were.
		if (length == 0) {
			return chapters;
		}
		chapters = new ChapterInfo2[length];
		for (int i = 0; i < length; i++) {
			chapters[i] = new ChapterInfo2();
			NodeList nodeList = null;
			Element elem = (Element) items.item(i);

			// The first switch picks a tag name and the second the matching setter for the same j,
			// so both must keep the same case order. Each value comes from the first matching
			// element's first child, and a missing tag or empty element throws, which turns the
			// whole result into null.
			for (int j = 0; j < 7; j++) {
				switch (j) {
				case 0:
					nodeList = elem.getElementsByTagName("chapterid");
					break;
				case 1:
					nodeList = elem.getElementsByTagName("chapterName");
					break;
				case 2:
					nodeList = elem.getElementsByTagName("byteCount");
					break;
				case 3:
					nodeList = elem.getElementsByTagName("price");
					break;
				case 4:
					nodeList = elem.getElementsByTagName("publishTime");
					break;
				case 5:
					nodeList = elem.getElementsByTagName("isVip");
					break;
				case 6:
					nodeList = elem.getElementsByTagName("juniorPrice");
					break;
				case 7:
					nodeList = elem.getElementsByTagName("seniorPrice");
					break;
				}

				Element e = (Element) nodeList.item(0);
				String value = e.getChildNodes().item(0).getNodeValue();

				switch (j) {
				case 0:
					chapters[i].setChapterId(value);
					break;
				case 1:
					chapters[i].setChapterName(value);
					break;
				case 2:
					chapters[i].setByteCount(value);
					break;
				case 3:
					chapters[i].setPrice(value);
					break;
				case 4:
					chapters[i].setPublishTime(value);
					break;
				case 5:
					chapters[i].setIsVip(value);
					break;
				case 6:
					chapters[i].setJuniorPrice(value);
					break;
				case 7:
					chapters[i].setSeniorPrice(value);
					break;
				}
			}
		}

		// Read after all items; a missing pagenum or recordnum element throws in the same way, so
		// no array is returned.
		Element pageNumElement = (Element) document.getElementsByTagName(
				"pagenum").item(0);

		pageCount = pageNumElement.getChildNodes().item(0).getNodeValue();

		Element recordElement = (Element) document.getElementsByTagName(
				"recordnum").item(0);

		recordCount = recordElement.getChildNodes().item(0).getNodeValue();

		return chapters;
	}

	/**
	 * Null until a parse has passed the item and count steps.
	 */
	public String getRecordCount() {
		return recordCount;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
