/*
 * Callback contract with four methods, each given the image URI and the target view; the failure
 * call also gets a FailReason and the completion call gets the loaded Bitmap.
 */
package com.renlara.library.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.renlara.library.imageloader.core.assist.FailReason;

public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
