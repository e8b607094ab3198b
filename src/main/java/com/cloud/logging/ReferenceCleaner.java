/*
 * Uses reflection to null the reference-typed instance fields of an object, so the objects they
 * point to can be collected. The walk stops at the framework Activity base classes, so their own
 * fields stay untouched, and a gc request follows.
 */
package com.cloud.logging;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class ReferenceCleaner {

	/**
	 * Nulls the non-static, non-final, non-primitive instance fields of the
	 * supplied object, walking up its superclasses until an Activity base
	 * class is reached.
	 */
	public static void clearFields(Object o) {
		if (o == null)
			return;

		for (Class<?> cls = o.getClass(); cls != null; cls = cls
				.getSuperclass()) {
			// Compares exact classes, so the fields of any intermediate base class below these
			// three are still nulled.
			if (cls == Activity.class || cls == ListActivity.class
					|| cls == TabActivity.class)
				break;

			Field[] fields = cls.getDeclaredFields();
			nullFields(o, fields);
		}
		System.gc();
	}

	private static void nullFields(Object o, Field[] fields) {
		for (Field f : fields) {
			try {
				int modifiers = f.getModifiers();
				if (!Modifier.isStatic(modifiers)
						&& !Modifier.isFinal(modifiers)) {
					Type t = f.getGenericType();
					// Generic fields report a ParameterizedType here, which never equals a
					// primitive class, so they are nulled too.
					if (t != int.class && t != float.class && t != long.class
							&& t != double.class && t != boolean.class
							&& t != byte.class && t != short.class
							&& t != char.class) {
						if (!f.isAccessible()) {
							f.setAccessible(true);
						}

						f.set(o, null);
					}
				}
			} catch (Exception e) {
				// A failing field is logged and the loop goes on with the remaining fields.
				Logger.error("property name=" + f.getName());
				Logger.error(e);
			}
		}
	}
}
