package it.infofactory.checkup.myaudio.music;

import android.content.Context;
import android.graphics.Bitmap;

import it.infofactory.checkup.myaudio.common.logger.Log;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Image cache for music related images
 * 
 * 
 */
public class CachedMusicUtils {

	/**
	 * Shared instance made on first use; cached covers stay for the life of the process, as
	 * nothing removes them.
	 */
	private static CachedMusicUtils s_instance = null;
	private HashMap<Integer, Bitmap> cache = null;
	private int maxWidth = 96;
	private int maxHeight = 96;

	private CachedMusicUtils() {
		cache = new HashMap<Integer, Bitmap>();
	}//constructor

	/**
	 * Singleton
	 * 
	 * @return CachedMusicUtils
	 */
	public static CachedMusicUtils getInstance() {
		if (s_instance == null) {
			s_instance = new CachedMusicUtils();
		}//if
		return s_instance;
	}//getInstance

	/**
	 * Get cover art
	 * 
	 * @param mContext
	 * @param androidAlbumId
	 * @return Bitmap
	 * @throws FileNotFoundException
	 */
	public Bitmap getCoverArt(Context mContext, int androidAlbumId)
			throws FileNotFoundException {
		Bitmap coverart = null;
		// A cached null marks an earlier failure and is returned without retrying.
		if (cache.containsKey(androidAlbumId)) {
			coverart = cache.get(androidAlbumId);
		} else {
			try {
				coverart = MusicUtils
						.getCoverArt(mContext, androidAlbumId);
				// Covers are scaled to 96 x 96 before caching when both limits are positive.
				if (maxHeight > 0 && maxWidth > 0) {
					coverart = MusicUtils
							.getResizedBitmap(coverart, maxWidth, maxHeight);
				}//if
				cache.put(androidAlbumId, coverart);
			} catch (Exception e) {
				Log.w("CachedMusicUtils", e.getMessage(), e);
				coverart = null;
				cache.put(androidAlbumId, null);//put null to avoid search again
			}//try
		}//if

		return coverart;
	}//getCoverArt
}//class
