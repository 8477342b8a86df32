/*
 * Contract for bitmaps looked up by key, with a readiness callback and per-key invalidation.
 */
package com.dalromex.vcall.util;

import android.graphics.Bitmap;

public interface IImageRepository<T> {
	interface IImageRepositoryCallback<T> {
		void onImageReady(T key, Bitmap bitmap);
	}

	Bitmap requestImage(T key, IImageRepositoryCallback<T> callback);

	void invalidateImage(T key);
}
