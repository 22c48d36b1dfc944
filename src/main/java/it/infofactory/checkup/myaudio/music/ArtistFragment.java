/*
 * Shows a grid with one entry per artist found among MediaStore's music rows. A tap queries that
 * artist's songs, makes them MainActivity's playlist from the first song, and then, if setFragment
 * was called, switches the host fragment to its controls and starts playback. Both queries run on
 * the UI thread each time they are needed.
 */
package it.infofactory.checkup.myaudio.music;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import it.infofactory.checkup.myaudio.bluetooth.BluetoothMyAudioFragment;
import it.infofactory.checkup.myaudio.bluetooth.MainActivity;
import it.infofactory.checkup.myaudio.bluetooth.R;

import java.util.ArrayList;

/**
 * Fragment to choose artist to be played
 * 
 * 
 */
public class ArtistFragment extends Fragment {

	public static final String TAG = "ArtistFragment";

	private BluetoothMyAudioFragment mFragment;

	public void setFragment(BluetoothMyAudioFragment frag){
		mFragment = frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.mylibrary_artist_fragment, container, false);
		// The list is rebuilt from MediaStore every time the view is created.
		final ArrayList<String> artists = getArtistNames();
		final ArtistListAdapter artistListAdapter = new ArtistListAdapter(
				getActivity(), R.id.MyLibraryArtistListView, artists);
		GridView lv = (GridView) rootView
				.findViewById(R.id.MyLibraryArtistListView);
		lv.setAdapter(artistListAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ArtistFragment.this.onArtistSelected(artistListAdapter.getItem(position));
			}//onItemClick
		});
		return rootView;
	}//onCreateView

	/**
	 * One entry per artist of the music rows.
	 */
	private ArrayList<String> getArtistNames() {
		ArrayList<String> artists = new ArrayList<String>();
		ContentResolver musicResolver = this.getActivity()
				.getContentResolver();
		// DISTINCT is prefixed to the column so the provider can return each artist once; the
		// contains check below removes any repeats either way.
		String[] projection = { "DISTINCT " + AudioColumns.ARTIST };
		Cursor musicCursor = musicResolver.query(Media.EXTERNAL_CONTENT_URI, projection,
				AudioColumns.IS_MUSIC + " != 0", null, null);

		// A null or empty cursor leaves the list empty, and the grid then shows nothing.
		if (musicCursor != null && musicCursor.moveToFirst()) {
			int artistColumn = musicCursor.getColumnIndex(AudioColumns.ARTIST);
			do {
				String artist = musicCursor.getString(artistColumn);
				// contains compares with equals, so each name is kept once; a null artist is also
				// kept just once.
				if (!artists.contains(artist)) {
					artists.add(artist);
				}//if
			} while (musicCursor.moveToNext());
		}//if
		if (musicCursor != null) {
			musicCursor.close();
		}//if
		return artists;
	}//getArtistNames

	/**
	 * The artist's music rows; the name is passed as a selection argument.
	 */
	private ArrayList<Song> getSongList(String artist) {
		ArrayList<Song> songList = new ArrayList<Song>();
		ContentResolver musicResolver = this.getActivity()
				.getContentResolver();
		Uri musicUri = Media.EXTERNAL_CONTENT_URI;
		String whereClause = AudioColumns.ARTIST + "=? AND " + AudioColumns.IS_MUSIC + " != 0";
		String Params[] = { artist };
		// A null projection returns every column, so the index lookups below find title, id and
		// artist.
		Cursor musicCursor = musicResolver.query(musicUri, null, whereClause,
				Params, null);

		if (musicCursor != null && musicCursor.moveToFirst()) {
			int titleColumn = musicCursor.getColumnIndex(Media.TITLE);
			int idColumn = musicCursor.getColumnIndex(Media._ID);
			int artistColumn = musicCursor.getColumnIndex(Media.ARTIST);
			do {
				// These songs carry no album id, so Song keeps its -1.
				songList.add(new Song(musicCursor.getLong(idColumn),
						musicCursor.getString(titleColumn), musicCursor.getString(artistColumn)));
			} while (musicCursor.moveToNext());
		}//if
		if (musicCursor != null) {
			musicCursor.close();
		}//if
		return songList;
	}//getSongList

	private void onArtistSelected(String artist) {
		// The query runs on every tap, so the playlist reflects the library at that moment.
		final ArrayList<Song> songList = getSongList(artist);
		((MainActivity) this.getActivity()).setSongList(songList, 0, true);
		// Without a host fragment the playlist is still set, but nothing switches view or starts
		// playing.
		if(mFragment!=null){
			mFragment.viewMyControls();
			mFragment.play();
		}//if
	}//onArtistSelected
}//class
