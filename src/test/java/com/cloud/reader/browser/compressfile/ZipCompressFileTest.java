/*
 * Checks that unzipSingleEntry keeps a chapter zip when extraction fails and deletes it once the
 * entry is written. The test builds a one-entry zip in the cache's chapters folder and puts a
 * directory at book.txt. The first call then returns -9 and the zip stays. After the directory is
 * removed, the second call returns 0, deletes the zip and leaves the entry's text in book.txt.
 */
package com.cloud.reader.browser.compressfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZipCompressFileTest {

	@Test
	public void aChapterZipStaysUntilItsEntryIsWritten() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chapters");
		dir.mkdirs();
		File zip = new File(dir, "1.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("a.txt"));
		out.write("第一章".getBytes(StandardCharsets.UTF_8));
		out.close();
		File book = new File(dir, "book.txt");
		// The target name "book" is read back as book.txt beside the zip, so a directory at that
		// path blocks the write.
		book.mkdir();

		// a folder stands where the chapter goes, so writing it fails
		assertEquals(-9, ZipCompressFile.unzipSingleEntry(zip.getPath(), null, "book").getCode());
		assertTrue("the zip is kept for another try", zip.exists());

		// Removing the folder is the only change between the two calls, so the second result shows
		// a retry from the same kept zip.
		book.delete();
		assertEquals(0, ZipCompressFile.unzipSingleEntry(zip.getPath(), null, "book").getCode());
		assertFalse(zip.exists());
		assertEquals("第一章", new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));
	}
}
