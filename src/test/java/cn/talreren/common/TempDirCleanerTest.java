/*
 * Ages chosen files by two hours and runs TempDirCleaner over a temporary folder with a keep
 * period of 1, expecting the aged file and the aged directory with its contents to go while a
 * fresh file stays.
 */
package cn.talreren.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * the temp dir cleaner removes what is older than the keep period and leaves the rest
 */
public class TempDirCleanerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File old(File file) {
		// 2 * 3600 * 1000 = 7,200,000 ms, two hours before now; the assertion fails if the file
		// system refuses the timestamp.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000));
		return file;
	}

	@Test
	public void oldFilesAndDirectoriesGo() throws Exception {
		File fresh = tmp.newFile("fresh.txt");
		File oldFile = tmp.newFile("old.txt");
		File oldDir = tmp.newFolder("oldDir");
		File inside = new File(oldDir, "inside.txt");
		assertTrue(inside.createNewFile());
		// The file inside is aged before its directory, because creating it had already updated
		// oldDir's timestamp, and aging oldDir last leaves that timestamp old.
		old(inside);
		old(oldFile);
		old(oldDir);
		// The root itself is the folder being cleaned, and fresh.txt, just created, must fall
		// inside the keep period.
		new TempDirCleaner(tmp.getRoot(), 1).run();
		assertTrue(fresh.exists());
		assertFalse(oldFile.exists());
		assertFalse(oldDir.exists());
	}
}
