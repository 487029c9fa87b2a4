/*
 * Checked exception type for a download whose target file already exists.
 */
package com.evvirel.archive.download.error;

public class FileAlreadyExistException extends DownloadException {
	private static final long serialVersionUID = 1L;

	public FileAlreadyExistException(String message) {
		super(message);
	}
}
