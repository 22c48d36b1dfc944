/*
 * Lists, in a grid, the genres that contain at least one music track. On a tap, it sends that
 * genre's songs to the hosting MainActivity and tells the BluetoothMyAudioFragment given through
 * setFragment to show its controls and play. getGenreList walks every genre row and calls
 * getSongList for each one to drop empty genres, so building the view costs one extra query per
 * genre. onGenreSelected queries the chosen genre's members again.
 */
package it.infofactory.checkup.myaudio.music;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Genres;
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
 * Fragment to choose genre to be played
 * 
 * 
 */
public class GenreFragment extends Fragment {

	public static final String TAG = "GenreFragment";

	/**
	 * While this is null, selecting a genre only updates the activity's song list.
	 */
	private BluetoothMyAudioFragment mFragment;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}
	
	public void setFragment(BluetoothMyAudioFragment frag){
		mFragment = frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.mylibrary_artist_fragment, container, false);
		// An array is built because GenreListAdapter is created with its array constructor.
		final Genre[] genres = getGenreList();
		final GenreListAdapter genreListAdapter = new GenreListAdapter(
				getActivity(), R.id.MyLibraryArtistListView, genres);
		GridView lv = (GridView) rootView
				.findViewById(R.id.MyLibraryArtistListView);
		lv.setAdapter(genreListAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The id, not the name, selects the songs, so genres that share a name stay
				// separate.
				long genreId = genreListAdapter.getItem(position).getGenreId();
				GenreFragment.this.onGenreSelected(genreId);
			}
		});
		return rootView;
	}

	private Genre[] getGenreList() {
		// Keyed by genre id so a repeated row overwrites rather than duplicates.
		HashMap<Long,Genre> map = new HashMap<Long, Genre>();
		ContentResolver musicResolver = this.getActivity()
				.getContentResolver();
		Uri musicUri = Genres.EXTERNAL_CONTENT_URI;
		Cursor musicCursor = musicResolver.query(musicUri, null, null,
				null, null);

		if (musicCursor != null && musicCursor.moveToFirst()) {
			do{				
				Genre genre = new Genre();
				genre.setGenreName(musicCursor.getString(musicCursor.getColumnIndex(Genres.NAME)));
				genre.setGenreId(musicCursor.getLong(musicCursor.getColumnIndex(Genres._ID)));
				// Runs a full member query just to test whether the genre has any music.
				final ArrayList<Song> songs = getSongList(genre.getGenreId());
				// Genres whose members are all non-music are left out of the grid.
				if(songs!=null&&songs.size()>0){
					map.put(genre.getGenreId(), genre);
					Log.i(TAG, "genre: " + musicCursor.getString(musicCursor.getColumnIndex(Genres.NAME)));
				}
			}while(musicCursor.moveToNext());
		}
		if (musicCursor != null) {
			musicCursor.close();
		}
		// The array order follows HashMap iteration, so genres are not sorted.
		return map.values().toArray(new Genre[map.values().size()]);
	}

	private ArrayList<Song> getSongList(long genreId) {

		ArrayList<Song> songList = new ArrayList<Song>();
		ContentResolver musicResolver = this.getActivity()
				.getContentResolver();
		// Points at the member table of this one genre on the external volume.
		Uri musicUri = Genres.Members.getContentUri("external", genreId);
		// Keeps only members the media store flags as music, the same filter that getGenreList
		// relies on.
		Cursor musicCursor = musicResolver.query(musicUri, null, AudioColumns.IS_MUSIC + " != 0",
				null, null);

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
		}
		if (musicCursor != null) {
			musicCursor.close();
		}
		return songList;
	}// getSongList

	private void onGenreSelected(long genreId) {
		
		// Re-queries the members, so tracks added since the grid was built are included.
		final ArrayList<Song> songList = getSongList(genreId);
		((MainActivity) this.getActivity()).setSongList(songList, 0, true);
		if(mFragment!=null){
			mFragment.viewMyControls();
			mFragment.play();
		}//if		
		
	}// onGenreSelected
}// class
