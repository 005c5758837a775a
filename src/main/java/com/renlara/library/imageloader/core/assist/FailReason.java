package com.renlara.library.imageloader.core.assist;

/**
 * Why an image failed to load; ImageLoadingListener.onLoadingFailed receives it.
 */
public class FailReason {
}
