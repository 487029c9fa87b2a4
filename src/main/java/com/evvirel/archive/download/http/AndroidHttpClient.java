package com.evvirel.archive.download.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * An HTTP client with a user agent and a one-minute timeout, over the Apache client. https uses the
 * platform's default trust store.
 */
public final class AndroidHttpClient {

	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private final CloseableHttpClient delegate;

	private AndroidHttpClient(CloseableHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
				.setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
				.build();
		return new AndroidHttpClient(HttpClients.custom()
				.setUserAgent(userAgent)
				.setDefaultRequestConfig(config)
				.build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/** Releases the connection; a response still being read is cut off. */
	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
