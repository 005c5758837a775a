/*
 * Single callback reporting current and total counts for an image URI and its view.
 */
package com.renlara.library.imageloader.core.listener;

import android.view.View;

public interface ImageLoadingProgressListener {

	void onProgressUpdate(String imageUri, View view, int current, int total);
}
