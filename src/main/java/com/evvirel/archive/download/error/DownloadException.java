package com.evvirel.archive.download.error;

/**
 * Base of the errors a download task reports with a message.
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownloadException(String message) {
		super(message);
	}
}
