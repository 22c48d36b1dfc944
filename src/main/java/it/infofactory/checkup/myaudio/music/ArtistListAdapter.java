/*
 * Shows a list of artist-name strings: each position inflates a row layout and writes the name
 * from getItem into its ArtistNameTxt view.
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
 * Utility class for listing artist names
 *
 */
public class ArtistListAdapter extends ArrayAdapter<String> {

	public ArtistListAdapter(Context context, int textViewResourceId,
			String[] items) {
		super(context, textViewResourceId, items);
	}//constructor
	
	public ArtistListAdapter(Context context, int textViewResourceId, List<String> items){
		super(context, textViewResourceId, items);
	}//constructor

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
        // A new row is inflated without a parent on every call, and convertView is not reused.
        View view = mInflater.inflate(R.layout.mylibrary_artist_list_item, null);
        TextView artistNameView = (TextView)view.findViewById(R.id.ArtistNameTxt);
        artistNameView.setText(this.getItem(position));
		return view;
	}//getView

}//class
