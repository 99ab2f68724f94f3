/*
 * Robolectric tests that pin down FileCore's rules: how byte counts print, what counts as a name's
 * extension, where task files go, and that clearing the cache leaves the app folder empty.
 */
package com.solteto.Core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileCore's rules: size text, extension, task file paths, cache clearing. */
@RunWith(RobolectricTestRunner.class)
public class FileCoreTest {

	@Test
	public void sizeTextIsZeroKOrM() {
		// 0 prints in B with one decimal, 1536 is 1.5K, an exact megabyte prints with no decimal,
		// and 2621440 is 2.5M.
		assertEquals("0.0B", FileCore.getFileSizeStr(0));
		assertEquals("1.5K", FileCore.getFileSizeStr(1536));
		assertEquals("1M", FileCore.getFileSizeStr(1024 * 1024));
		assertEquals("2.5M", FileCore.getFileSizeStr(2621440));
	}

	@Test
	public void extensionIsTheLastDotPartOrNull() {
		assertEquals(".gz", FileCore.getExspansion("a.tar.gz"));
		// A trailing dot or no dot gives null, not an empty string.
		assertNull(FileCore.getExspansion("name."));
		assertNull(FileCore.getExspansion("readme"));
		assertNull(FileCore.getExspansion(null));
	}

	@Test
	public void taskFilesLieInTheAppFolderAndClearingEmptiesIt() throws Exception {
		assertEquals(FileCore.AppFolder + "1001.apk", FileCore.taskFile("1001"));
		// An image file and a task apk are created first, so clearAppCache has both kinds to
		// remove.
		File img = new File(FileCore.imagePath("http://www.taskhost.example/files/ref.png"));
		img.getParentFile().mkdirs();
		img.createNewFile();
		FileCore.createSdFile("1001.apk");
		FileCore.clearAppCache();
		// The folder is expected to be empty, not gone, since list() on a missing folder would
		// return null.
		assertArrayEquals(new String[0], new File(FileCore.AppFolder).list());
	}
}
