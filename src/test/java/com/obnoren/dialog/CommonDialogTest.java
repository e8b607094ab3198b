package com.obnoren.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

	private final List<Integer> clicks = new ArrayList<Integer>();
	private final DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			clicks.add(which);
		}
	};

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void buttonsReachTheirListenersAndCloseTheDialog() {
		CommonDialog dialog = new CommonDialog.AlertDialogBuilder(activity()).setTitle("title").setMessage("message")
				.setPositiveButton("ok", record).setNegativeButton("cancel", record).create();
		dialog.show();
		assertTrue(dialog.isShowing());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[" + DialogInterface.BUTTON_NEGATIVE + ", " + DialogInterface.BUTTON_POSITIVE + "]", clicks.toString());
	}

	@Test
	public void anItemReportsItsIndex() {
		CommonDialog dialog = new CommonDialog.AlertDialogBuilder(activity())
				.setItems(new CharSequence[] { "a", "b", "c" }, record).show();
		ListView list = findList(dialog.getWindow().getDecorView());
		list.performItemClick(list.getChildAt(2), 2, 2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[2]", clicks.toString());
		assertFalse(dialog.isShowing());
	}
}
