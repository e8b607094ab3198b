/*
 * Checks that PinyinComparator orders file names that begin with an underscore, a lower-case
 * letter and a capital consistently, with A before a.
 */
package com.cloud.reader.browser.sort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PinyinComparatorTest {

	@Test
	public void namesWithCapitalsLowerCaseAndAnUnderscoreOrderOneWay() {
		PinyinComparator comparator = new PinyinComparator();
		File capital = new File("B.txt");
		File underscore = new File("_.txt");
		File lower = new File("a.txt");
		// '_' stands between 'Z' and 'a': with capitals folded, a < B and _ < a
		assertTrue(comparator.compare(underscore, lower) < 0);
		assertTrue(comparator.compare(lower, capital) < 0);
		assertTrue(comparator.compare(underscore, capital) < 0);
		// For the same letter, the capital name sorts before the lower-case one.
		assertTrue(comparator.compare(new File("A.txt"), lower) < 0);
	}
}
