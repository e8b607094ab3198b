package com.cloud.reader.bookread.epub;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.logging.StringUtils;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an EPUB file: META-INF/container.xml, the OPF package (metadata, manifest, spine) and the
 * table of contents (NCX, else the EPUB 3 nav document, else the spine). Entries are extracted to
 * temp/&lt;bookKey&gt;/&lt;path in the zip&gt;; a chapter's href is "/" + its path in the zip, so its file is
 * temp/ + getBookKey() + getHref(). The chapter files are extracted when the book is opened, the
 * other entries (images, styles) by a background thread or on demand through tryExtract.
 * One instance per EPUB path.
 */
public class EpubBook2 {

	private static final String TEMP_DIR = "temp/";

	private static final Map<String, EpubBook2> instances = new HashMap<String, EpubBook2>();

	private final String filePath;
	private final String bookKey;
	private EpubBook book;
	private List<EpubChapter> chapters = new ArrayList<EpubChapter>();
	private boolean parsed = false;

	/** Entry names (paths in the zip) still waiting for the background extraction. */
	private final Set<String> pending = new LinkedHashSet<String>();
	private Thread extractThread = null;

	private EpubBook2(String filePath) {
		this.filePath = filePath;
		this.bookKey = keyOf(filePath);
	}

	/** One folder name per file and version of it. */
	private static String keyOf(String path) {
		File file = new File(path);
		return "epub_" + StringUtils.md5(file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified());
	}

	/** The instance for the path; it is parsed only by open or parse. */
	public static EpubBook2 forPath(String path) {
		synchronized (instances) {
			EpubBook2 epub = instances.get(path);
			if (epub == null || !epub.bookKey.equals(keyOf(path))) {
				epub = new EpubBook2(path);
				instances.put(path, epub);
			}
			return epub;
		}
	}

	/** Parses the book and extracts its chapter files; on failure the book has no chapters. */
	public static EpubBook2 open(String path) {
		EpubBook2 epub = forPath(path);
		try {
			epub.load();
		} catch (Exception e) {
			Logger.error(e);
		}
		return epub;
	}

	/** As open, but a file that cannot be read or holds no chapter throws. */
	public static EpubBook2 parse(String path) {
		EpubBook2 epub = forPath(path);
		try {
			epub.load();
		} catch (Exception e) {
			throw new IllegalStateException("cannot parse epub " + path, e);
		}
		if (epub.getChapterCount() <= 0) {
			throw new IllegalStateException("no chapter in epub " + path);
		}
		return epub;
	}

	/** The folder the book's entries are extracted to, or null for an empty path. */
	public static String findCachePath(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		return PathUtil.resolvePath(TEMP_DIR + keyOf(path));
	}

	public EpubBook getBook() {
		return book;
	}

	public String getBookKey() {
		return bookKey;
	}

	/** The folder below temp/ that holds the extracted entries. */
	public String getExtractDir() {
		return bookKey;
	}

	public int getChapterCount() {
		return chapters.size();
	}

	/** The chapter at the flat index, or null outside the list. */
	public EpubChapter getChapter(int index) {
		if (index < 0 || index >= chapters.size()) {
			return null;
		}
		return chapters.get(index);
	}

	/**
	 * The first entry of the previous chapter file: entries that only point into the same file
	 * (different anchors) are skipped. -1 when there is none.
	 */
	public int prevIndex(int index) {
		EpubChapter current = getChapter(index);
		int i = index - 1;
		if (current != null) {
			while (i >= 0 && chapters.get(i).getHref().equals(current.getHref())) {
				i--;
			}
		}
		while (i > 0 && i < chapters.size()
				&& chapters.get(i - 1).getHref().equals(chapters.get(i).getHref())) {
			i--;
		}
		return i;
	}

	/**
	 * The next entry that points to another file than the one at index; getChapterCount() when
	 * there is none.
	 */
	public int nextIndex(int index) {
		EpubChapter current = getChapter(index);
		int i = index + 1;
		if (current != null) {
			while (i < chapters.size() && chapters.get(i).getHref().equals(current.getHref())) {
				i++;
			}
		}
		return i;
	}

	/** The chapter being read; its file is extracted first if it is not there yet. */
	public void setChapterIndex(int index) {
		EpubChapter chapter = getChapter(index);
		if (chapter != null) {
			extractEntry(chapter.getHref().substring(1));
		}
	}

	/** True while the background extraction still has to write the file at this local path. */
	public boolean isExtracting(String src) {
		String entry = toEntryName(src);
		synchronized (pending) {
			return entry != null && extractThread != null && pending.contains(entry);
		}
	}

	/** Extracts the entry whose local path is src now; false when it is not in the book. */
	public boolean tryExtract(String src) {
		String entry = toEntryName(src);
		return entry != null && extractEntry(entry);
	}

	private synchronized void load() throws Exception {
		if (parsed) {
			return;
		}
		ZipFile zip = new ZipFile(filePath, "UTF-8");
		try {
			EpubBook epubBook = new EpubBook(filePath);
			String opfPath = findOpfPath(zip);
			if (opfPath == null) {
				throw new IOException("no package document");
			}
			Document opf = readXml(zip, opfPath);
			String opfDir = parentOf(opfPath);
			Element pkg = opf.getDocumentElement();

			// metadata
			Element metadata = firstChild(pkg, "metadata");
			String coverId = null;
			if (metadata != null) {
				epubBook.setTitle(childText(metadata, "title"));
				epubBook.setAuthor(childText(metadata, "creator"));
				epubBook.setPublisher(childText(metadata, "publisher"));
				epubBook.setDescription(childText(metadata, "description"));
				epubBook.setSourceUrl(childText(metadata, "source"));
				for (Element meta : children(metadata, "meta")) {
					if ("cover".equals(meta.getAttribute("name"))) {
						coverId = meta.getAttribute("content");
					}
				}
			}

			// manifest
			Map<String, String> hrefById = new HashMap<String, String>();
			String ncxPath = null;
			String navPath = null;
			String coverPath = null;
			Element manifest = firstChild(pkg, "manifest");
			if (manifest != null) {
				for (Element item : children(manifest, "item")) {
					String id = item.getAttribute("id");
					String href = resolve(opfDir, item.getAttribute("href"));
					hrefById.put(id, href);
					String type = item.getAttribute("media-type");
					String props = " " + item.getAttribute("properties") + " ";
					if ("application/x-dtbncx+xml".equals(type)) {
						ncxPath = href;
					}
					if (props.contains(" nav ")) {
						navPath = href;
					}
					if (props.contains(" cover-image ") || id.equals(coverId)) {
						coverPath = href;
					}
				}
			}

			// spine
			List<String> spine = new ArrayList<String>();
			Element spineElement = firstChild(pkg, "spine");
			if (spineElement != null) {
				String tocId = spineElement.getAttribute("toc");
				if (tocId.length() > 0 && hrefById.containsKey(tocId)) {
					ncxPath = hrefById.get(tocId);
				}
				for (Element itemref : children(spineElement, "itemref")) {
					String href = hrefById.get(itemref.getAttribute("idref"));
					if (href != null) {
						spine.add(href);
					}
				}
			}

			List<EpubChapter> list = new ArrayList<EpubChapter>();
			// a table of contents that cannot be read leaves the spine as the chapter list
			try {
				if (ncxPath != null && zip.getEntry(ncxPath) != null) {
					Document ncx = readXml(zip, ncxPath);
					Element navMap = firstDescendant(ncx.getDocumentElement(), "navMap");
					if (navMap != null) {
						readNavPoints(navMap, parentOf(ncxPath), 1, list);
					}
					Element docTitle = firstDescendant(ncx.getDocumentElement(), "docTitle");
					if (docTitle != null) {
						epubBook.setTocTitle(textOf(docTitle));
					}
					epubBook.setTocPath(localPath(ncxPath));
				}
			} catch (Exception e) {
				Logger.error(e);
				list.clear();
			}
			try {
				if (list.isEmpty() && navPath != null && zip.getEntry(navPath) != null) {
					Document nav = readXml(zip, navPath);
					for (Element navElement : descendants(nav.getDocumentElement(), "nav")) {
						String type = navElement.getAttributeNS("http://www.idpf.org/2007/ops", "type");
						if (type.length() == 0 || type.equals("toc")) {
							Element ol = firstChild(navElement, "ol");
							if (ol != null) {
								readNavList(ol, parentOf(navPath), 1, list);
							}
							if (!list.isEmpty()) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.error(e);
				list.clear();
			}
			if (navPath != null) {
				epubBook.setNavPath(localPath(navPath));
			}
			if (list.isEmpty()) {
				for (String href : spine) {
					EpubChapter chapter = new EpubChapter();
					String name = href.substring(href.lastIndexOf('/') + 1);
					int dot = name.lastIndexOf('.');
					chapter.setTitle(dot > 0 ? name.substring(0, dot) : name);
					chapter.setHref("/" + href);
					chapter.setLevel(1);
					list.add(chapter);
				}
			}
			// entries pointing outside the zip are dropped
			for (int i = list.size() - 1; i >= 0; i--) {
				if (zip.getEntry(list.get(i).getHref().substring(1)) == null) {
					list.remove(i);
				}
			}
			for (int i = 0; i < list.size(); i++) {
				list.get(i).setIndex(i);
				list.get(i).setHasChildren(i + 1 < list.size()
						&& list.get(i + 1).getLevel() > list.get(i).getLevel());
			}
			epubBook.setChapters(list);
			if (coverPath != null) {
				epubBook.setCoverPath(localPath(coverPath));
			}
			this.book = epubBook;
			this.chapters = list;

			// the chapter files now, everything else in the background
			Set<String> done = new LinkedHashSet<String>();
			for (EpubChapter chapter : list) {
				String entry = chapter.getHref().substring(1);
				if (done.add(entry)) {
					extract(zip, entry);
				}
			}
			synchronized (pending) {
				Enumeration<ZipEntry> entries = zip.getEntries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (!entry.isDirectory() && !done.contains(entry.getName())
							&& !new File(localPath(entry.getName())).exists()) {
						pending.add(entry.getName());
					}
				}
			}
			parsed = true;
		} finally {
			zip.close();
		}
		startBackgroundExtraction();
	}

	private void startBackgroundExtraction() {
		synchronized (pending) {
			if (pending.isEmpty() || extractThread != null) {
				return;
			}
			extractThread = new Thread("epub-extract") {
				@Override
				public void run() {
					try {
						while (true) {
							String entry;
							synchronized (pending) {
								if (pending.isEmpty()) {
									break;
								}
								entry = pending.iterator().next();
							}
							extractEntry(entry);
						}
					} finally {
						synchronized (pending) {
							extractThread = null;
						}
					}
				}
			};
			extractThread.start();
		}
	}

	/** Extracts one entry (if not there yet); false when the zip or the entry cannot be read. */
	private boolean extractEntry(String entryName) {
		if (new File(localPath(entryName)).exists()) {
			synchronized (pending) {
				pending.remove(entryName);
			}
			return true;
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile(filePath, "UTF-8");
			return extract(zip, entryName);
		} catch (IOException e) {
			Logger.error(e);
			return false;
		} finally {
			synchronized (pending) {
				pending.remove(entryName);
			}
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private synchronized boolean extract(ZipFile zip, String entryName) {
		String local = localPath(entryName);
		File out = new File(local);
		if (out.exists()) {
			return true;
		}
		ZipEntry entry = zip.getEntry(entryName);
		if (entry == null || entry.isDirectory()) {
			return false;
		}
		File tmp = new File(out.getPath() + ".part");
		InputStream in = null;
		OutputStream os = null;
		try {
			// the book's folder on the same root as out (local ends with the entry name)
			String root = new File(local.substring(0, local.length() - entryName.length())).getCanonicalPath() + File.separator;
			if (!out.getCanonicalPath().startsWith(root)) {
				return false;
			}
			out.getParentFile().mkdirs();
			in = zip.getInputStream(entry);
			os = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			os.close();
			os = null;
			return tmp.renameTo(out);
		} catch (IOException e) {
			Logger.error(e);
			tmp.delete();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (os != null) os.close();
			} catch (IOException e) {
			}
		}
	}

	/** Local file of an entry: temp/&lt;bookKey&gt;/&lt;entry&gt; under the storage root. */
	private String localPath(String entryName) {
		return PathUtil.resolvePath(TEMP_DIR + bookKey + "/" + entryName);
	}

	/** The zip entry name for a local path below this book's folder, or null. */
	private String toEntryName(String src) {
		if (src == null) {
			return null;
		}
		String marker = "/" + TEMP_DIR + bookKey + "/";
		int pos = src.indexOf(marker);
		if (pos < 0) {
			return null;
		}
		return resolve("", src.substring(pos + marker.length()));
	}

	private static String findOpfPath(ZipFile zip) throws Exception {
		if (zip.getEntry("META-INF/container.xml") != null) {
			Document container = readXml(zip, "META-INF/container.xml");
			for (Element rootfile : descendants(container.getDocumentElement(), "rootfile")) {
				String path = rootfile.getAttribute("full-path");
				if (path.length() > 0 && zip.getEntry(path) != null) {
					return path;
				}
			}
		}
		Enumeration<ZipEntry> entries = zip.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.getName().toLowerCase().endsWith(".opf")) {
				return entry.getName();
			}
		}
		return null;
	}

	private void readNavPoints(Element parent, String baseDir, int level, List<EpubChapter> list) {
		for (Element navPoint : children(parent, "navPoint")) {
			Element label = firstChild(navPoint, "navLabel");
			Element content = firstChild(navPoint, "content");
			if (content != null && content.getAttribute("src").length() > 0) {
				EpubChapter chapter = new EpubChapter();
				chapter.setTitle(label == null ? "" : textOf(label));
				chapter.setHref("/" + resolve(baseDir, content.getAttribute("src")));
				chapter.setLevel(level);
				list.add(chapter);
				readNavPoints(navPoint, baseDir, level + 1, list);
			} else {
				readNavPoints(navPoint, baseDir, level, list);
			}
		}
	}

	private void readNavList(Element ol, String baseDir, int level, List<EpubChapter> list) {
		for (Element li : children(ol, "li")) {
			Element a = firstChild(li, "a");
			Element sub = firstChild(li, "ol");
			if (a != null && a.getAttribute("href").length() > 0) {
				EpubChapter chapter = new EpubChapter();
				chapter.setTitle(textOf(a));
				chapter.setHref("/" + resolve(baseDir, a.getAttribute("href")));
				chapter.setLevel(level);
				list.add(chapter);
				if (sub != null) {
					readNavList(sub, baseDir, level + 1, list);
				}
			} else if (sub != null) {
				readNavList(sub, baseDir, level, list);
			}
		}
	}

	private static Document readXml(ZipFile zip, String entryName) throws Exception {
		InputStream in = zip.getInputStream(zip.getEntry(entryName));
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			try {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {
			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			return factory.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	/** The folder part of a zip path with a trailing '/', or "" at the top. */
	private static String parentOf(String path) {
		int pos = path.lastIndexOf('/');
		return pos < 0 ? "" : path.substring(0, pos + 1);
	}

	/** A relative href (URL-encoded, "." and ".." allowed, anchors kept) as a path in the zip. */
	private static String resolve(String baseDir, String href) {
		String anchor = "";
		int hash = href.indexOf('#');
		if (hash >= 0) {
			anchor = href.substring(hash);
			href = href.substring(0, hash);
		}
		try {
			href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
		}
		return PathUtil.foldDots(href.startsWith("/") ? href.substring(1) : baseDir + href) + anchor;
	}

	private static String nameOf(Node node) {
		String name = node.getLocalName();
		return name != null ? name : node.getNodeName();
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(node))) {
				list.add((Element) node);
			}
		}
		return list;
	}

	private static Element firstChild(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> descendants(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		if (list.isEmpty()) {
			nodes = parent.getElementsByTagName(name);
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static Element firstDescendant(Element parent, String name) {
		List<Element> list = descendants(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String childText(Element parent, String name) {
		Element child = firstChild(parent, name);
		return child == null ? null : textOf(child);
	}

	private static String textOf(Element element) {
		String text = element.getTextContent();
		return text == null ? "" : text.replaceAll("\\s+", " ").trim();
	}
}
