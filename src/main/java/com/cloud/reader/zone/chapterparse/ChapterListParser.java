/*
 * Parses an XML chapter list, read from a file or from a string that sanitizeText cleans first,
 * into a DOM document held by the instance. parseChapters then checks the status code, builds one
 * DownloadArchive per item element from its chapterName and downloadUrl text, and stores the
 * paging numbers from pageinfo. The getters return those numbers, so call them after parseChapters
 * has returned a non-null array; otherwise they stay 0.
 */
package com.cloud.reader.zone.chapterparse;

import com.cloud.reader.bookread.download.DownloadArchive;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChapterListParser {
	private Document document;
	private String errorText = null;
	/**
	 * pageNum, pageIndex and recordNum are set only by parseChapters, and only when the document
	 * has at least one item element.
	 */
	private int pageNum;
	private int pageIndex;
	private int recordNum;
	public ChapterListParser(File file) throws ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilderFactory builderFactory = createBuilderFactory();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		document = builder.parse(file);
	}
	
	/**
	 * Escaped markup in the text is rewritten by sanitizeText before parsing, and a null text
	 * becomes an empty string, which the parser rejects with an exception.
	 */
	public ChapterListParser(String text) throws ParserConfigurationException, SAXException, IOException {
		String content=sanitizeText(text);
		DocumentBuilderFactory builderFactory = createBuilderFactory();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		document = builder.parse(new InputSource(new StringReader(content)));
	}

	/**
	 * Both constructors use this factory; if the DOCTYPE feature is unsupported, the exception is
	 * swallowed and the default factory is returned.
	 */
	private static DocumentBuilderFactory createBuilderFactory() {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations so external entities are never resolved
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support this feature
		}
		return builderFactory;
	}
	
	/**
	 * Returns null when the code is non-zero or when there are no item elements. A missing code,
	 * chapterName, downloadUrl or pageinfo element, or non-numeric text, throws instead. Example:
	 * code 0 with two items gives a 2-element array and fills the page fields.
	 */
	public DownloadArchive[] parseChapters() {
		DownloadArchive[] chapterlistLists = null;
		NodeList errCodeList=document.getElementsByTagName("code");
		Element errCode=(Element) errCodeList.item(0);
		// Only the first code element's first child text is read; it is trimmed and parsed as an
		// int.
		int code=Integer.parseInt(errCode.getChildNodes().item(0).getNodeValue().trim());
		if(code != 0) {
			return null;
		}
		NodeList nodelist = document.getElementsByTagName("item");
		int length = nodelist.getLength();
		if(length == 0) {
			chapterlistLists = null;
		} else {
			chapterlistLists = new DownloadArchive[length];
			for (int i = 0; i < length; i++) {
				// Each slot gets an archive before the node-type check, so the array holds no null
				// entries.
				chapterlistLists[i]=new DownloadArchive();
				Node widgetNode = nodelist.item(i);
				if (widgetNode.getNodeType() == Node.ELEMENT_NODE) {
					Element curElement = (Element) widgetNode;
					Element elementTitle=(Element)curElement.getElementsByTagName("chapterName").item(0);
					NodeList childNodes = elementTitle.getChildNodes();
					// The chapter name is stored as the archive's file name and the download URL
					// as its directory name.
					chapterlistLists[i].setFileName(childNodes.item(0).getNodeValue().trim());
					Element elementUrl=(Element)curElement.getElementsByTagName("downloadUrl").item(0);
					childNodes = elementUrl.getChildNodes();
					String url=childNodes.item(0).getNodeValue().trim();
					chapterlistLists[i].setDirName(url);
				}
			}
			 // Paging data is read only on the non-empty path, from the first pageinfo element.
			 Element pageinf=(Element)document.getElementsByTagName("pageinfo").item(0);
			Element pagenumEle=(Element)pageinf.getElementsByTagName("pagenum").item(0);
			NodeList childNodes = pagenumEle.getChildNodes();
			pageNum=Integer.parseInt(childNodes.item(0).getNodeValue().trim()); 
			Element recordnumEle=(Element)pageinf.getElementsByTagName("recordnum").item(0);
			childNodes = recordnumEle.getChildNodes();
			recordNum=Integer.parseInt(childNodes.item(0).getNodeValue().trim()); 
			Element pageindexEle=(Element)pageinf.getElementsByTagName("pageindex").item(0);
			childNodes = pageindexEle.getChildNodes();
			pageIndex=Integer.parseInt(childNodes.item(0).getNodeValue().trim()); 
		}
		
		return chapterlistLists;
	}
	
    public int getPageNum(){
    	return	pageNum;
    }
    
    /**
     * The br forms are replaced before the generic &lt; and &gt; rules, or they would become " br
     * " instead of a newline. Trace: "a&lt;br&gt;b&lt;i&gt;" gives "a\nb&lt;i&gt;", then "a\nb
     * i&gt;", then "a\nb i ". "&amp;nbsp;" becomes two spaces.
     */
    public static String sanitizeText(String text) {
		if(text==null)return "";
        return text.replace("&lt;br&gt;", "\n").replace("&lt;br /&gt;", "\n").replace("&lt;", " ").replace("&gt;", " ").replace("&amp;nbsp;", "  ");
	}
    
	public int getPageIndex() {
		return pageIndex;
	}

	public int getRecordNum() {
		return recordNum;
	}

}
