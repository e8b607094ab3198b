/*
 * Finds elements in a DOM tree by slash-separated tag paths, collects direct text, and parses XML
 * files, paths and streams into DOM documents with the JDK parser. toXmlString writes a document
 * back to a string through Android's pull serializer. Parsing and lookup report failures by
 * logging and returning null or an empty list. toXmlString instead wraps serializer failures in a
 * RuntimeException.
 */
package com.cloud.logging;

import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlSerializer;

/** 包含一些XML解析的操作 */
public class XmlUtils2 {

  // ////////////////////////////////jdk included xml dom parser
  // /////////////////////////////////

  public static Element findElement(Element ele, String attPath) {
    if (ele == null)
      return null;

    Element eResult = null;

    // For "a/b/c", each step takes the first direct child element with that tag name, so only the
    // first a and the first b are followed. The first c under them is returned, and a missing step
    // returns null. An empty path yields one empty name, which matches no tag.
    String[] attNames = attPath.split("/");
    for (int i = 0; i < attNames.length; i++) {
      String name = attNames[i];
      NodeList childList = ele.getChildNodes();
      int count = childList.getLength();
      eResult = null;
      for (int j = 0; j < count; j++) {
        Node n = childList.item(j);
        if (n instanceof Element) {
          Element child = (Element) n;
          if (child.getTagName().equals(name)) {
            if (i != attNames.length - 1) {
              eResult = child;
              break;
            } else
              return child;
          }
        }
      }

      if (eResult == null)
        return null;
      ele = eResult;
    }

    // Reached only when split yields no segments, as with "/".
    return null;
  }

  public static List<Element> findElements(Element ele, String attPath) {
    List<Element> eResultList = new ArrayList<Element>();

    if (ele != null) {
      Element eResult = null;
      // Same walk as findElement, except that at the last segment every matching child is
      // collected. A missing intermediate step returns the list while it is still empty.
      String[] attNames = attPath.split("/");
      for (int i = 0; i < attNames.length; i++) {
        String name = attNames[i];
        NodeList childList = ele.getChildNodes();
        int count = childList.getLength();
        eResult = null;
        for (int j = 0; j < count; j++) {
          Node n = childList.item(j);
          if (n instanceof Element) {
            Element child = (Element) n;
            if (child.getTagName().equals(name)) {
              if (i != attNames.length - 1) {
                eResult = child;
                break;
              } else
                eResultList.add(child);
            }
          }
        }

        // At the last segment eResult stays null, so this check also ends the walk once the
        // matches are collected.
        if (eResult == null)
          return eResultList;
        ele = eResult;
      }
    }
    return eResultList;
  }

  public static String getText(Element e) {
    if (e == null)
      return null;

    StringBuffer sb = new StringBuffer();
    NodeList childList = e.getChildNodes();
    int count = childList.getLength();
    // Only direct Text children count, which includes CDATA sections as a subtype. Text inside
    // nested elements is left out, and other child kinds are only logged at verbose.
    for (int j = 0; j < count; j++) {
      Node n = childList.item(j);
      if (n instanceof Text)
        sb.append(((Text) n).getNodeValue());
      else
        Logger.verbose(n.getClass().getName());
    }

    return sb.toString().trim();
  }

  public static String findText(Element ele, String attPath) {
    return getText(findElement(ele, attPath));
  }

  public static Document parseFile(File file) {
    Document doc = null;
    if (file != null && file.exists()) {
      try {
        // Errors while opening or parsing are logged, and the result is null.
        doc = parseStream(new BufferedInputStream(new FileInputStream(file)));
      } catch (Exception e) {
        Logger.error(e);
      }
    }
    return doc;
  }

  public static Document parsePath(String path) {
    Document doc = null;
    if (!TextUtils.isEmpty(path))
      doc = parseFile(new File(path));
    return doc;
  }

  public static Document parseStream(InputStream is) {
    Document doc = null;
    if (null != is) {
      try {
        // A new factory with default settings is built per call; a parse error is logged and the
        // result is null.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        doc = db.parse(is);
      } catch (Exception e) {
        Logger.error(e);
      }
    }
    return doc;
  }

  // //////////////////////////////// android xml pull parser
  // /////////////////////////////////

  public static String toXmlString(Document document) {
    XmlSerializer serializer = Xml.newSerializer(); // 由android.util.Xml创建一个XmlSerializer实例
    StringWriter writer = new StringWriter();
    try {
      // writeNode logs and swallows its own errors, so only failures of setOutput, startDocument
      // or endDocument reach this catch.
      serializer.setOutput(writer);
      // 设置输出流 out
      serializer.startDocument("UTF-8", true);
      // 开始整个Xml文档： encoding - 字符编码 standalone - 是否单独标记，true是单独标记，false不是是单独标记
      writeNode(document.getDocumentElement(), serializer);
      serializer.endDocument(); // 结束整个Xml文档
      return writer.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static void writeNode(Node parent, XmlSerializer serializer) {
    try {
      if (parent.getNodeType() == Node.TEXT_NODE) {
        serializer.text(parent.getNodeValue());
      } else {
        // Every non-text node is written as a tag named by getNodeName.
        serializer.startTag("", parent.getNodeName()); // 开始标签
        String value = parent.getNodeValue();

        // Element nodes have a null value, so no text is written and the attributes follow the
        // start tag directly, as the serializer requires.
        if (value != null) {
          serializer.text(value); // 设置内容
        }
        // 设置属性
        NamedNodeMap attrs = parent.getAttributes();
        int acount = attrs == null ? 0 : attrs.getLength();
        for (int i = 0; i < acount; i++) {
          Node attr = attrs.item(i);
          serializer.attribute("", attr.getNodeName(), attr.getNodeValue());
        }
        // 设置子节点
        NodeList nodes = parent.getChildNodes();
        int ncount = nodes.getLength();
        // Children are written in document order, recursing depth-first.
        for (int i = 0; i < ncount; i++) {
          writeNode(nodes.item(i), serializer);
        }
        serializer.endTag("", parent.getNodeName()); // 结束标签
      }
    } catch (Exception e) {
      Logger.error(e);
    }
  }
}
