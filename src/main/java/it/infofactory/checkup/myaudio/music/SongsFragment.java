/*
 * Shows every MediaStore music row in a grid built on the artist layout. A tap makes the whole
 * list MainActivity's playlist starting at the tapped song, then, if setFragment was called,
 * switches the host fragment to its controls and starts playback.
 */
package it.infofactory.checkup.myaudio.music;

import android.content.ContentResolver;
import android.database.Cursor;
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
 * Fragment to choose the song to be played; the whole list plays from the chosen song.
 * 
 * 
 */
public class SongsFragment extends Fragment {

	public static final String TAG = "SongsFragment";

	private BluetoothMyAudioFragment mFragment;

	public void setFragment(BluetoothMyAudioFragment frag){
		mFragment = frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.mylibrary_artist_fragment, container, false);
		// Final so the click listener indexes the same list the adapter shows; a grid position is
		// then also a playlist index.
		final ArrayList<Song> songs = getSongList();
		final SongsListAdapter songsListAdapter = new SongsListAdapter(
				getActivity(), R.id.MyLibraryArtistListView, songs);
		GridView lv = (GridView) rootView
				.findViewById(R.id.MyLibraryArtistListView);
		lv.setAdapter(songsListAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SongsFragment.this.onSongSelected(songs, position);
			}//onItemClick
		});
		return rootView;
	}//onCreateView

	/**
	 * Every music row, with its album id for the cover.
	 */
	private ArrayList<Song> getSongList() {
		ArrayList<Song> songList = new ArrayList<Song>();
		ContentResolver musicResolver = this.getActivity()
				.getContentResolver();
		// No sort order is given, so the provider's default order sets both the grid and the
		// playlist; a null projection returns every column for the lookups below.
		Cursor musicCursor = musicResolver.query(Media.EXTERNAL_CONTENT_URI, null,
				AudioColumns.IS_MUSIC + " != 0", null, null);

		if (musicCursor != null && musicCursor.moveToFirst()) {
			int titleColumn = musicCursor.getColumnIndex(Media.TITLE);
			int idColumn = musicCursor.getColumnIndex(Media._ID);
			int artistColumn = musicCursor.getColumnIndex(Media.ARTIST);
			// The album id is read here, so these Songs carry a real album id instead of -1.
			int albumIdColumn = musicCursor.getColumnIndex(Media.ALBUM_ID);
			do {
				songList.add(new Song(musicCursor.getLong(idColumn),
						musicCursor.getString(titleColumn), musicCursor.getString(artistColumn),
						musicCursor.getInt(albumIdColumn)));
			} while (musicCursor.moveToNext());
		}//if
		if (musicCursor != null) {
			musicCursor.close();
		}//if
		return songList;
	}//getSongList

	/**
	 * Tapping the third row gives position 2, which setSongList passes to setSong as the starting
	 * index.
	 */
	private void onSongSelected(ArrayList<Song> songs, int position) {
		((MainActivity) this.getActivity()).setSongList(songs, position, true);
		// Without a host fragment only the playlist changes.
		if(mFragment!=null){
			mFragment.viewMyControls();
			mFragment.play();
		}//if
	}//onSongSelected
}//class
