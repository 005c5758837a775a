/*
 * Decorates another ImageDownloader. It always fetches the stream from the wrapped downloader
 * first, so that downloader's failures surface for every scheme. Only http and https streams are
 * then wrapped in FlushedInputStream; other schemes' streams come back unchanged.
 */
package com.renlara.library.imageloader.core.download;

import com.renlara.library.imageloader.core.assist.FlushedInputStream;

import java.io.IOException;
import java.io.InputStream;

public class SlowNetworkImageDownloader implements ImageDownloader {

	private final ImageDownloader wrappedDownloader;

	public SlowNetworkImageDownloader(ImageDownloader wrappedDownloader) {
		this.wrappedDownloader = wrappedDownloader;
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		InputStream imageStream = wrappedDownloader.getStream(imageUri, extra);
		switch (Scheme.ofUri(imageUri)) {
			case HTTP:
			case HTTPS:
				return new FlushedInputStream(imageStream);
			default:
				return imageStream;
		}
	}
}
