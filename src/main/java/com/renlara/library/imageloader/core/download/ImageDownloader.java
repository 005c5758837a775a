package com.renlara.library.imageloader.core.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Opens the stream of an image by its URI.
 */
public interface ImageDownloader {

	InputStream getStream(String imageUri, Object extra) throws IOException;

	enum Scheme {
		HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"), UNKNOWN("");

		private final String uriPrefix;

		Scheme(String scheme) {
			uriPrefix = scheme + "://";
		}

		/**
		 * Matches the prefix case-insensitively; null or any other URI gives UNKNOWN.
		 */
		public static Scheme ofUri(String uri) {
			if (uri != null) {
				String lower = uri.toLowerCase(Locale.US);
				for (Scheme s : values()) {
					if (s != UNKNOWN && lower.startsWith(s.uriPrefix)) {
						return s;
					}
				}
			}
			return UNKNOWN;
		}
	}
}
