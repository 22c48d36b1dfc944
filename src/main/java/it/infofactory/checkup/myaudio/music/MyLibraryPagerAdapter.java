/*
 * Supplies the four pages of the music library pager, in order genre, artist, album and songs.
 * Each page gets a new fragment linked to the BluetoothMyAudioFragment given at construction.
 */
package it.infofactory.checkup.myaudio.music;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.infofactory.checkup.myaudio.bluetooth.BluetoothMyAudioFragment;

public class MyLibraryPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Must match the cases in getItem and the indicator images used by MyLibraryPagerListener.
	 */
	private static int NUM_ITEMS = 4;
	
	private BluetoothMyAudioFragment mFragment;

	public MyLibraryPagerAdapter(FragmentManager fragmentManager,BluetoothMyAudioFragment bluetoothMyAudioFragment) {
		super(fragmentManager);
		this.mFragment = bluetoothMyAudioFragment;
	}

	// Returns total number of pages
	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	// Returns the fragment to display for that page
	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		switch (position) {
		case 0: 
			f = new GenreFragment();
			((GenreFragment)f).setFragment(mFragment);
			break;
		case 1: 
			f = new ArtistFragment();
			((ArtistFragment)f).setFragment(mFragment);
			break;
		case 2: 
			f = new AlbumFragment();
			((AlbumFragment)f).setFragment(mFragment);
			break;
		case 3: 
			f = new SongsFragment();
			((SongsFragment)f).setFragment(mFragment);
			break;

		default:
			break;
		}
		// Positions outside 0 to 3 fall through to the default case and return null.
		return f;
	}

	// Returns the page title for the top indicator
	@Override
	public CharSequence getPageTitle(int position) {
		return "Page " + position;
	}

}
