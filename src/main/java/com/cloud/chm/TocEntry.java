/*
 * Builds a table of contents from HTML list markup, where each <object> holds <param> name/value
 * pairs giving a page title (Name), a path (Local) or a Merge value. parseFile walks a file's
 * nested <ul>/<li> lists into a tree, and flatten turns that tree into a list of entries that have
 * a Local path and no Merge. readEntries reads such entries from a stream without building a tree,
 * and findObjectOffsets records where each <object> tag starts. All of them rely on scanUntil,
 * which consumes bytes up to a case-insensitive marker, so each read depends on the stream
 * position the previous one left. Entries travel between Android components as Parcelables.
 */
package com.cloud.chm;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cloud.textreader.storage.RandomAccessStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TocEntry implements Parcelable {
	/**
	 * Number of tab characters that toString writes before this node's output.
	 */
	private int depth;
	private String name, local;
	/**
	 * Entries that carry a Merge value are skipped by readEntries and flatten.
	 */
	private String mergeTarget;
	private List<TocEntry> children;
	
	/**
	 * scanUntil takes a lower and an upper form of each marker and compares every position on its
	 * own, so mixed-case tags such as "<Object" match too.
	 */
	private final static byte[]
		ulTagUpper = "<UL".getBytes(),
		ulTagLower = "<ul".getBytes(),
		objectTagUpper = "<OBJECT".getBytes(),
		objectTagLower = "<object".getBytes(),
		objectCloseUpper = "</OBJECT".getBytes(),
		objectCloseLower = "</object".getBytes(),
		tagOpen = "<".getBytes();
	
	public TocEntry() {}
	
	public TocEntry(String local) {
		this.local = local;
		// The name is the last path segment: "/a/b.htm" gives "b.htm"; with no slash, lastIndexOf
		// returns -1, the start becomes 0 and the whole path is used.
		name = local.substring(Math.max(0, local.lastIndexOf('/') + 1));
	}
	
	public static TocEntry parseFile(String toc) throws IOException {
		TocEntry root = null, cur, p = null;
	    InputStream reader = new BufferedInputStream(new FileInputStream(toc));
	    
	    // Everything before the first <ul> is skipped, so the root collects only the items and
	    // lists that follow it.
	    scanUntil(reader, null, ulTagLower, ulTagUpper);
	    
	    root = new TocEntry();
	    while (reader.available() > 0) {
	        String tagName = readTagName(reader);

	        if ("li".equals(tagName)) {
	            cur = readListItem(reader);
	            root.addChild(cur);

	            p = cur;
	        } else if ("ul".equals(tagName)) {
	            cur = readUl(reader);
	            root.addChild(cur);
	        } else if ("object".equals(tagName)) {
	            // An <object> directly after an <li> item copies its Merge value onto that item; p
	            // is then cleared, so only the first object after an item is linked to it.
	            cur = readObjectBody(reader);
	            if (p != null && cur != null) {
	                p.mergeTarget = cur.mergeTarget;
	            }

	            p = null;
	        }
	    }
	    reader.close();
	    
	    // Gives every entry that has no Name its Local path as a title, down the whole tree.
	    root.resolveNames();
	    return root;
	}
	
	public static ArrayList<TocEntry> readEntries(RandomAccessStream stream, long readPos,
			int count, String encoding, int strSize) throws IOException {
		TocEntry node;
		int len;
		stream.seek(readPos);
		
		ArrayList<TocEntry> entries = new ArrayList<TocEntry>();
		long totalLen = stream.length();
		byte l[] = new byte[4096];

		while (count-- > 0) {
			// Keeps at most 4096 bytes of text before the next </object>; a longer body is cut. A
			// length of 0 ends the loop.
			len = scanUntil(stream, l, objectCloseLower, objectCloseUpper);
			if (len == 0 || len + readPos
					+ objectCloseLower.length >= totalLen) {
				break;
			}

			// Without an encoding the bytes are read as ISO-8859-1, which maps each byte to one
			// char.
			node = parseParams(new String(l, 0, len, encoding == null ? "ISO-8859-1" : encoding));
			// Only entries with a Local path and no Merge value are kept, the same rule that
			// collectLeaves applies.
			if (node != null && TextUtils.isEmpty(node.mergeTarget)
					&& !TextUtils.isEmpty(node.local)) {
				entries.add(node);
			}
		}
		
		return entries;
	}
      
    /**
     * Returns the offset of the '<' of each <object> after the first <ul>. For "<ul><object", the
     * <ul> scan returns 0, so pos is 3; the next scan returns 1 for the '>', so pos becomes
     * 3+7+1=11 and the stored offset is 11-7=4.
     */
    public static int[] findObjectOffsets(String toc) throws IOException {
		int[] indices = new int[10];
		File file = new File(toc);
		int fileLen = (int) file.length();
		InputStream reader = new BufferedInputStream(new FileInputStream(file), 16384);
		int pos = 0, counter = 0, part;
		
		// pos counts the bytes consumed so far: the text before each marker plus the marker
		// itself.
		pos += scanUntil(reader, null, ulTagLower, ulTagUpper) + ulTagLower.length;

        // The loop ends when a scan returns 0; when no further tag exists, the scan counts every
        // remaining byte, which pushes pos to the file length or past it.
        while ((part = scanUntil(reader, null, objectTagLower, objectTagUpper)) != 0) {
        	pos += objectTagLower.length + part;
            if (pos >= fileLen) break;
            
            if (counter == indices.length) {
            	// Capacity doubles but grows by no more than 500 at a time: 10, 20, 40 … 640, then
            	// 1140, 1640.
            	int[] bigarr = new int[Math.min(indices.length * 2, indices.length + 500)];
            	System.arraycopy(indices, 0, bigarr, 0, counter);
            	indices = bigarr;
            }
            indices[counter++] = pos - objectTagLower.length;
        }
        
    	reader.close();
    	
    	// trim down 
    	if (counter != indices.length) {
    		// The result is cut to the number of offsets found, so its length equals the count.
    		int[] trimmed = new int[counter];
    		System.arraycopy(indices, 0, trimmed, 0, counter);
    		indices = trimmed;
    	}
    	return indices;
    }
      
    public String getName() { return name; }
    public String getLocal() { return local; }
    
    public ArrayList<TocEntry> flatten() {
    	ArrayList<TocEntry> list = new ArrayList<TocEntry>();
    	// After this call the child lists of this subtree are dropped, so the tree cannot be
    	// flattened a second time.
    	collectLeaves(list);
    	return list;
    }
    
    private void addChild(TocEntry node) {
    	if (node != null) {
	        if (children == null) {
	        	children = new ArrayList<TocEntry>();
	        }
	        children.add(node);
    	}
    }
    
    private void applyParam(String name, String value) {
	    // Empty values are ignored; param names are matched ignoring case.
	    if (!"".equals(value)) {
	    	if ("Name".equalsIgnoreCase(name)) {
	    		this.name = value;
	    	} else if ("Local".equalsIgnoreCase(name)) {
	            if (value.toUpperCase().startsWith("MS-ITS:")) {
	                value = value.substring(value.indexOf("::") + 2);
	            }
	            if (value.charAt(0) != '/') {
	                value = '/' + value;
	            }
	            this.local = value.indexOf('#') > 0 ? value.substring(0, value.indexOf('#')) : value;
	    	} else if ("Merge".equalsIgnoreCase(name)) {
	    		this.mergeTarget = value;
	    	}
	    }
    }
    
    public void recode(String newEncoding) throws IOException {
    	if (name != null) {
        	// The parser built the name from ISO-8859-1 text, so turning it back into those bytes
        	// restores the raw input, which is then decoded in the given encoding.
        	name = new String(name.getBytes("ISO-8859-1"), newEncoding);
    	}
    }
    
    private void resolveNames() {
		if (name == null && local != null) {
			name = local;
		}
		if (children != null) {
			for (TocEntry child : children)
				child.resolveNames();
		}
    }
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < depth; i++) {
    		if (i == depth - 1) {
    			sb.append("\t");
    		} else {
    			sb.append("\t");
    		}
    	}
    	String prefix = sb.toString();
    	
    	// A node with children prints its children inside braces, and the closing brace is
    	// indented by the node's own prefix; a leaf prints name=local.
    	if (children != null) {
	    	sb.append("{\n");
	    	{
    		for (TocEntry child : children) {
	    		sb.append(child.toString());
	    	}}
	    	sb.append(prefix).append("}\n");
    	} else {
    		sb.append(name).append("=").append(local).append("\n");
    	}
    	return sb.toString();
    }
      
    private void collectLeaves(List<TocEntry> list) {
    	// Adds this node before its descendants, so the list keeps document order.
    	if (local != null && TextUtils.isEmpty(mergeTarget)) {
    		list.add(this);
    	}
    	
    	if (children != null) {
	    	for (TocEntry child : children) {
	    		child.collectLeaves(list);
	    	}
    	}
    	children = null;
    }
    
    private static TocEntry readListItem(InputStream reader) throws IOException {
    	// Skips ahead to the item's <object> and then captures at most 1024 bytes of its body.
    	scanUntil(reader, null, objectTagLower, objectTagUpper);
    	
        byte[] lpBuf = new byte[1024];
        int read = scanUntil(reader, lpBuf, objectCloseLower, objectCloseUpper);
        
        return parseParams(new String(lpBuf, 0, read, "ISO-8859-1"));
    }
    
    private static TocEntry parseParams(String params_) {
    	TocEntry tep = new TocEntry();
        String paramTag = "<param";
        // Searches a lowercase copy for "<param" but cuts from the original text, so values keep
        // their case; each param ends at the next '>' or at the end of the text.
        String pc = params_.toLowerCase();
        
        int pp = pc.indexOf(paramTag, 0), pp2;
        while (pp >= 0) {
            pp2 = params_.indexOf('>', pp);
            if (pp2 == -1) pp2 = params_.length();
            Map<String, String> params = parseAttributes(params_.substring(pp, pp2));
            tep.applyParam(params.get("name"), params.get("value"));
            
            pp = pc.indexOf(paramTag, pp2);
        }
        return tep;
    }
    
    private static TocEntry readObjectBody(InputStream reader) throws IOException {
    	byte[] lpBuf = new byte[1024];
        int read = scanUntil(reader, lpBuf, objectCloseLower, objectCloseUpper);
        
        return parseParams(new String(lpBuf, 0, read, "ISO-8859-1"));
    }
    
    private static TocEntry readUl(InputStream reader) throws IOException {
    	// The returned node is only a group: it has no name or path of its own, and nested lists
    	// recurse until "/ul".
    	TocEntry root = new TocEntry();

        while (reader.available() > 0) {
            String name = readTagName(reader);
            
            if ("li".equalsIgnoreCase(name)) {
            	root.addChild(readListItem(reader));
            } else if ("ul".equalsIgnoreCase(name)) {
            	root.addChild(readUl(reader));
            } else if ("/ul".equalsIgnoreCase(name)) {
                return root;
            }
        }
        return root;
    }

	private static String readTagName(InputStream reader) throws IOException {
	    // Skips to the next '<', then gathers letters and '/' and stops at the first other byte,
	    // which is consumed. "<LI>" gives "li" and "</UL>" gives "/ul"; names longer than 32 chars
	    // are cut.
	    scanUntil(reader, null, tagOpen, tagOpen);
	    
	    byte[] buf = new byte[32];
	    int len = 0, b;

	    while ((b = reader.read()) != -1 && isTagChar((byte) b)) {
	        if (len < buf.length) {
	            buf[len++] = (byte) b;
	        }
	    }
	    return new String(buf, 0, len, "ISO-8859-1").toLowerCase();
	}
    
    private static Map<String, String> parseAttributes(String str) {
		Map<String, String> attrs = new HashMap<String, String>();
		
		// Matches key="value" or key='value', with the closing quote the same as the opening one.
		// `<param name="Local" value="a.htm"` gives {name=Local, value=a.htm}; keys are
		// lowercased.
		final String regexc = "\\s*(\\w+?)\\s*=\\s*(['\"])(.*?)\\2";
		Pattern pattern = Pattern.compile(regexc);
		Matcher matcher = pattern.matcher(str);
		
		for (int start = 0; matcher.find(start);) {
			attrs.put(matcher.group(1).toLowerCase(), matcher.group(3));
			if (matcher.hitEnd()) {
				break;
			}
			// The next search starts at the end of the value group, just before its closing quote.
			start = matcher.end(matcher.groupCount());
		}
		return attrs;
    }

    private static boolean isTagChar(byte b) {
        return b == '/' || (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
    }
    
    /**
     * Returns the number of bytes read before the marker, which is itself consumed. Searching
     * "</object" in "a</b</object>": 'a' counts 1, "</" starts a partial match, 'b' breaks it and
     * flushes "</" plus 'b', giving 4 ("a</b"); the full marker then ends the scan and '>' stays
     * unread.
     */
    private static int scanUntil(InputStream reader, byte[] buff,
			byte[] searchFor, byte[] searchForUpper) throws IOException {
		int b, currentSearchIndex = 0, posInBuff = 0;
		boolean saveToBuffer = buff != null;
		byte[] searchBuff = new byte[searchFor.length];
		
		while ((b = reader.read()) != -1) {
			if ((byte) b == searchFor[currentSearchIndex]
					|| (byte) b == searchForUpper[currentSearchIndex]) {
				if (currentSearchIndex == searchFor.length - 1) {
					// found end!
					break;
				} else {
					// record this, in case we don't need it
					searchBuff[currentSearchIndex++] = (byte) b;
					continue;
				}
			}
			
			// not part of searchFor, we just need to
			// flush out the searchBuff
			if (currentSearchIndex != 0) {
				if (saveToBuffer) {
					// Bytes past the buffer's end are counted but not stored.
					int n = Math.min(currentSearchIndex, buff.length - posInBuff);
					if (n > 0) {
						System.arraycopy(searchBuff, 0, buff, posInBuff, n);
					}
				}
				posInBuff += currentSearchIndex;
			}
			if (saveToBuffer && posInBuff < buff.length) {
				buff[posInBuff] = (byte) b;
			}
			posInBuff++;
			currentSearchIndex = 0;
		}
		// With a buffer, the count is clipped to its length so callers can pass it straight to a
		// String constructor.
		return saveToBuffer ? Math.min(posInBuff, buff.length) : posInBuff;
	}

    // Parcelable
    @Override
	public int describeContents() {
		return 0;
	}
    
    @Override
	public void writeToParcel(Parcel dest, int pFlags) {
		// Only name, local and mergeTarget are written, so children and depth are lost in the
		// parcel.
		dest.writeString(name);
		dest.writeString(local);
		dest.writeString(mergeTarget);
	}

    public static final Parcelable.Creator<TocEntry> CREATOR
	        = new Parcelable.Creator<TocEntry>() {
		public TocEntry createFromParcel(Parcel in) {
			return parseParcel(in);
		}
	
		public TocEntry[] newArray(int size) {
			return createArray(size);
		}
	
		private TocEntry parseParcel(Parcel in) {
			TocEntry te = new TocEntry();
			// Fields must be read in the order writeToParcel wrote them.
			te.name = in.readString();
			te.local = in.readString();
			te.mergeTarget = in.readString();
			return te;
		}
	
		private TocEntry[] createArray(int size) {
			return new TocEntry[size];
		}
	};
}
