/*
 * Renders each Genre as a row showing its name, inflating mylibrary_genre_list_item for every
 * position.
 */
package it.infofactory.checkup.myaudio.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.infofactory.checkup.myaudio.bluetooth.R;

import java.util.List;

/**
 * Utility class for listing genres in the Genre dialog 
 *
 */
public class GenreListAdapter extends ArrayAdapter<Genre> {

	public GenreListAdapter(Context context, int textViewResourceId,
			Genre[] items) {
		super(context, textViewResourceId, items);
	}//constructor

	public GenreListAdapter(Context context, int textViewResourceId,
			List<Genre> items) {
		super(context, textViewResourceId, items);
	}//constructor

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater mInflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = mInflater.inflate(R.layout.mylibrary_genre_list_item, null);
		final TextView genreNameView = (TextView) view
				.findViewById(R.id.ArtistNameTxt);
		final Genre genre = this.getItem(position);
		// genreName is read as a field rather than through a getter, so it has to stay accessible
		// from this package.
		genreNameView.setText(genre.genreName);
		return view;
	}//getView

}//class
