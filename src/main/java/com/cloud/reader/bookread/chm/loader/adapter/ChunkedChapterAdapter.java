/*
 * Serves chapter entries from a text file's contents, either from a fully parsed list or by
 * reading a few entries at a time around the requested position. The constructor finds the entry
 * offsets and parses the list. It then detects a charset from the first twenty names and recodes
 * the entries with it. The reader stays open only when no full list was produced. getItemAt then
 * keeps a window starting at windowStart and reloads or slides it when a position falls outside.
 */
package com.cloud.reader.bookread.chm.loader.adapter;

import com.cloud.reader.bookread.chm.loader.ByteDecoder;
import com.cloud.chm.TocEntry;
import com.cloud.textreader.storage.RandomAccessStream;

import java.io.IOException;
import java.util.ArrayList;

public class ChunkedChapterAdapter extends ChapterAdapter {
	
	/**
	 * Entries kept on each side of the requested one when reading lazily; 0 reads a single entry.
	 */
	public static int preloadRadius = 0;
	
	/**
	 * File offset of each entry by position; its length is the item count when there is no full
	 * list.
	 */
	private int[] chunkOffsets;
	private ArrayList<TocEntry> fullList;
	private ArrayList<TocEntry> window;
	private int windowStart;
	/**
	 * Charset name from the decoder, passed to every later read and recode.
	 */
	private String decodedPrefix;
	private RandomAccessStream reader;
	
	/**
	 * Evaluated once when the class loads: 1 with the default radius, and it does not follow later
	 * changes to preloadRadius.
	 */
	private static final int windowSize = 2 * preloadRadius + 1;
	
	public ChunkedChapterAdapter(String filePath, ByteDecoder sampleEncoding) throws IOException {
		
		this.reader = new RandomAccessStream(filePath);
		
		try {
			this.chunkOffsets = TocEntry.findObjectOffsets(filePath);
			
			this.fullList = TocEntry.parseFile(filePath).flatten();
			
			if (sampleEncoding != null) {
				decodeWindow(sampleEncoding);
			}
		} catch (IOException | RuntimeException e) {
			reader.close();
			throw e;
		}
		
		// With the full list in memory the stream is no longer read.
		if (fullList != null) {
			reader.close();
		}
	}
	
	private void decodeWindow(ByteDecoder sampleEncoding) throws IOException {
		
		ArrayList<TocEntry> window;
		
		if (fullList == null) {
			window = TocEntry.readEntries(
							reader,
							chunkOffsets[0],
							20,
							null, // decodedPrefix is not known yet
							0);
		} else {
			window = fullList;
		}
		
		StringBuilder sb = new StringBuilder();
		
		int len = Math.min(20, window.size());
		for (int i = 0; i < len; ++i) {
			sb.append(window.get(i).getName());
		}
		
		// ISO-8859-1 maps each char below 256 to one byte, so the joined names become a byte
		// sample for the decoder.
		decodedPrefix = sampleEncoding.decode(sb.toString().getBytes("ISO-8859-1"));
		
		if (fullList != null) {
			
			for (TocEntry e : fullList) {
				e.recode(decodedPrefix);
			}
			
		} else {
			
			// The sample becomes the first window, covering at most positions 0 to 19.
			this.window = window;
			this.windowStart = 0;
			
			for (TocEntry e : window) {
				e.recode(decodedPrefix);
			}
		}
	}

	@Override
	public int getCount() {
		return fullList == null ? chunkOffsets.length : fullList.size();
	}
	
	@Override
	public void setSelectedIndex(int idx) {
		selectedIndex = idx;
		notifyDataSetInvalidated();
	}

	@Override
	public TocEntry getItemAt(int position) {
		if (fullList != null)
			return fullList.get(position);
		
		// A reload happens when there is no window or the position lies outside it; position 0
		// always reloads.
		if (window == null || position < windowStart || position == 0 || position >= windowStart + window.size()) {
			
			try {
				
				if (preloadRadius == 0) {
					
					// windowStart is not updated in this branch, so the window holds only the
					// entry just read.
					if(windowStart!= position || position == 0 || window == null)
					{
						window = TocEntry.readEntries(
								reader,
								chunkOffsets[position],
								windowSize,
								decodedPrefix,
								position);
					}
					
					return window.get(0);
				}
				
				// A far jump rebuilds the window centred on position and trimmed at the file's
				// end. With radius 2 (window 5), jumping to position 10 from a window at 30 loads
				// entries 8 to 12 and returns index 2.
				if (window == null || windowStart > position + preloadRadius || windowStart + windowSize + preloadRadius < position) {
					windowStart = Math.max(position - preloadRadius, 0);
					window = TocEntry.readEntries(
									reader,
									chunkOffsets[windowStart],
									Math.min(chunkOffsets.length - windowStart, windowSize),
									decodedPrefix,
									windowStart);
					return window.get(position - windowStart);
				}
				
				// Scrolling back reads the entries between the new start and the old one, then
				// keeps up to preloadRadius - numItems old entries; a count of zero or less keeps
				// none. With radius 2, window 8..12 and position 7, entries 5 to 7 are read and 7
				// sits at index 2.
				if (windowStart > position) {
					
					int prevWindowStart = windowStart;
					
					int newWindowStart = Math.max(0, position - preloadRadius);
					int numItems = prevWindowStart - newWindowStart;
					
					ArrayList<TocEntry> newEntries = TocEntry.readEntries(
							reader,
							chunkOffsets[newWindowStart],
							numItems,
							decodedPrefix,
							newWindowStart);
					
					int anchorSize = Math.min(preloadRadius - numItems, window.size());
					
					for (int i = 0; i < anchorSize; ++i) {
						newEntries.add(window.get(i));
					}
					
					windowStart = newWindowStart;
					window = newEntries;
					
					return window.get(position - windowStart);
				}
				
				// Scrolling forward reads from the old window's end up to position + radius, then
				// puts the old window's last entries in front so the total stays windowSize. With
				// radius 2, window 8..12 and position 13, it reads 13 to 15, keeps 11 and 12, and
				// sets windowStart to 11.
				if (windowStart < position) {
					
					int prevWindowStart = windowStart;
					int prevWindowRadix = prevWindowStart + window.size();
					int newWindowStart = prevWindowRadix;
					int newWindowRadix = Math.min(chunkOffsets.length, position + preloadRadius + 1);
					int numItems = newWindowRadix - newWindowStart;
					
					ArrayList<TocEntry> newEntries = TocEntry.readEntries(
							reader,
							chunkOffsets[newWindowStart],
							numItems,
							decodedPrefix,
							newWindowStart);
					
					ArrayList<TocEntry> list = new ArrayList<TocEntry>();
					int anchorSize = Math.min(window.size(), windowSize - numItems);
					int anchorStart = window.size() - anchorSize;
					
					for (int i = 0; i < anchorSize; ++i) {
						list.add(window.get(anchorStart + i));
					}
					
					list.addAll(newEntries);
					
					windowStart = newWindowStart - anchorSize;
					window = list;
					
					return window.get(position - windowStart);
				}
				
			} catch (IOException e) {
				// A read failure yields null, which getView shows as a blank row.
				return null;
			}
			
			// Positions that match none of the branches above, such as one equal to windowStart,
			// also return null.
			return null;
		}
		
		// The entry is already in the window.
		return window.get(position - windowStart);
	}
}
