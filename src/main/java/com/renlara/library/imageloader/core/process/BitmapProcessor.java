/*
 * Single-method contract that takes a Bitmap and returns a Bitmap.
 */
package com.renlara.library.imageloader.core.process;

import android.graphics.Bitmap;

public interface BitmapProcessor {

	Bitmap process(Bitmap bitmap);
}
