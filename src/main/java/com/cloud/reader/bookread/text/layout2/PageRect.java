package com.cloud.reader.bookread.text.layout2;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable rectangle used for coloured areas of a text page.
 */
public class PageRect extends RectF implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Same coordinates as RectF. This subclass only adds Serializable.
	 */
	public PageRect(float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
	}

	/**
	 * RectF is not Serializable, so its coordinates are written here.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeFloat(left);
		out.writeFloat(top);
		out.writeFloat(right);
		out.writeFloat(bottom);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}

}
