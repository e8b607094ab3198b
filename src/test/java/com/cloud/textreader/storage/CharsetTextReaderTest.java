package com.cloud.textreader.storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CharsetTextReaderTest {
	/** A UTF-8 text that no charset decodes whole (one damaged byte) is read as UTF-8, which its Chinese punctuation shows. */
	@Test
	public void aUtf8TextWithADamagedByteIsReadAsUtf8() throws Exception {
		File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), "damaged.txt");
		FileOutputStream out = new FileOutputStream(book);
		out.write("第一章 灯塔，海风。\n".getBytes(StandardCharsets.UTF_8));
		out.write(0xFF);
		out.write("\n守望者说：你好！\n".getBytes(StandardCharsets.UTF_8));
		out.close();
		CharsetTextReader reader = new CharsetTextReader(book.getPath(), 0);
		reader.open();
		assertEquals("第一章 灯塔，海风。", reader.readLine().toString().trim());
		reader.close();
	}
}
