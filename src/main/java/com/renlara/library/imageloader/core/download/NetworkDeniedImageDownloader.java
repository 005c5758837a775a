package com.renlara.library.imageloader.core.download;

import java.io.IOException;
import java.io.InputStream;

/**
 * Rejects network URIs and passes every other scheme to the wrapped downloader unchanged.
 */
public class NetworkDeniedImageDownloader implements ImageDownloader {

	private final ImageDownloader wrappedDownloader;

	/**
	 * @param wrappedDownloader Downloader that incoming URIs of schemes other
	 *            than "http" and "https" will be redirected to
	 */
	public NetworkDeniedImageDownloader(ImageDownloader wrappedDownloader) {
		this.wrappedDownloader = wrappedDownloader;
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		// HTTP and HTTPS throw an unchecked IllegalStateException, not an IOException, so callers
		// catching only IOException will not see it.
		switch (Scheme.ofUri(imageUri)) {
			case HTTP:
			case HTTPS:
				throw new IllegalStateException();
			default:
				return wrappedDownloader.getStream(imageUri, extra);
		}
	}
}
