package com.evvirel.utils;

import com.evvirel.publishlikeapi.IssueInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files and folders of the downloaded issues.
 */
public final class ContentManager {

	/** Folders of an issue's media, as its media zip lays them out; [pubId] and [id] are replaced. */
	public static final String AUDIO_DIR = Dependence.BASE_DIR + "[pubId]/[id]/media/audio/";
	public static final String GALLERY_DIR = Dependence.BASE_DIR + "[pubId]/[id]/media/gallery/";
	public static final String HTML_DIR = Dependence.BASE_DIR + "[pubId]/[id]/media/html/";

	private ContentManager() {
	}

	/** Whether the file or folder exists. */
	public static boolean checkFile(String path) {
		return new File(path).exists();
	}

	public static void checkDir(String path) {
		new File(path).mkdirs();
	}

	/** The file's text, or null when it can't be read. */
	public static String readFile(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				byte[] data = new byte[(int) new File(path).length()];
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
				return new String(data, 0, read, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static void writeFile(String content, String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void deleteFile(String path) {
		delete(new File(path));
	}

	/** Deletes everything downloaded for the issue. */
	public static void deleteIssue(IssueInfo issue) {
		deleteFile(Dependence.BASE_DIR + issue.publication + "/" + issue.hash + "/");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
