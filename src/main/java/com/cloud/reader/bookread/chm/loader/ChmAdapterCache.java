/*
 * Keeps one ChapterAdapter for the last ChmParser in static soft references, so reopening the
 * contents of the same parsed file reuses its chapter list until memory pressure clears it.
 * getAdapter rebuilds when the parser differs or a reference is gone. createAdapter chooses
 * between lazy reading of a text file and a list of matching entries.
 */
package com.cloud.reader.bookread.chm.loader;

import com.cloud.reader.bookread.chm.loader.adapter.ChapterAdapter;
import com.cloud.reader.bookread.chm.loader.adapter.ChapterListAdapter;
import com.cloud.reader.bookread.chm.loader.adapter.ChunkedChapterAdapter;
import com.cloud.reader.util.AppUtils;
import com.cloud.chm.ChmParser;
import com.cloud.chm.NameFilter;
import com.cloud.chm.TocEntry;
import com.cloud.logging.Logger;
import com.cloud.textreader.storage.CharsetTextReader;
import com.toutiao.reader.R;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ChmAdapterCache {
	
	private static SoftReference<ChapterAdapter> cachedAdapter = null;
	private static SoftReference<ChmParser> cachedSource = null;
	
	public static ChapterAdapter getAdapter(ChmParser source) {
		// The parser is compared by identity, not by file name.
		if (cachedAdapter == null || cachedAdapter.get() == null || source != cachedSource.get()) {
			try {
				
				cachedAdapter = new SoftReference<ChapterAdapter>(createAdapter(source,
						new NameFilter() {
							public boolean matchName(String name) {
								return AppUtils.endsWithAnySuffix(name, R.array.fileEndingHTML) ||
									AppUtils.endsWithAnySuffix(name, R.array.fileEndingImage);
							}
						},
						new ByteDecoder() {
							public String decode(byte[] sample) {
								return CharsetTextReader.charsetName(CharsetTextReader.detectCharset(sample));
							}
						}));
				
				cachedSource = new SoftReference<ChmParser>(source);
			} catch (IOException e) {
				Logger.error(e);
				cachedSource = null;
				cachedAdapter = null;
			}
		}
		
		return cachedAdapter == null ? null : cachedAdapter.get();
	}

	private static ChapterAdapter createAdapter(ChmParser source, NameFilter nameFilter, ByteDecoder sampleEncoding) throws IOException {
		ChapterAdapter adapter;
		String textFile = source.getTextFile();
		
		// A parser with a text file gets a lazily read adapter. Otherwise only entries ending in
		// an HTML or image suffix are listed.
		if (textFile != null) {
			adapter = new ChunkedChapterAdapter(textFile, sampleEncoding);
		} else {
			ArrayList<TocEntry> files = source.listEntries(nameFilter);
			adapter = new ChapterListAdapter(files);
		}
		
		return adapter;
		
	}
}
