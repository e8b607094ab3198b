/*
 * Checks under Robolectric how PathUtil maps paths onto its roots: the primary root while external
 * storage is mounted, the secondary one when it is removed, files that already exist on the
 * secondary root, and stored paths written relative to a root.
 */
package com.cloud.base.util.file;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PathUtilTest {

	@Before
	public void mount() {
		// Every test begins mounted and with PathUtil initialised again; the first test switches
		// to removed part-way, and this resets it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PathUtil.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void newFilesGoToTheCardWhileMountedAndInsideOtherwise() {
		assertEquals(PathUtil.getPrimaryRoot() + "/temp/a.txt", PathUtil.resolvePath("/temp/a.txt"));
		// A path without a leading slash resolves like one with it.
		assertEquals(PathUtil.getPrimaryRoot() + "/download/b.txt", PathUtil.resolvePath("download/b.txt"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(PathUtil.getSecondaryRoot(), PathUtil.getRootDir());
		assertEquals(PathUtil.getSecondaryRoot() + "/temp/a.txt", PathUtil.resolvePath("/temp/a.txt"));
	}

	@Test
	public void anExistingFileIsFoundOnEitherRoot() throws Exception {
		File inside = new File(PathUtil.getSecondaryRoot() + "/books/c.txt");
		inside.getParentFile().mkdirs();
		assertTrue(inside.createNewFile());

		// The file exists only under the secondary root, so even while mounted the existing copy
		// wins over the primary root.
		assertEquals(inside.getPath(), PathUtil.resolvePath("/books/c.txt"));
		FileCheckResult check = PathUtil.checkFile("/books/c.txt", 0L);
		assertTrue(check.existsInSecondary());
		assertEquals(inside.getPath(), check.getFoundPath());
		assertNull(PathUtil.getReadablePath("/books/missing.txt"));
		// No root can offer Long.MAX_VALUE bytes, so asking for that much room yields null.
		assertNull("no root has that much room", PathUtil.resolvePath("/books/huge.bin", Long.MAX_VALUE));
	}

	@Test
	public void storedPathsAreRelativeToTheRootAndComeBackOnTheCurrentOne() {
		String stored = PathUtil.encode(PathUtil.getPrimaryRoot() + "/books/d.txt");
		assertEquals("/books/d.txt", stored);
		assertEquals(PathUtil.getPrimaryRoot() + "/books/d.txt", PathUtil.decodePath(stored));
		String outside = PathUtil.getExternalRoot() + "/Download/e.txt";
		// A path outside both roots is stored as it is and cannot be decoded back.
		assertEquals(outside, PathUtil.encode(outside));
		assertNull(PathUtil.decodePath(outside));
	}
}
