/*
 * Deletes entries under a directory whose last-modified age exceeds a configured number of hours.
 * run starts cleanDir at depth 1, and cleanDir walks each level, deleting expired entries and
 * descending into directories until MAX_DEPTH. Any Throwable from run is logged, not rethrown.
 */
package cn.talreren.common;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempDirCleaner implements Runnable {

	private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

	private static final int MILLIS_ONE_HOUR = 1 * 3600 * 1000;

	/**
	 * The root counts as depth 1, so directories below depth 5 are neither scanned nor emptied.
	 */
	private static final int MAX_DEPTH = 5;

	private File tempDirPath;
	private long maxKeepMillis;

	public TempDirCleaner(File tempDirPath, int maxKeepHours) {
		this.tempDirPath = tempDirPath;
		// Casting first avoids int overflow: 720 hours gives 2,592,000,000 ms, above
		// Integer.MAX_VALUE.
		this.maxKeepMillis = (long) maxKeepHours * MILLIS_ONE_HOUR;
	}

	public void run() {

		try {

			File dir = tempDirPath;
			String canonicalPath = dir.getCanonicalPath();

			lifecycleLogger.info("Clean dir: #{}#.", canonicalPath);
			cleanDir(dir, 1);

		} catch (Throwable t) {
			lifecycleLogger.warn("unexpected exception.", t);
		}

	}

	private void cleanDir(File dir, int depth) {

		try {

			if (false == dir.exists()) {
				return;
			}

			if (false == dir.isDirectory()) {
				return;
			}

			File[] files = dir.listFiles();

			if (files == null || files.length == 0) {
				return;
			}

			long currentTime = System.currentTimeMillis();

			for (File file : files) {

				// File.lastModified returns 0 for a vanished entry, so it counts as expired.
				if (currentTime - file.lastModified() > maxKeepMillis) {

					// 过期的目录先清理其中过期的文件, 目录为空才能删除
					if (file.isDirectory() && depth + 1 <= MAX_DEPTH) {
						// Emptying first matters because File.delete fails on a non-empty
						// directory; if fresh or too-deep children remain, the delete below fails
						// and is logged.
						cleanDir(file, depth + 1);
					}
					boolean delete = file.delete();
					if (delete) {
						lifecycleLogger.debug("Delete file, #{}#.", file.getCanonicalPath());
					} else {
						lifecycleLogger.error("Delete file failed, #{}#.", file.getCanonicalPath());
					}

				} else {

					// Fresh directories are still scanned because they may hold expired files.
					if (file.isDirectory()) {
						int nextDepth = depth + 1;
						if (nextDepth <= MAX_DEPTH) {
							cleanDir(file, nextDepth);
						} else {
							lifecycleLogger.warn("Found dir depth>{}, cannot process, #{}#.", MAX_DEPTH,
									file.getCanonicalPath());
						}
					}

				}

			}

		} catch (IOException e) {
			// An IOException from getCanonicalPath stops the remaining entries of this directory.
			lifecycleLogger.error("Clean dir exception, #{}#.", dir.getPath(), e);
		}

	}

}
