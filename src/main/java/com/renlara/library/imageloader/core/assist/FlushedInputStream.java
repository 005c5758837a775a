/*
 * Wraps another input stream and changes only skip; the other calls go straight to the wrapped
 * stream.
 */
package com.renlara.library.imageloader.core.assist;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes skip(n) skip all n bytes unless the stream ends first.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// A skip of 0 need not mean the end, so one byte is read: -1 stops the loop, otherwise
			// it counts as one skipped byte.
			if (bytesSkipped == 0) {
				if (read() < 0) {
					break;
				}
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
