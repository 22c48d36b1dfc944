/*
 * Hosts BluetoothMyAudioFragment as the whole content and binds MusicService, then acts as the
 * MediaController's player by forwarding each control call to the bound service. The service
 * arrives asynchronously through musicConnection, and the fragment registers itself through
 * setmMyAudioFragment; whichever comes second passes the fragment on to the service, so either
 * order works. Methods without a null check, such as setSongList, restart and start, expect the
 * service to be bound already. While music plays, a Handler reposts mUpdateTrackProgress each
 * second to push progress to the fragment.
 */
package it.infofactory.checkup.myaudio.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;

import it.infofactory.checkup.myaudio.common.logger.Log;
import it.infofactory.checkup.myaudio.common.logger.LogWrapper;
import it.infofactory.checkup.myaudio.music.MusicController;
import it.infofactory.checkup.myaudio.music.MusicService;
import it.infofactory.checkup.myaudio.music.Song;

import java.util.ArrayList;

/**
 * The one screen: hosts BluetoothMyAudioFragment and is the player control of MusicService.
 */
public class MainActivity extends AppCompatActivity implements MediaController.MediaPlayerControl {

    private static final String TAG = "it.infofactory.checkup.myaudio.bluetooth.MainActivity";
    /**
     * Delay in milliseconds between progress updates, passed to postDelayed.
     */
    private static final int TRACK_PROGRESS_INTERVAL = 1000;

    private BluetoothMyAudioFragment mMyAudioFragment;
    private MusicService musicSrv;
    private MusicController controller;
    /**
     * Read by onPrepareOptionsMenu; enableBluetoothBtn changes it and invalidates the menu so the
     * change is shown.
     */
    private boolean bluetoothBtnEnabled = true;
    private String mDeviceAddress;

    /**
     * Created on the thread that builds the activity, so the progress runnable runs on that
     * thread's Looper.
     */
    private final Handler mTrackProgressHandler = new Handler();
    /**
     * Hands the percent played to the fragment every second while music plays.
     */
    private final Runnable mUpdateTrackProgress = new Runnable() {
        @Override
        public void run() {
            // Skips the update while not playing or before the service is bound, but the runnable
            // still reposts itself below, so it keeps ticking until stopUpdateTrackProgress
            // removes it.
            if (musicSrv != null && musicSrv.isPng()) {
                mMyAudioFragment.updateTrackProgressTime(musicSrv.getBufferPercentage());
            }
            mTrackProgressHandler.postDelayed(this, TRACK_PROGRESS_INTERVAL);
        }
    };

    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicSrv = ((MusicService.MusicBinder) service).getService();
            // Covers the case where the fragment registered before the binding completed.
            musicSrv.setmMyAudioFragment(mMyAudioFragment);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reset to null so the guarded getters fall back to 0 or false after the service goes
            // away.
            musicSrv = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.setLogNode(new LogWrapper());
        // Only on first creation; after a configuration change the FragmentManager restores the
        // fragment itself, and replacing again would make a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new BluetoothMyAudioFragment()).commit();
        }
        Intent playIntent = new Intent(this, MusicService.class);
        // BIND_AUTO_CREATE starts the service if needed; musicSrv stays null until
        // onServiceConnected runs.
        bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are removed before unbinding so the runnable does not keep firing for
        // a destroyed activity.
        stopUpdateTrackProgress();
        unbindService(musicConnection);
        super.onDestroy();
    }

    public void setmMyAudioFragment(BluetoothMyAudioFragment fragment) {
        mMyAudioFragment = fragment;
        // If the service is not bound yet, onServiceConnected passes the fragment on later.
        if (musicSrv != null) {
            musicSrv.setmMyAudioFragment(fragment);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu holds no such item.
        MenuItem item = menu.findItem(R.id.bluetooth_btn);
        if (item != null) {
            item.setEnabled(bluetoothBtnEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bluetooth_btn) {
            mMyAudioFragment.bluetoothButtonPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void enableBluetoothBtn(boolean enable) {
        bluetoothBtnEnabled = enable;
        // Makes the framework call onPrepareOptionsMenu again, which applies the new flag.
        supportInvalidateOptionsMenu();
    }

    public void setSubtitle(int resId) {
        getSupportActionBar().setSubtitle(resId);
    }

    public void setSubtitle(CharSequence subTitle) {
        getSupportActionBar().setSubtitle(subTitle);
    }

    public void setDevice(String address) {
        Log.d(TAG, "device " + address);
        mDeviceAddress = address;
    }

    /**
     * The library panel goes back to the controls; the controls leave the app.
     */
    @Override
    public void onBackPressed() {
        // A null fragment falls through to the default Back behaviour.
        if (mMyAudioFragment != null && !mMyAudioFragment.isHomeSelected()) {
            mMyAudioFragment.viewMyControls();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The chosen list becomes the playlist, from songIndex; showController sets the
     * MusicController up for it.
     */
    public void setSongList(ArrayList<Song> songList, int songIndex, boolean showController) {
        // The list is set before the index so setSong picks from the new playlist; ArtistFragment
        // passes 0, SongsFragment the tapped position.
        musicSrv.setList(songList);
        musicSrv.setSong(songIndex);
        if (showController) {
            setController();
        }
    }

    private void setController() {
        // One controller is made on first use and reused, anchored to the content view that holds
        // the fragment.
        if (controller == null) {
            controller = new MusicController(this);
            controller.setMediaPlayer(this);
            controller.setAnchorView(findViewById(android.R.id.content));
        }
        controller.setEnabled(true);
    }

    public boolean canPlay() {
        return musicSrv != null && musicSrv.canPlay();
    }

    public int getPlaylistSize() {
        // Reports 0 whenever canPlay is false, including before the service is bound.
        return canPlay() ? musicSrv.playlistSize() : 0;
    }

    /**
     * Plays the current song of the playlist from its start.
     */
    public void restart() {
        musicSrv.playSong();
        startUpdateTrackProgress();
        // The controller exists only after a setSongList call with showController true.
        if (controller != null) {
            controller.show(0);
        }
    }

    public void restart(int songIndex) {
        musicSrv.setSong(songIndex);
        restart();
    }

    public void playNext() {
        startUpdateTrackProgress();
        musicSrv.playNext();
    }

    public void playPrev() {
        startUpdateTrackProgress();
        musicSrv.playPrev();
    }

    public boolean isShuffle() {
        return musicSrv.isShuffle();
    }

    public void setShuffle(boolean shuffle) {
        musicSrv.setShuffle(shuffle);
    }

    public void setRepeat(boolean repeat) {
        musicSrv.setRepeat(repeat);
    }

    private void startUpdateTrackProgress() {
        // Removing first keeps a single pending callback: calling playNext twice in a row still
        // leaves one update per second, not two.
        mTrackProgressHandler.removeCallbacks(mUpdateTrackProgress);
        mTrackProgressHandler.postDelayed(mUpdateTrackProgress, TRACK_PROGRESS_INTERVAL);
    }

    public void stopUpdateTrackProgress() {
        mTrackProgressHandler.removeCallbacks(mUpdateTrackProgress);
    }

    @Override
    public void start() {
        musicSrv.go();
        startUpdateTrackProgress();
    }

    @Override
    public void pause() {
        musicSrv.pausePlayer();
        stopUpdateTrackProgress();
    }

    @Override
    public int getDuration() {
        // Both position getters report 0 unless the service is bound and playing.
        return musicSrv != null && musicSrv.isPng() ? musicSrv.getDur() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return musicSrv != null && musicSrv.isPng() ? musicSrv.getPosn() : 0;
    }

    /**
     * pos is a percentage of the track.
     */
    @Override
    public void seekTo(int pos) {
        musicSrv.seek(pos);
    }

    @Override
    public boolean isPlaying() {
        return musicSrv != null && musicSrv.isPng();
    }

    @Override
    public int getBufferPercentage() {
        return musicSrv != null ? musicSrv.getBufferPercentage() : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return musicSrv.getAudioSessionId();
    }
}
