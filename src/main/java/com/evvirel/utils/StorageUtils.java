package com.evvirel.utils;

import java.io.File;

/**
 * State of the storage that holds Dependence.BASE_DIR, where the issues are downloaded.
 */
public final class StorageUtils {

	private StorageUtils() {
	}

	public static boolean isSDCardPresent() {
		File dir = new File(Dependence.BASE_DIR);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean isSdCardWrittenable() {
		return new File(Dependence.BASE_DIR).canWrite();
	}

	/** Free bytes this app may still write there. */
	public static long getAvailableStorage() {
		return new File(Dependence.BASE_DIR).getUsableSpace();
	}
}
