/*
 * Checked exception type for downloads that run out of memory.
 */
package com.evvirel.archive.download.error;

public class NoMemoryException extends DownloadException {
	private static final long serialVersionUID = 1L;

	public NoMemoryException(String message) {
		super(message);
	}
}
