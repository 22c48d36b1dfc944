/*
 * Shows every album in the device's music library in a grid, and when one is tapped, passes that
 * album's songs to the hosting activity. onCreateView queries the albums through the
 * ContentResolver, wraps each one as a Song for AlbumListAdapter, and wires the click handler.
 * onAlbumSelected queries the album's songs by name and hands them to MainActivity.setSongList. It
 * then tells the BluetoothMyAudioFragment given through setFragment to show its controls and play.
 * The host must be a MainActivity or the cast throws ClassCastException.
 */
package it.infofactory.checkup.myaudio.music;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import it.infofactory.checkup.myaudio.bluetooth.BluetoothMyAudioFragment;
import it.infofactory.checkup.myaudio.bluetooth.MainActivity;
import it.infofactory.checkup.myaudio.bluetooth.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment to choose album to be played
 * 
 * 
 */
public class AlbumFragment extends Fragment {

	public static final String TAG = "AlbumFragment";

	/**
	 * Set through setFragment; while it is null, a selection only updates the activity's song
	 * list.
	 */
	private BluetoothMyAudioFragment mFragment;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}//onCreate
	
	public void setFragment(BluetoothMyAudioFragment frag){
		mFragment = frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.mylibrary_artist_fragment, container, false);
		// Albums are loaded once, on the main thread, when the view is created.
		final ArrayList<Song> albums = getAlbumNames();
		// AlbumListAdapter inflates its own rows in getView, so this id is only handed to the
		// ArrayAdapter base.
		final AlbumListAdapter albumListAdapter = new AlbumListAdapter(
				getActivity(), R.id.MyLibraryArtistListView, albums);
		GridView lv = (GridView) rootView
				.findViewById(R.id.MyLibraryArtistListView);
		lv.setAdapter(albumListAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Only the album name is passed on; getSongList matches it against the ALBUM
				// column, not the album id kept in the Song.
				String album = albumListAdapter.getItem(position).getTitle();
				AlbumFragment.this.onAlbumSelected(album);
			}//onItemClick
		});
		return rootView;
	}//onCreateView

	private ArrayList<Song> getAlbumNames() {
		// Keyed by album id so each album appears once; HashMap iteration leaves the grid
		// unsorted.
		HashMap<Integer, Song> map = new HashMap<Integer, Song>();
		ContentResolver musicResolver = this.getActivity()
				.getContentResolver();
		Uri musicUri = Media.EXTERNAL_CONTENT_URI;
		// Prefixing the first projected column with DISTINCT makes the provider return unique
		// album and id pairs.
		String[] projection = { "DISTINCT " + AudioColumns.ALBUM,
				AudioColumns.ALBUM_ID };
		// Keeps only rows the media store flags as music.
		Cursor musicCursor = musicResolver.query(musicUri, projection,
				AudioColumns.IS_MUSIC + " != 0", null, null);

		// A null cursor, or one that fails moveToFirst because it is empty, yields an empty album
		// list.
		if (musicCursor != null && musicCursor.moveToFirst()) {
			int albumColumn = musicCursor.getColumnIndex(AudioColumns.ALBUM);
			int idColumn = musicCursor.getColumnIndex(AudioColumns.ALBUM_ID);
			
			do {
				String album = musicCursor.getString(albumColumn);
				int id = musicCursor.getInt(idColumn);
				if(!map.containsKey(id)){
					// An album entry reuses Song: -1 first, the album name as title, a null third
					// argument and the album id last; AlbumListAdapter reads getTitle and
					// getAlbumId.
					map.put(id, new Song(-1,album,null,id));
				}
			} while (musicCursor.moveToNext());
		}//if
		if (musicCursor != null) {
			musicCursor.close();
		}//if

		return new ArrayList<Song>(map.values());
	}//getAlbumNames

	private ArrayList<Song> getSongList(String album) {
		ArrayList<Song> songList = new ArrayList<Song>();
		ContentResolver musicResolver = this.getActivity()
				.getContentResolver();
		Uri musicUri = Media.EXTERNAL_CONTENT_URI;
		String whereClause = AudioColumns.ALBUM + "=?";
		// Passing the name as a selection argument lets the provider escape it, so quotes in album
		// names do not break the query.
		String Params[] = { album };
		// A null projection returns all columns; getColumnIndex below picks out title, id and
		// artist.
		Cursor musicCursor = musicResolver.query(musicUri, null, whereClause,
				Params, null);

		if (musicCursor != null && musicCursor.moveToFirst()) {
			int titleColumn = musicCursor.getColumnIndex(Media.TITLE);
			int idColumn = musicCursor.getColumnIndex(Media._ID);
			int artistColumn = musicCursor.getColumnIndex(Media.ARTIST);
			Log.i(TAG, "songs:\n\n\n\n");
			do {
				long thisId = musicCursor.getLong(idColumn);
				String thisTitle = musicCursor.getString(titleColumn);
				String thisArtist = musicCursor.getString(artistColumn);
				songList.add(new Song(thisId, thisTitle, thisArtist));
				Log.i(TAG, "song: " + thisArtist + " " + thisTitle);

			} while (musicCursor.moveToNext());
		}//if
		if (musicCursor != null) {
			musicCursor.close();
		}//if
		return songList;
	}//getSongList

	private void onAlbumSelected(String album) {
		// Songs are re-queried on every tap, then passed to the host with arguments 0 and true.
		final ArrayList<Song> songList = getSongList(album);
		((MainActivity) this.getActivity()).setSongList(songList, 0, true);
		if(mFragment!=null){
			// Controls are shown before play is called.
			mFragment.viewMyControls();
			mFragment.play();
		}//if
	}//onAlbumSelected
}//class
