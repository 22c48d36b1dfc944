package it.infofactory.checkup.myaudio.music;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Audio.Albums;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Album art as MediaStore serves it.
 */
public class MusicUtils {

	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Decodes the album's cover; null when the stream holds no image.
	 * 
	 * @throws FileNotFoundException when the album has no cover
	 */
	public static Bitmap getCoverArt(Context context, int albumId) throws FileNotFoundException {
		Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// the bitmap is already read
			}//try
		}//try
	}//getCoverArt

	/**
	 * Path of the album's cover file, or null when MediaStore has none.
	 */
	public static String getCoverArtPath(Context context, int albumId) {
		Cursor cursor = context.getContentResolver().query(Albums.EXTERNAL_CONTENT_URI,
				new String[] { Albums.ALBUM_ART }, Albums._ID + "=?",
				new String[] { String.valueOf(albumId) }, null);
		String path = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}//if
			cursor.close();
		}//if
		return path;
	}//getCoverArtPath

	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}//getResizedBitmap
}//class
