/*
 * Caches bitmaps by key and loads missing ones on one background thread through an ordered list of
 * loaders. requestImage returns a cached bitmap at once, or queues a load and returns the default
 * bitmap. The load task checks the cache again, asks each loader in turn, stores the result if
 * that loader allows caching, and passes it to the callback on the worker thread. The map is
 * shared between caller threads and the worker, so each access goes through a synchronized helper.
 * After close, new loads are rejected and only logged.
 */
package com.dalromex.vcall.util;

import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageRepository<T> implements IImageRepository<T>
{
	private final Map<T, BitmapWrapper> mBitmapCache = new HashMap<T, BitmapWrapper>();
	/**
	 * One worker runs loads in submission order, so a repeated request for the same key may find
	 * the first result already cached.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private IImageLoader<T>[] mImageLoaders;
	private Bitmap mDefaultBitmap;

	public ImageRepository(IImageLoader<T>[] loaders)
	{
		mImageLoaders = loaders;
	}

	public void clear()
	{
		synchronized(mBitmapCache)
		{
			mBitmapCache.clear();
		}
	}

	public void close()
	{
		mExecutor.shutdownNow();
	}

	public void setDefaultBitmap(Bitmap bitmap)
	{
		mDefaultBitmap = bitmap;
	}

	@Override
	public Bitmap requestImage(T id, IImageRepositoryCallback<T> callback)
	{
		Bitmap result = null;

		BitmapWrapper bw = getFromCache(id);
		if (bw != null)
		{
			result = bw.getBitmap();
		}
		else
		{
			submitLoad(id, callback);
			// The default may be null if it was never set; the real bitmap arrives later through
			// the callback.
			result = mDefaultBitmap;
		}

		return result;
	}

	@Override
	public void invalidateImage(T id)
	{
		removeFromCache(id);
	}

	protected BitmapWrapper getFromCache(T id)
	{
		synchronized(mBitmapCache)
		{
			return mBitmapCache.get(id);
		}
	}

	protected void removeFromCache(T id)
	{
		synchronized(mBitmapCache)
		{
			mBitmapCache.remove(id);
		}
	}

	protected void addToCache(T id, BitmapWrapper bw)
	{
		synchronized(mBitmapCache)
		{
			mBitmapCache.put(id, bw);
		}
	}

	protected void submitLoad(T id, IImageRepositoryCallback<T> callback)
	{
		ImageLoadTask loadTask = new ImageLoadTask(id, callback);

		try
		{
			mExecutor.submit(loadTask);
		}
		catch(Exception e)
		{
			Log.w(e);
		}
	}

	private class ImageLoadTask implements Runnable
	{
		private T mKey;
		private IImageRepositoryCallback<T> mCallback;

		public ImageLoadTask(T key, IImageRepositoryCallback<T> callback)
		{
			mKey = key;
			mCallback = callback;
		}

		@Override
		public void run()
		{
			// This check is needed because an earlier queued task for this key may have filled the
			// cache after requestImage missed.
			BitmapWrapper v = getFromCache(mKey);
			if (v == null)
			{
				v = loadSafely();
				if ((v != null) && (v.cachingAllowed()))
				{
					addToCache(mKey, v);
				}
			}

			if (mCallback != null)
			{
				// When every loader fails, the callback receives null, not the default bitmap.
				Bitmap result = v != null ? v.getBitmap() : null;
				mCallback.onImageReady(mKey, result);
			}
		}

		// Tries the loaders in order and returns the first bitmap found.
		private BitmapWrapper loadSafely()
		{
			BitmapWrapper result = null;

			for(IImageLoader<T> loader: mImageLoaders)
			{
				try
				{
					// A loader that throws is logged and skipped, so with loaders A and B, B is
					// still tried if A throws.
					Bitmap bitmap = loader.load(mKey);
					if (bitmap != null)
					{
						result = new BitmapWrapper(bitmap, loader.cachingAllowed());
						break;
					}
				}
				catch (Throwable e)
				{
					Log.e(String.format("Error while loading bitmap: %s", e));
				}
			}

			return result;
		}

		@SuppressWarnings("unused")
		private Bitmap getDefaultIfNull(Bitmap bitmap)
		{
			return bitmap == null ? mDefaultBitmap : bitmap;
		}
	}

	public interface IImageLoader<T>
	{
		Bitmap load(T key);
		boolean cachingAllowed();
	}

	private static class BitmapWrapper
	{
		public Bitmap mBitmap;
		private boolean mCachingAllowed;

		public BitmapWrapper(Bitmap bitmap, boolean isCachingAllowed)
		{
			mBitmap = bitmap;
			mCachingAllowed = isCachingAllowed;
		}

		public Bitmap getBitmap()
		{
			return mBitmap;
		}

		public boolean cachingAllowed()
		{
			return mCachingAllowed;
		}
	}
}
