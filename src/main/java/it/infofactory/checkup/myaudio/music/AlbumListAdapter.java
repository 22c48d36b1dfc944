/*
 * Renders each album Song as a tile with cover art and a title. getView asks the CachedMusicUtils
 * singleton for art by album id. It falls back to a bundled drawable when there is no art or the
 * lookup fails, then writes the title into the row's name view.
 */
package it.infofactory.checkup.myaudio.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.infofactory.checkup.myaudio.bluetooth.R;
import it.infofactory.checkup.myaudio.common.logger.Log;

import java.util.List;

/**
 * Utility class for listing album in the Album dialog 
 *
 */
public class AlbumListAdapter extends ArrayAdapter<Song> {

	public AlbumListAdapter(Context context, int textViewResourceId,
			Song[] items) {
		super(context, textViewResourceId, items);
	}//constructor

	public AlbumListAdapter(Context context, int textViewResourceId,
			List<Song> items) {
		super(context, textViewResourceId, items);
	}//constructor

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater mInflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = null;

		//getting album art if any
		final Song song = this.getItem(position);
		final int id = song.getAlbumId();
		Bitmap coverArt = null;
		// An id of -1 skips the lookup and goes straight to the fallback image.
		if(id!=-1){
			try {
				// CachedMusicUtils stores null for ids that failed, so a failed album is not
				// retried on later calls.
				coverArt = CachedMusicUtils.getInstance().getCoverArt(this.getContext(), song.getAlbumId());
			} catch (Exception e) {
				Log.w("AlbumListAdapter", e.getMessage(),e);
			}//try
		}//if
		if(coverArt==null){
			coverArt = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.headphones);
		}//if
			
		// The fallback normally yields a bitmap, so the plain layout is used only when
		// decodeResource also returns null.
		if(coverArt!= null){
			//create cover flow
			view = mInflater.inflate(R.layout.mylibrary_album_art_list_item, null);
			final ImageView img = (ImageView) view.findViewById(R.id.albumArtImg);
			img.setImageBitmap(coverArt);			
		}else{
			//@TODO create grid flow
			view = mInflater.inflate(R.layout.mylibrary_album_list_item, null);
		}//if

		final TextView albumNameView = (TextView) view
				.findViewById(R.id.ArtistNameTxt);
		

		albumNameView.setText(song.getTitle());
		return view;
	}//getView

}//class
