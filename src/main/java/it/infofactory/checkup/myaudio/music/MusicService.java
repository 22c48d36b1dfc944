/*
 * Plays the songs of a list given by setList through one Android MediaPlayer, kept as a bound
 * service that clients reach through MusicBinder.getService(). playSong loads the song at songPosn
 * from the device media store and hands start to onPrepared, while playNext and playPrev move
 * songPosn with shuffle and repeat rules. The BluetoothMyAudioFragment set through
 * setmMyAudioFragment is told of title, artist, playing state and end of list. Audio focus changes
 * pause, duck or resume both the player and that fragment.
 */
package it.infofactory.checkup.myaudio.music;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import it.infofactory.checkup.myaudio.bluetooth.BluetoothMyAudioFragment;
import it.infofactory.checkup.myaudio.common.logger.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	private static final String TAG = "it.infofactory.checkup.myaudio.music.MusicService";

	// media player
	private MediaPlayer player;
	// song list
	private ArrayList<Song> songs;
	// current position
	private int songPosn;

	private final IBinder musicBind = new MusicBinder();

	private static final int NOTIFY_ID = 1;
	private String songTitle = "";

	private Random rand;

	private BluetoothMyAudioFragment mMyAudioFragment = null;

	private boolean repeat = false;
	private boolean shuffle = false;
	
	/**
	 * Set by playNext and cleared by onPrepared, so that onCompletion does not advance again while
	 * a new song is being loaded.
	 */
	private boolean disableOnCompletition = false;
	
	private boolean alreadyStarted = false;
	

	/**
	 * Gain restores full volume and resumes the fragment if it reports playing; a full loss pauses
	 * both the player and the fragment; a transient loss pauses only the player; a duckable loss
	 * lowers the volume to 0.2 and keeps the fragment playing.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {

			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d(TAG, "AudioManager.AUDIOFOCUS_GAIN");
				if (player != null) {
					// Back to full volume after ducking.
					player.setVolume(1.0f, 1.0f);
				}
				if (mMyAudioFragment != null && mMyAudioFragment.isPlaying()) {
					mMyAudioFragment.startPlayingFromPause();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.d(TAG, "AudioManager.AUDIOFOCUS_LOSS");
				pausePlayer();
				if (mMyAudioFragment != null) {
					mMyAudioFragment.pause();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
				pausePlayer();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				if (player != null) {
					player.setVolume(0.2f, 0.2f);
				}
				if (mMyAudioFragment != null) {
					mMyAudioFragment.play();
				}
				break;
			default:
				break;
			}
		}
	};

	public void onCreate() {
		super.onCreate();

		// initialize position
		songPosn = 0;
		player = new MediaPlayer();
		initMusicPlayer();
		rand = new Random();
	}

	public void onDestroy() {
		// Releases the player first, then gives up audio focus and leaves the foreground state,
		// removing its notification.
		player.release();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusChangeListener);
		stopForeground(true);

	}

	public void initMusicPlayer() {
		// A partial wake lock keeps the CPU running while playback goes on with the screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	public class MusicBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	public void setList(ArrayList<Song> theSongs) {
		// A new list always restarts from its first song.
		songs = theSongs;
		songPosn = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return musicBind;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		player.stop();
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}

	public void getAudioFocus() {

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	public boolean canPlay() {
		// True only for a non-null, non-empty list whose current position is inside it.
		return songs != null && songPosn < songs.size() && songs.size() > 0;
	}

	public void playSong() {
		Log.d(TAG, "playSong");
		// The player is reset before every new data source, since setDataSource needs an idle
		// player.
		player.reset();
		if (songs != null && songPosn < songs.size()) {
			Song playSong = songs.get(songPosn);

			long currSong = playSong.getId();

			// The song id is appended to the external audio media URI, e.g. id 42 gives that
			// content URI ending in /42.
			Uri trackUri = ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currSong);

			try {
				player.setDataSource(getApplicationContext(), trackUri);
			} catch (Exception e) {
				Log.e("MUSIC SERVICE", "Error setting data source", e);
				// On a bad source nothing else runs, so the fragment keeps its previous song
				// details.
				return;
			}
			getAudioFocus();
			try {
				// Focus is requested before preparing; a prepare failure is only logged and the
				// fragment is still updated below. mMyAudioFragment must already be set, as it is
				// used here without a null check.
				player.prepare();
			} catch (IOException e) {
				Log.d(TAG, "Error in prepare" + e.getMessage(), e);
			}

			songTitle = playSong.getTitle();
			mMyAudioFragment.setArtistName(playSong.getArtist());
			mMyAudioFragment.setSongName(playSong.getTitle());
			mMyAudioFragment.setIsPlaying(true);
			mMyAudioFragment.updateTrackProgressTime(0);
			alreadyStarted = true;
		}

	}

	public void setSong(int songIndex) {
		songPosn = songIndex;
	}

	public int getPosn() {
		return player.getCurrentPosition();
	}

	public int getDur() {
		return player.getDuration();
	}

	public boolean isPng() {
		return player.isPlaying();
	}

	public void pausePlayer() {
		if (player != null) {
			try {
				player.pause();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		if (mMyAudioFragment != null) {
			mMyAudioFragment.setIsPlaying(false);
		}
		alreadyStarted = false;
	}

	public void seek(int posn) {
		// posn is a percentage of the track, e.g. 25 on a 200000 ms track seeks to 50000 ms.
		int millis = (player.getDuration() * posn) / 100;
		try {
			player.seekTo(millis);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void go() {
		getAudioFocus();
		try {
			player.start();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		alreadyStarted = true;
	}

	public void playPrev() {
		if (canPlay()) {
			// Stepping back from the first song wraps to the last one, which plays only when
			// repeat is on.
			songPosn--;
			if (songPosn < 0) {
				songPosn = songs.size() - 1;
				if (repeat)
					playSong();
			} else
				playSong();
		}

	}

	public void playNext() {
		if (canPlay()) {
			disableOnCompletition = true;
			Log.d(TAG, "playNext");
			if (shuffle) {
				int newSong = songPosn;
				// With shuffle, a random index other than the current one is drawn; a one-song
				// list keeps the same index, as the loop cannot exit otherwise.
				while (newSong == songPosn && songs.size() > 1) {
					newSong = rand.nextInt(songs.size());
				}
				songPosn = newSong;
			} else {
				songPosn++;
			}

			// Only the sequential step can pass the end; without repeat the player is reset, the
			// fragment is told the list finished and the position returns to 0.
			if (songPosn >= songs.size()) {
				songPosn = 0;
				if (!repeat) {
					player.reset();
					mMyAudioFragment.onPlaybackCompleted(songs);
					alreadyStarted = false;
				} else {
					playSong();
				}
			} else {
				playSong();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.reset();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Advances only when no song change is already under way and the player reports a position
		// past zero.
		if (!disableOnCompletition && player.getCurrentPosition() > 0) {
			Log.d(TAG, "onCompletion");
			mp.reset();
			playNext();
		}
	}

	public void onPrepared(MediaPlayer mp) {
		// start playback
		mp.start();
		disableOnCompletition = false;
	}

	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}

	public int getBufferPercentage() {
		int currentLength = 0;

		try {
			if (player.getDuration() != 0) {
				// Returns playback progress as a whole percentage, e.g. 30000 ms of 120000 ms
				// gives 25; a zero duration gives 0.
				currentLength = (player.getCurrentPosition() * 100) / player.getDuration();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		return currentLength;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public void setmMyAudioFragment(BluetoothMyAudioFragment mMyAudioFragment) {
		this.mMyAudioFragment = mMyAudioFragment;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public int playlistSize() {
		return songs.size();
	}

}
