/*
 * Fills each row of a song list with artist, title and album cover art, building on ArrayAdapter
 * to hold the songs from an array or a list.
 */
package it.infofactory.checkup.myaudio.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.infofactory.checkup.myaudio.bluetooth.R;
import it.infofactory.checkup.myaudio.common.logger.Log;

import java.util.List;

public class SongsListAdapter extends ArrayAdapter<Song> {

	public SongsListAdapter(Context context, int textViewResourceId,
			Song[] songs) {
		super(context, textViewResourceId, songs);
	}

	public SongsListAdapter(Context context, int textViewResourceId,
			List<Song> songs) {
		super(context, textViewResourceId, songs);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View v = vi.inflate(R.layout.mylibrary_song_list_item, null);
		
		Song song = getItem(position);
		TextView artistNameTxt = (TextView) v.findViewById(R.id.ArtistNameTxt);
		artistNameTxt.setText(song.getArtist());

		TextView songNameTxt = (TextView) v.findViewById(R.id.SongNameTxt);
		songNameTxt.setText(song.getTitle());

		ImageView artImage = (ImageView) v.findViewById(R.id.musicArtId);
		String path = MusicUtils.getCoverArtPath(getContext(), song.getAlbumId());
		Log.d("SongsListAdapter", "path: " + path + " albumId: " + song.getAlbumId());
		try {
			// Cover art is fetched by album id from the cache singleton; the padding is removed
			// only when a bitmap is found, so rows without art keep the layout's default image and
			// padding, and any failure is only printed.
			Bitmap bmp = CachedMusicUtils.getInstance().getCoverArt(getContext(), song.getAlbumId());
			if (bmp != null) {
				artImage.setPadding(0, 0, 0, 0);
				artImage.setImageBitmap(bmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}


}
