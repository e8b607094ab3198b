/*
 * Serializes a PageRect with Java object streams, reads it back, and compares a plain RectF copy,
 * so only the four coordinates are checked. The cast also requires the object that comes back to
 * be a RectF.
 */
package com.cloud.reader.bookread.text.layout2;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PageRectTest {

	@Test
	public void aColouredAreaKeepsItsCoordinatesThroughThePageCachesSerialization() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new PageRect(10f, 20f, 110f, 44f));
		out.close();
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// RectF.equals compares classes too, so both sides are copied into plain RectF objects.
		assertEquals(new RectF(10f, 20f, 110f, 44f), new RectF((RectF) back));
	}
}
