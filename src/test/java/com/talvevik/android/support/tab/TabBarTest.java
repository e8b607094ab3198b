package com.talvevik.android.support.tab;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talvevik.android.support.tab.impl.LinearTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

	private final List<String> events = new ArrayList<String>();

	@Test
	public void clickingATabSwitchesToItAndADisabledTabOnlyReports() {
		LinearTabStrip strip = new LinearTabStrip(RuntimeEnvironment.getApplication());
		TabBar<String> bar = TabBar.create(strip);
		bar.setTabViewFactory(new TabBar.TabViewAdapter() {
			@Override
			public View configureTabView(Context context, TabBar.Tab tab, View view) {
				return new TextView(context);
			}
		});
		for (int i = 0; i < 3; i++) {
			bar.addTab(bar.createTab());
		}
		bar.getTab(2).setEnabled(false);
		bar.setTabListener(new TabBar.SimpleTabListener<String>() {
			@Override
			public void onTabSwitched(TabBar.Tab previousTab, TabBar.Tab currentTab, boolean select, String data) {
				events.add((previousTab == null ? "-" : String.valueOf(previousTab.getIndex())) + ">" + currentTab.getIndex());
			}

			@Override
			public void onTabReselected(TabBar.Tab tab, boolean select, String data) {
				events.add("again " + tab.getIndex());
			}

			@Override
			public void onTabDisabled(TabBar.Tab tab, boolean select, String data) {
				events.add("disabled " + tab.getIndex());
			}
		});
		assertEquals(3, strip.getTabCount());

		bar.selectTab(0, false);
		strip.getTabViewAt(1).performClick();
		strip.getTabViewAt(1).performClick();
		strip.getTabViewAt(2).performClick();

		assertEquals("[->0, 0>1, again 1, disabled 2]", events.toString());
		assertEquals(1, bar.getSelectedIndex());
		assertTrue(strip.getTabViewAt(1).isSelected());
		assertFalse(strip.getTabViewAt(0).isSelected());
		assertFalse(strip.getTabViewAt(2).isSelected());
	}
}
