/*
 * Loads images by URL on one background thread and caches them as soft references keyed by URL.
 * loadDrawable returns a cached image at once; otherwise it returns null, and the callback later
 * receives the image on the main thread. Cache writes happen on the main thread, just before the
 * callback.
 */
package com.solteto.packetsdk;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 名称，网络图片异步加载（带缓存）
 */
public class ImgLoader {
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * A single thread runs downloads one at a time in request order; a URL requested twice before
	 * it arrives is downloaded twice.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	// 有缓存时直接返回，否则后台下载，完成后在主线程回调
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback callback) {
		SoftReference<Drawable> ref = imageCache.get(imageUrl);
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		executor.execute(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(imageUrl).openStream();
					final Drawable drawable = Drawable.createFromStream(is, "src");
					is.close();
					if (drawable == null) {
						// A stream that does not decode produces no callback at all.
						return;
					}
					handler.post(new Runnable() {
						public void run() {
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
							callback.imageLoaded(drawable, imageUrl);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return null;
	}

	public void closeImgLoader() {
		// After this, a cache miss in loadDrawable makes execute throw RejectedExecutionException.
		executor.shutdownNow();
	}
}
