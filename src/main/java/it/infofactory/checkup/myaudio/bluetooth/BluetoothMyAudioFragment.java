/*
 * Runs a screen that drives a Bluetooth light controller alongside a music player, keeping the LED
 * switch and dimmer in step with the remote device. Lifecycle methods create a
 * BluetoothChatService bound to mHandler. The service reports state changes and incoming bytes
 * back through that handler. Incoming chunks are gathered in messageBuffer until MyAudioProtocol
 * reports a full frame, which is then checksummed and used to update the LED widgets and fields. A
 * five-second poll, a one-second reply timeout and a retry counter keep the state fresh. Player
 * buttons update their own icons and delegate playback to MainActivity.
 */
package it.infofactory.checkup.myaudio.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.infofactory.checkup.myaudio.common.logger.Log;
import it.infofactory.checkup.myaudio.music.MyLibraryPagerAdapter;
import it.infofactory.checkup.myaudio.music.MyLibraryPagerListener;
import it.infofactory.checkup.myaudio.music.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//Main Layout is my_audio_controls in res directory
public class BluetoothMyAudioFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    // Debugging
    private static final String TAG = "it.infofactory.checkup.myaudio.bluetooth.BluetoothMyAudioFragment";
    /**
     * Shared prefix for the traffic tags, so sent and received bytes can be filtered apart from
     * general lifecycle logging under TAG.
     */
    private static final String TAG_COMM = "it.infofactory.checkup.myaudio.bluetooth.BluetoothMyAudioFragment.comm";
    private static final String TAG_COMM_WRITE = TAG_COMM + ".write";
    private static final String TAG_COMM_READ = TAG_COMM + ".read";
    /**
     * Number of read-state resends allowed after a missing or rejected reply before the error
     * dialog appears. retryCount returns to this value on every valid read response and whenever
     * the dialog is shown.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Set true only by the STATE_CONNECTED branch of mHandler and false by the connecting, listen
     * and none branches. onResume reads it to decide whether to restart polling, and connectDevice
     * reads it to skip reconnecting to the same address.
     */
    private boolean connected = false;
    private int volume = 0;
    private int led1_dimming = 0;
    /**
     * Last dimming value the device confirmed. It comes from a read response or is adopted from
     * the seek bar on an acknowledge. sendNewProgressValues writes only when the seek bar differs
     * from it.
     */
    private int led2_dimming = 0;
    /**
     * Written by connectDevice after each connect request. Used by the A2DP branch of mHandler as
     * the fallback target when no A2DP device is currently connected.
     */
    public String lastUsedAddress; //previously used bluetooth address
    public String address; //bluetooth address of currently connected device

    /**
     * Lower two bits of status byte 11 from the last read response, so it ranges from 0 to 3.
     */
    private int selectedSourceTemp = 0;
    private int selectedSource = 0;
    /**
     * Bit 2 of status byte 11. It is also checked when acknowledges and commands complete.
     */
    private boolean hasTranceiver = false;
    /**
     * True when bit 4 of status byte 11 is 0, and false when that bit is set.
     */
    private boolean hasDoubleChannel = false;

    /**
     * Counts down in mCommandTimeout and onCommandError. It may reach -1 in onCommandError before
     * the dialog is shown.
     */
    private int retryCount = RETRY_COUNT;
    /**
     * Held while MESSAGE_READ appends to, parses and shifts messageBuffer and messageBufferLength.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Accumulates bytes across several MESSAGE_READ chunks until they form a complete frame. Only
     * the first messageBufferLength bytes are meaningful. A value of 0 means no partial frame is
     * pending.
     */
    private byte[] messageBuffer = new byte[1024];
    private int messageBufferLength = 0;

    private boolean isSliding = false;

    /**
     * True while a delayed mSendSeekbarValue is queued. This keeps a second release within 200 ms
     * from queuing another send. The runnable clears it after it runs.
     */
    private boolean onStopTrackingTouchEvent = false;

    private boolean isPlaying = false; //TODO Rilevare lo stato del player e sincronizzare con i controlli

    /**
     * Set true by bluetoothButtonPressed just before the device list opens, so the onPause it
     * triggers leaves the chat service running. onResume sets it back to false.
     */
    private boolean keepConnectionActive = false; //TODO rimuovere utilizzo credo

    private boolean repeat = false;
    private boolean manualRestart = false; //set as true when reaching the end of the playlist to manually reset the player status

    //GUI elements
    private SwitchCompat switchLed;
    private LinearLayout switchLedLine;
    private LinearLayout volumeLine;

    private SeekBar seekbarLed2;
    private SeekBar seekBarTrackPosition;


    private ImageView lampadina;
    private ImageView luminosita;

    private TextView labelON;
    private TextView labelOFF;
    private TextView artistNameView;
    private TextView titleNameView;


    private LinearLayout myControls;
    private LinearLayout mySongs;
    private ImageButton shuffleBtn;
    private ImageButton repeatBtn;
    private ImageButton playBtn;
    private ImageButton nextBtn;
    private ImageButton prevBtn;
    private ImageButton myLibraryBtn;

    private ViewPager mViewPager;

    private LinearLayout genreBtn;
    private LinearLayout artistBtn;
    private LinearLayout albumBtn;
    private LinearLayout songsBtn;

    //Data Protocol
    private static final int SEEKBAR_WRITE_INTERVAL = 200;

    /**
     * Runs the drag loop, the release send and also mCommandTimeout. Removing the timeout must
     * therefore target this handler, not mSyncHandler.
     */
    private final Handler seekbarPlayHandler = new Handler();
    /**
     * Started by onStartTrackingTouch and removed by onStopTrackingTouch. While a bar is held,
     * this sends the LED2 value every 200 ms, and only when it differs from led2_dimming. For
     * example, a 1 s drag makes about five checks.
     */
    private Runnable mRunnablePlay = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG_COMM + ".Handlers", "Seek bar runnable");
            sendNewProgressValues();
            seekbarPlayHandler.postDelayed(mRunnablePlay, SEEKBAR_WRITE_INTERVAL); //Ripeti after 0.2 secondi
        }
    };

    /**
     * One-shot send 200 ms after a seek bar is released, so the final position reaches the device
     * even if the last loop tick came before the finger lifted.
     */
    private Runnable mSendSeekbarValue = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG_COMM + ".Handlers", "seekbar released");
            sendNewProgressValues();
            onStopTrackingTouchEvent = false;
        }
    };

    /**
     * Milliseconds to wait for a complete reply to a read-state command before mCommandTimeout
     * resends it.
     */
    private static final int TIMEOUT_MANAGER = 1000;
    /**
     * Armed on connect and after each retry, and cancelled in MESSAGE_READ as soon as a complete
     * frame is found. Starting from retryCount 3, it resends at about 1 s, 2 s and 3 s, counting 3
     * to 0. The firing at about 4 s finds 0, shows the error dialog and does not repost.
     */
    private Runnable mCommandTimeout = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG_COMM + ".Handlers", "TimeoutManager for read state");
            // Drops any partial frame, so the reply to the resend is parsed from index 0 rather
            // than appended to stale bytes.
            messageBufferLength = 0;
            Log.d(TAG_COMM_WRITE, DeviceUtils.printBytesinHexStr(MyAudioProtocol.readStateCommand()));
            if (retryCount > 0) {
                retryCount--;
                if (mChatService != null)
                    mChatService.write(MyAudioProtocol.readStateCommand()); //Rileggo lo stato
                seekbarPlayHandler.postDelayed(mCommandTimeout, TIMEOUT_MANAGER);
            } else {
                showErrorDialog();
            }
        }
    };
    /**
     * Period in milliseconds of the background read-state poll.
     */
    private static final int SYNC_MANAGER = 5000;
    /**
     * Carries only mSyncStatus. Code that pauses polling removes it here, and code that resumes
     * polling reposts it here.
     */
    private final Handler mSyncHandler = new Handler();

    /**
     * Polls device state every SYNC_MANAGER ms while connected. It clears the receive buffer first
     * so the reply starts a fresh frame. The reply is handled by MESSAGE_READ like any other
     * response, and this runnable does not arm mCommandTimeout.
     */
    private Runnable mSyncStatus = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG_COMM + ".Handlers", "SyncManager");
            messageBufferLength = 0;
            Log.d(TAG_COMM_WRITE, DeviceUtils.printBytesinHexStr(MyAudioProtocol.readStateCommand()));
            if (mChatService != null)
                mChatService.write(MyAudioProtocol.readStateCommand());
            // Reposting itself makes the poll periodic. It stops only when a caller removes it
            // from mSyncHandler.
            mSyncHandler.postDelayed(mSyncStatus, SYNC_MANAGER);
        }
    };
    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    /**
     * Request code used by bluetoothButtonPressed. onActivityResult maps it to a connection with
     * the secure flag false.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;

    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;

    /**
     * Android re-creates fragments through the public no-argument constructor, so it must stay.
     */
    public BluetoothMyAudioFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Later code such as onResume and connectDevice uses mBluetoothAdapter without a null
            // check, so a device without Bluetooth ends the activity here.
            FragmentActivity activity = getActivity();
            Toast.makeText(activity, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "APP.EVENT onDestroy");
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) {
            // Nulling the reference lets later lifecycle steps, such as onResume and
            // onActivityResult, build a new service with setupChat.
            mChatService.stop();
            mChatService = null;
        }
    }

    /**
     * On each resume, either asks the user to turn Bluetooth on, with setup continuing in
     * onActivityResult, or creates the chat service if it is missing. The service is started only
     * from STATE_NONE. Polling restarts if a link was already up, and the player controls follow
     * MainActivity.canPlay.
     */
    @Override
    public void onResume() {
        super.onResume();
        // If Bluetooth is not enabled, then request permission to enable
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, set up the chat session
        } else {
            if (mChatService == null) setupChat();
        }
        // The service is started only from the no-connection state.
        if (mChatService != null)
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        // Polling is resumed only for an existing link. For a new link, the STATE_CONNECTED branch
        // of mHandler starts it.
        if (connected) {
            Log.d(TAG, "SYNC MANAGER Started");
            // Removing first guarantees a single queued poll even if onResume runs while one is
            // still pending.
            mSyncHandler.removeCallbacks(mSyncStatus);
            mSyncHandler.postDelayed(mSyncStatus, SYNC_MANAGER);
        } else {
            Log.d(TAG, "SYNC MANAGER is not started");
        }
        // Cleared here so that the next ordinary pause stops the chat service again.
        keepConnectionActive = false;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            enablePlayer(activity.canPlay());
        }
    }

    /**
     * Always stops polling. The chat service is torn down unless keepConnectionActive says the
     * pause comes from the device list opened by bluetoothButtonPressed.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "APP.EVENT onPause");
        mSyncHandler.removeCallbacks(mSyncStatus);
        if (mChatService != null && !keepConnectionActive) { //TODO deve stoppare solo se l'activity viene distrutta o va in background?
            mChatService.stop();
            mChatService = null;
            Log.d(TAG, "APP.EVENT mChatService stopped");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.my_audio_controls, container, false);
    }

    /**
     * Binds every widget and listener. Both seek bars share this fragment as their listener, so
     * the tracking callbacks serve the LED dimmer and the track position alike. It finally
     * registers the fragment with MainActivity, so it must run before the activity calls back into
     * it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        seekbarLed2 = (SeekBar) view.findViewById(R.id.seekBarLed2Dimming);
        switchLedLine = (LinearLayout) view.findViewById(R.id.SwitchLedLine);
        switchLed = (SwitchCompat) view.findViewById(R.id.SwitchLed);
        // The dimmer reports to this fragment's SeekBar callbacks, which drive the timed LED2
        // writes.
        seekbarLed2.setOnSeekBarChangeListener(this);

        lampadina = (ImageView) view.findViewById(R.id.lampadina);
        luminosita = (ImageView) view.findViewById(R.id.luminosita);
        labelOFF = (TextView) view.findViewById(R.id.labelOFF);
        labelON = (TextView) view.findViewById(R.id.labelON);

        artistNameView = (TextView) view.findViewById(R.id.ArtistNameTxt);
        titleNameView = (TextView) view.findViewById(R.id.TitleNameTxt);

        myControls = (LinearLayout) view.findViewById(R.id.myControls);
        mySongs = (LinearLayout) view.findViewById(R.id.mySongs);
        playBtn = (ImageButton) view.findViewById(R.id.PlayStop);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayStopClick();
            }
        });

        nextBtn = (ImageButton) view.findViewById(R.id.NextTrack);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayNextClick();
            }
        });

        prevBtn = (ImageButton) view.findViewById(R.id.PrevTrack);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPrevClick();
            }
        });

        shuffleBtn = (ImageButton) view.findViewById(R.id.shuffleBtn);
        shuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShuffleClick();
            }
        });

        repeatBtn = (ImageButton) view.findViewById(R.id.repeatBtn);
        repeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRepeatClick();
            }
        });

        myLibraryBtn = (ImageButton) view.findViewById(R.id.myLibraryBtn);
        myLibraryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMyLibrary();
            }
        });

        seekBarTrackPosition = (SeekBar) view.findViewById(R.id.seekBarTrackPosition);
        // Starts disabled. The play and enable methods turn it on only while a track is playing.
        seekBarTrackPosition.setEnabled(false);
        seekBarTrackPosition.setOnSeekBarChangeListener(this);


        // Handles both user toggles and the programmatic setChecked calls made while parsing a
        // read response. Those calls happen with the switch disabled, so the isEnabled check below
        // lets only user changes send a switchLed command back to the device.
        switchLed.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Pausing the poll and reposting it at the end gives the device a full 5 s after a
                // toggle before its state is read back.
                mSyncHandler.removeCallbacks(mSyncStatus);
                if (hasDoubleChannel && isChecked) {//TODO Valutare se serve un doppio controllo a questo punto. Check Firmware
                }
                seekbarLed2.setEnabled(isChecked);
                if (isChecked) {
                    luminosita.setImageResource(R.drawable.luminosita);
                } else {
                    luminosita.setImageResource(R.drawable.luminosita_disabled);
                }
                // Parsing the device state disables the switch around setChecked. A change coming
                // from the device is therefore shown without being echoed back as a command.
                if (switchLed.isEnabled()) {
                    Log.d(TAG_COMM_WRITE, DeviceUtils.printBytesinHexStr(MyAudioProtocol.switchLed(isChecked)));
                    if (mChatService != null)
                        mChatService.write(MyAudioProtocol.switchLed(isChecked));
                }
                mSyncHandler.postDelayed(mSyncStatus, SYNC_MANAGER);
            }
        });


        FragmentManager fm = getFragmentManager();
        // The adapter gets this fragment, and the GenreBtn, ArtistBtn, AlbumBtn and SongsBtn
        // listeners below jump to pages 0, 1, 2 and 3 of this pager.
        MyLibraryPagerAdapter mMyLibraryPagerAdapter = new MyLibraryPagerAdapter(fm, this);
        mViewPager = (ViewPager) view.findViewById(R.id.myLibraryPager);
        mViewPager.setAdapter(mMyLibraryPagerAdapter);

        ImageView[] icons = {
                (ImageView) view.findViewById(R.id.pallinoGenre),
                (ImageView) view.findViewById(R.id.pallinoArtist),
                (ImageView) view.findViewById(R.id.pallinoAlbums),
                (ImageView) view.findViewById(R.id.pallinoSongs)
        };
        // The four indicator dots follow the same page order as the buttons: genre, artist,
        // albums, songs.
        mViewPager.setOnPageChangeListener(new MyLibraryPagerListener(icons));

        genreBtn = (LinearLayout) view.findViewById(R.id.GenreBtn);
        genreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });

        artistBtn = (LinearLayout) view.findViewById(R.id.ArtistBtn);
        artistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

        albumBtn = (LinearLayout) view.findViewById(R.id.AlbumBtn);
        albumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
            }
        });

        songsBtn = (LinearLayout) view.findViewById(R.id.SongsBtn);
        songsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(3);
            }
        });


        MainActivity activity = (MainActivity) getActivity();
        // Hands this fragment to the activity. The cast assumes the host is always MainActivity.
        activity.setmMyAudioFragment(this);
    }

    /**
     * Called from outside the fragment to pick a device. The flag is set before the list opens so
     * the resulting onPause keeps the link. Polling is stopped until the result comes back and a
     * connection state change or onResume restarts it.
     */
    public void bluetoothButtonPressed() {
        keepConnectionActive = true;
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
        mSyncHandler.removeCallbacks(mSyncStatus);
    }

    /**
     * Set up the UI and background operations for chat.
     */
    private void setupChat() {
        // Called from onResume, and from onActivityResult when Bluetooth was just enabled or the
        // service is missing. Every event from the new service is routed to mHandler.
        Log.d(TAG, "setupChat()");

        // Initialize the array adapter for the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.message);

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(getActivity(), mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    /**
     * Makes this device discoverable.
     */
    private void ensureDiscoverable() {
        // Asks the system for 300 seconds of discoverability. It does nothing when the adapter
        // already reports connectable and discoverable mode.
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            // Nothing is written unless the service reports STATE_CONNECTED. The user gets a short
            // toast instead.
            Toast.makeText(getActivity(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            // String.getBytes() encodes with the platform default charset, so the bytes on the
            // wire depend on that charset. An empty message is skipped entirely.
            Log.d(TAG_COMM_WRITE, DeviceUtils.printBytesinHexStr(send));
            mChatService.write(send);

            // Reset out string buffer to zero and clear the edit text field
            mOutStringBuffer.setLength(0);
        }
    }

    // The action listener for the EditText widget, to listen for the return key
    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {
        // IME_NULL with ACTION_UP matches the release of the return key on a hardware keyboard.
        // Returning true consumes every editor action, not only that one.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }
            return true;
        }
    };

    /**
     * Updates the status on the action bar.
     *
     * @param resId a string resource ID
     */
    private void setStatus(int resId) {
        // getActivity() returns null once the fragment is detached, so both status setters check
        // before updating the subtitle.
        MainActivity activity = (MainActivity) getActivity();
        if (null != activity) {
            activity.setSubtitle(resId);
        }
    }

    /**
     * Updates the status on the action bar.
     *
     * @param subTitle status
     */
    private void setStatus(CharSequence subTitle) {
        MainActivity activity = (MainActivity) getActivity();
        if (null != activity) {
            activity.setSubtitle(subTitle);
        }
    }

    // The Handler that gets information back from the BluetoothChatService
    @SuppressWarnings("unchecked")
    private final Handler mHandler = new Handler() {
        // Every event from BluetoothChatService arrives here. Messages that come after the
        // fragment is detached are dropped by the isAdded check. The mainActivity value is read
        // before that check and used in the branches without further casts.
        @Override
        public synchronized void handleMessage(Message msg) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (!isAdded())
                return;
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            // On connect, the handler asks for the device state and arms the
                            // one-second reply timeout. It enables the LED controls, clears any
                            // stale partial frame, marks the link connected and starts the
                            // periodic poll.
                            setStatus(BluetoothMyAudioFragment.this.getString(R.string.title_connected_to, mConnectedDeviceName));
                            mConversationArrayAdapter.clear();
                            Log.d(TAG_COMM_WRITE, "Read Status after connect");
                            Log.d(TAG_COMM_WRITE, DeviceUtils.printBytesinHexStr(MyAudioProtocol.readStateCommand()));
                            mChatService.write(MyAudioProtocol.readStateCommand());
                            seekbarPlayHandler.postDelayed(mCommandTimeout, TIMEOUT_MANAGER);
                            enableControls(true);
                            messageBufferLength = 0;
                            connected = true;

                            Log.d(TAG, "SYNC MANAGER Started");
                            mSyncHandler.removeCallbacks(mSyncStatus);
                            mSyncHandler.postDelayed(mSyncStatus, SYNC_MANAGER); //Avviamo SyncHandler

                            mainActivity.enableBluetoothBtn(true);
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            // While connecting or disconnected, the LED controls and polling are
                            // turned off, but setEnablePlayer(true) keeps the music controls
                            // usable.
                            setEnablePlayer(true);
                            setStatus(R.string.title_connecting);
                            enableControls(false);
                            initialized = false;
                            connected = false;
                            mSyncHandler.removeCallbacks(mSyncStatus);
                            mainActivity.enableBluetoothBtn(false);
                            break;
                        case BluetoothChatService.STATE_LISTEN:
                        case BluetoothChatService.STATE_NONE:
                            setEnablePlayer(true);
                            setStatus(R.string.title_not_connected);
                            enableControls(false);
                            initialized = false;
                            connected = false;
                            mSyncHandler.removeCallbacks(mSyncStatus);
                            mainActivity.enableBluetoothBtn(true);
                            break;
                    }
                    break;
                case Constants.MESSAGE_WRITE:
                    // msg.obj is taken to hold the bytes just written. They are echoed to the
                    // conversation list decoded with the default charset.
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    mConversationArrayAdapter.add("Me:  " + writeMessage);
                    break;
                case Constants.MESSAGE_READ:
                    // Only the first arg1 bytes of msg.obj are valid. They are appended to
                    // messageBuffer, and MyAudioProtocol reports how many bytes follow a complete
                    // frame. A non-negative result is treated as complete, with
                    // completeMessageLength bytes forming the frame. For example, 14 buffered
                    // bytes with a result of 2 give a 12-byte frame followed by 2 extra bytes.
                    lock.lock();
                    try {
                        byte[] readBuf = (byte[]) msg.obj;
                        byte[] receivedBytes = DeviceUtils.copyArray(readBuf, msg.arg1);
                        Log.d(TAG_COMM_READ, "Received message: " + DeviceUtils.printBytesinHexStr(receivedBytes));
                        // A single chunk longer than the 1024-byte buffer keeps only its first
                        // 1024 bytes.
                        int copyLength = Math.min(receivedBytes.length, messageBuffer.length);
                        // When the new chunk would not fit, the buffered bytes are discarded and
                        // the chunk is stored from index 0. For example, 1000 buffered bytes plus
                        // 50 arriving would need 1050, so the 1000 are dropped and the 50 land at
                        // offsets 0 to 49.
                        if (messageBufferLength + copyLength > messageBuffer.length) {
                            Log.w(TAG_COMM_READ, "Message buffer full, discarding " + messageBufferLength + " buffered bytes");
                            messageBufferLength = 0;
                        }
                        System.arraycopy(receivedBytes, 0, messageBuffer, messageBufferLength, copyLength);
                        messageBufferLength += copyLength;
                        String readMessage = DeviceUtils.printBytesinHexStr(messageBuffer, 0, messageBufferLength);
                        // construct a string from the valid bytes in the buffer
                        mConversationArrayAdapter.add(mConnectedDeviceName + ":  " + readMessage);
                        Log.i(TAG_COMM_READ,
                                "Complete message is " + readMessage);
                        int overMessageLength = MyAudioProtocol.isCompleteResponseWithOverMessage(messageBuffer, messageBufferLength);
                        int completeMessageLength = messageBufferLength - overMessageLength;

                        Log.d(TAG_COMM_READ, "OverMessageLength: " + overMessageLength + " over message " + overMessageLength);
                        // A negative result leaves the bytes buffered until more arrive. In that
                        // case the reply timeout stays armed.
                        if (overMessageLength >= 0) {
                            seekbarPlayHandler.removeCallbacks(mCommandTimeout);
                            boolean validMessage = DeviceUtils.validateChecksum(messageBuffer, completeMessageLength);
                            short crc = DeviceUtils.calculateChecksum(messageBuffer, completeMessageLength);
                            Log.d(TAG_COMM_READ, "is valid message " + validMessage + " calculated crc " + crc + " " + msg.arg1);
                            // A frame is used only if its checksum over completeMessageLength
                            // bytes validates and it starts with byte value 2. Anything else
                            // counts as a command error and may trigger a resend.
                            if (validMessage && messageBuffer[0] == 2) {
                                Log.d(TAG_COMM_READ, "is read response" + MyAudioProtocol.isReadResponse(messageBuffer, messageBufferLength));
                                // Byte 11 packs several flags. For example, 0x0D (binary 01101)
                                // gives source 1, transceiver 1 and light on 1, and bit 4 is 0, so
                                // hasDoubleChannel becomes true.
                                if (MyAudioProtocol.isReadResponse(messageBuffer, messageBufferLength)) {
                                    retryCount = RETRY_COUNT;
                                    selectedSourceTemp = DeviceUtils.getIntValue(messageBuffer[11]) & 3;
                                    Log.i(TAG_COMM_READ, "Selected source = " + selectedSourceTemp);
                                    //TODO Gestire source temp

                                    int transceiver = (DeviceUtils.getIntValue(messageBuffer[11]) & 4) >> 2;
                                    Log.i(TAG_COMM_READ, "Selected transceiver = " + transceiver);
                                    hasTranceiver = transceiver == 1;

                                    int luceAccesa = (DeviceUtils.getIntValue(messageBuffer[11]) & 8) >> 3;
                                    int dblChannel = (DeviceUtils.getIntValue(messageBuffer[11]) & 16) >> 4;
                                    hasDoubleChannel = dblChannel == 0; //0 equivale a no shift register quindi a doppio canale?
                                    Log.i(TAG_COMM_READ, "Selected luceAccesa = " + luceAccesa);


                                    // Disabling the switch before setChecked makes its listener
                                    // skip sending a command. It is re-enabled below in both
                                    // cases.
                                    switchLed.setEnabled(false);
                                    if (luceAccesa == 1) {
                                        switchLed.setChecked(true);
                                        if (hasDoubleChannel) {
                                        }
                                        seekbarLed2.setEnabled(true);
                                    } else if (luceAccesa == 0) {
                                        switchLed.setChecked(false);
                                        seekbarLed2.setEnabled(false);
                                        luminosita.setImageResource(R.drawable.luminosita_disabled);
                                    }
                                    switchLed.setEnabled(true);

                                    if (hasTranceiver) {
                                        Log.d(TAG_COMM_READ, "Enable radio buttons");
                                        //TODO Enable Radio Buttons


                                    } else {
                                        Log.d(TAG_COMM_READ, "Disable radio buttons");
                                        //TODO Disable Radio Buttons
                                    }
                                    // Byte 10 holds the volume, and the two dimming values are
                                    // read at offsets 8 and 6. The dimmer bar is moved to the
                                    // reported LED2 value. The bar's progress callback is empty,
                                    // so this move sends nothing.
                                    volume = DeviceUtils.getIntValue(messageBuffer[10]);
                                    led2_dimming = DeviceUtils.getIntValue(messageBuffer, 8); //TODO controllare che funzioni
                                    seekbarLed2.setProgress(led2_dimming);
                                    led1_dimming = DeviceUtils.getIntValue(messageBuffer, 6);


                                    //TODO CLICK_SENSITIVITY e RMS_TRIGGER

                                    //TODO Enable qualCanc Checkbox
                                    Log.d(TAG_COMM_READ, "" + selectedSource);
                                    Log.d(TAG_COMM_READ, "" + volume);
                                    Log.d(TAG_COMM_READ, "" + led1_dimming);
                                    Log.d(TAG_COMM_READ, "" + led2_dimming);

                                } else {
                                    // Frames that are not read responses are either acknowledges,
                                    // which commit the dimmer value, or rejections, which go
                                    // through the same retry path as bad frames.
                                    if (DeviceUtils.isAck(messageBuffer, messageBufferLength)) {
                                        Log.d(TAG_COMM_READ, "Acknowledge");
                                        onAcknowledge();
                                    } else {
                                        Log.d(TAG_COMM_READ, "NOT Acknowledge");
                                        onCommandError();
                                    }
                                }
                            } else {
                                onCommandError();
                            }

                            // Extra bytes are kept only if they start with byte value 2. They are
                            // moved to the front as the start of the next frame, and otherwise
                            // they are dropped. For example, with a 12-byte frame and 2 extra
                            // bytes where buffer[12] is 2, bytes 12 and 13 move to 0 and 1 and the
                            // length becomes 2.
                            if (overMessageLength > 0) {
                                Log.d(TAG_COMM_READ, "shift bytes");
                                if (messageBuffer[completeMessageLength] != 2)
                                    overMessageLength = 0;
                                for (int i = 0; i < overMessageLength; i++) {
                                    messageBuffer[i] = messageBuffer[i + completeMessageLength];
                                }
                                Log.d(TAG_COMM_READ, "New message is " + DeviceUtils.printBytesinHexStr(messageBuffer, 0, overMessageLength));
                                messageBufferLength = overMessageLength;
                            } else {
                                messageBufferLength = 0;
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                    Log.d(TAG_COMM_READ, "message length " + messageBufferLength);
                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
                    if (null != mainActivity) {
                        Toast.makeText(mainActivity, "Connected to "
                                + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.MESSAGE_TOAST:
                    if (null != mainActivity) {
                        Toast.makeText(mainActivity, msg.getData().getString(Constants.TOAST),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.AD2DP_PROXY_READY:
                    List<BluetoothDevice> connectedDevices = (List<BluetoothDevice>)msg.obj;
                    if(connectedDevices == null){
                        Log.w(TAG,"Connected A2DP devices is null!");
                    }else {
                        Log.d(TAG, connectedDevices.size() + " connected a2dp devices");
                        if (connectedDevices.size() > 0) {
                            address = connectedDevices.get(0).getAddress();
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                            mChatService.connect(device, false); //TODO memorizzare address per evitare ritardi in caso di disconnessione (solo se indirizzo diverso da quello precedente))
                            mainActivity.setDevice(address); //TODO verificare che funzionino keepConnectionActivei
                        } else if(lastUsedAddress != null){
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastUsedAddress);
                            if (mChatService != null)
                                mChatService.connect(device, false);
                        }
                    }
                    break;
            }
        }

        // Moves the dimmer back to the last value the device confirmed, discarding the user's
        // unconfirmed position.
        private void onNotAcknowledge() {
            Log.d(TAG, "onNotAcknowledge");
            seekbarLed2.setProgress(led2_dimming);
            if (hasTranceiver) {
                //TODO Set Radio Button to previous status
            }
            //TODO da implementare
        }

        // Adopts the dimmer position as confirmed, so sendNewProgressValues stops sending it until
        // the bar moves again.
        private void onAcknowledge() {
            Log.d(TAG, "onAcknowledge");
            led2_dimming = seekbarLed2.getProgress();
            if (hasTranceiver) {
                //TODO Set Radio Button to selected status
            }
            //TODO da implementare
        }

        // With a positive count, it decrements and resends the read-state command. At 0 it only
        // decrements to -1. Below 0 it reverts the dimmer and shows the error dialog. Starting
        // from 3, errors one to three resend, the fourth sends nothing and the fifth shows the
        // dialog, which resets the count to 3.
        private void onCommandError() {
            Log.d(TAG, "CommandError");
            if (retryCount > 0) {
                retryCount--;
                Log.d(TAG_COMM_WRITE, DeviceUtils.printBytesinHexStr(MyAudioProtocol.readStateCommand()));
                mChatService.write(MyAudioProtocol.readStateCommand()); //Rileggo lo stato
            } else if (retryCount < 0) {
                onNotAcknowledge();
                showErrorDialog();
            } else {
                retryCount--;
            }
        }

        // Turns the LED switch and dimmer on or off together. It swaps the bulb icon and the
        // ON/OFF label colours between their normal and disabled resources.
        private void enableControls(boolean enable) {
            if (hasTranceiver) {
                //TODO SET radione button enables


            }

            enableLedControls(enable);

            switchLed.setEnabled(enable);
            if(enable){
                lampadina.setImageResource(R.drawable.lampadina);
                labelON.setTextColor(getResources().getColor(R.color.text_color));
                labelOFF.setTextColor(getResources().getColor(R.color.text_color));
            }else{
                lampadina.setImageResource(R.drawable.lampadina_disabled);
                labelON.setTextColor(getResources().getColor(R.color.disabled_color));
                labelOFF.setTextColor(getResources().getColor(R.color.disabled_color));
            }
        }

        // Swaps the brightness icon along with the dimmer's enabled state, so the two always
        // match.
        private void enableLedControls(boolean enable) {
            seekbarLed2.setEnabled(enable);

            if(enable){
                luminosita.setImageResource(R.drawable.luminosita);
            }else{
                luminosita.setImageResource(R.drawable.luminosita_disabled);
            }
        }
    };

    /**
     * The OK button stops polling and the chat service unless keepConnectionActive is set. The
     * retry counter is reset as soon as the dialog is shown, before the user answers.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Error while communicating with device. Please reconnect!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mSyncHandler.removeCallbacks(mSyncStatus);
                        if (mChatService != null && !keepConnectionActive) { //TODO deve spoppare solo se l'activity viene distrutta o va in background?
                            mChatService.stop();
                            mChatService = null;
                            Log.d(TAG, "APP.EVENT mChatService stopped");
                        }
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
        retryCount = RETRY_COUNT;
    }

    /**
     * Shows the library pager in place of the controls. viewMyControls reverses this, and
     * isHomeSelected checks for it.
     */
    public void viewMyLibrary() {
        mySongs.setVisibility(View.VISIBLE);
        myControls.setVisibility(View.GONE);
    }

    public void viewMyControls() {
        mySongs.setVisibility(View.GONE);
        myControls.setVisibility(View.VISIBLE);
    }

    public boolean isHomeSelected() {
        // True only when the controls are visible and the library is gone. A state where both or
        // neither are shown counts as not home.
        return (mySongs.getVisibility() == View.GONE && myControls.getVisibility() == View.VISIBLE);
    }

    private boolean initialized;

    /**
     * Both device-list results create the chat service if it is missing, then connect only on
     * RESULT_OK. A refused request to enable Bluetooth ends the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (mChatService == null) setupChat();
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, true);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (mChatService == null) setupChat();
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
        }
    }

    /**
     * Reads the address chosen in DeviceListActivity. It returns early for a null or empty
     * address.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        if(address == null || address.length() == 0)
            return;
        Log.d(TAG,"selected device "+address+" last used "+lastUsedAddress);
        // equalsIgnoreCase returns false for a null argument, so the first selection always
        // proceeds. Choosing the device that is already connected does nothing.
        if(address.equalsIgnoreCase(lastUsedAddress) && connected){
            Log.d(TAG,"device "+address+" already connected");
            return;
        }
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device, secure);

        // The activity is told the new address, and lastUsedAddress is remembered as a fallback
        // for the A2DP branch of mHandler.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDevice(address);
        lastUsedAddress = address;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bluetooth_chat, menu);
    }

    /**
     * Left empty on purpose for both bars: programmatic setProgress calls from parsing or track
     * updates send nothing. Writes happen only through the tracking callbacks.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Runs for either seek bar. It stops the state poll so a read response cannot move the dimmer
     * mid-drag, then starts the 200 ms LED2 send loop.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mSyncHandler.removeCallbacks(mSyncStatus);
        seekbarPlayHandler.postDelayed(mRunnablePlay, SEEKBAR_WRITE_INTERVAL);
        isSliding = true;
    }

    /**
     * For the track bar, it seeks the player to the released position. For both bars, it stops the
     * loop and queues one final send unless one is already pending. Polling resumes after 10 s
     * instead of the usual 5 s.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == seekBarTrackPosition){
            MainActivity activity = (MainActivity) getActivity();
            activity.seekTo(seekBar.getProgress());
        }
        seekbarPlayHandler.removeCallbacks(mRunnablePlay);
        if(!onStopTrackingTouchEvent){
            onStopTrackingTouchEvent = true;
            seekbarPlayHandler.postDelayed(mSendSeekbarValue, SEEKBAR_WRITE_INTERVAL); //Ripeti after 0.2 secondi
        }
        mSyncHandler.postDelayed(mSyncStatus, 10000);
        isSliding = false;
    }

    /**
     * Sends only when the dimmer differs from led2_dimming. For example, if the confirmed value is
     * 40 and the bar sits at 55, the command for 55 is sent each tick until an acknowledge sets
     * led2_dimming to 55.
     */
    private void sendNewProgressValues() {
        //TODO Testare
        if (seekbarLed2.getProgress() != led2_dimming) {
            Log.d(TAG, "Sending LED2 " + seekbarLed2.getProgress());
            Log.d(TAG_COMM_WRITE, DeviceUtils.printBytesinHexStr(MyAudioProtocol.setLed2Dimming(seekbarLed2.getProgress())));
            mChatService.write(MyAudioProtocol.setLed2Dimming(seekbarLed2.getProgress()));
        }
    }

    /**
     * Behaves as a play/pause toggle that also resets after the playlist ends. An empty playlist
     * forces the stopped look. Otherwise the flag flips, and the code then either restarts from
     * track 0 after completion, starts playback or pauses it.
     */
    private void onPlayStopClick() {
        // The player works without the box's link; the field keeps the link's own state.
        boolean connected = true;

        if(!connected){//TODO valutare se andare a disabilitare prima che ci sia un riconnect
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_enabled));
        }else {
            MainActivity activity = (MainActivity) getActivity();

            // With an empty playlist there is nothing to start, so the flag and manualRestart are
            // cleared and the play icon is shown.
            if (activity.getPlaylistSize() == 0) {
                isPlaying = false;

                playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_enabled));
                manualRestart = false;

            } else {
                // The flip happens before the branches. In the manualRestart case it is overridden
                // to true whatever it was.
                isPlaying = !isPlaying; //TODO Rilevare lo stato del player e sincronizzare con i controlli


                // manualRestart is set by onPlaybackCompleted. In that case playback restarts from
                // index 0 rather than resuming.
                if (manualRestart) {

                    playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                    isPlaying = true;

                    nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_enabled));
                    nextBtn.setEnabled(true);
                    prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_enabled));
                    prevBtn.setEnabled(true);
                    titleNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                    artistNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                    seekBarTrackPosition.setEnabled(true);

                    activity.restart(0);

                } else if (isPlaying) {
                    playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));

                    activity.start();

                    nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_enabled));
                    nextBtn.setEnabled(true);
                    prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_enabled));
                    prevBtn.setEnabled(true);
                    titleNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                    artistNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                    seekBarTrackPosition.setEnabled(true);
                } else {
                    playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_enabled));
                    nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_disabled));
                    nextBtn.setEnabled(false);
                    prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_disabled));
                    prevBtn.setEnabled(false);
                    titleNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                    artistNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                    seekBarTrackPosition.setEnabled(false);

                    activity.pause();
                }
                // Cleared after every click with a non-empty playlist, so only the first click
                // after completion restarts from the start.
                manualRestart = false;
            }
        }
    }

    /**
     * Does nothing unless MainActivity.canPlay is true. It stops progress updates and greys out
     * previous and next, but leaves the track bar as it was.
     */
    public void pause() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity.canPlay()) {
            activity.stopUpdateTrackProgress();
            isPlaying = false;
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_enabled));
            nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_disabled));
            nextBtn.setEnabled(false);
            prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_disabled));
            prevBtn.setEnabled(false);
        }
    }

    /**
     * When playback is possible, it restarts the player and enables every control. Otherwise the
     * flag is cleared and the controls are set according to canPlay.
     */
    public void play() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity.canPlay()) {
            activity.restart();
            isPlaying = true;
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_enabled));
            nextBtn.setEnabled(true);
            prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_enabled));
            prevBtn.setEnabled(true);
            titleNameView.setTextColor(getResources().getColor(R.color.player_text_color));
            artistNameView.setTextColor(getResources().getColor(R.color.player_text_color));
            seekBarTrackPosition.setEnabled(true);
        } else {
            isPlaying = false;
            if (activity.canPlay()) {
                playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_enabled));
                nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_enabled));
                nextBtn.setEnabled(true);
                prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_enabled));
                titleNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                artistNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                seekBarTrackPosition.setEnabled(true);
                prevBtn.setEnabled(true);
            } else {
                playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_disabled));
                nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_disabled));
                nextBtn.setEnabled(false);
                prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_disabled));
                prevBtn.setEnabled(false);
                titleNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                artistNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                seekBarTrackPosition.setEnabled(false);
            }
        }

    }

    /**
     * Resumes through MainActivity.start without touching any button state.
     */
    public void startPlayingFromPause() {
        MainActivity activity = (MainActivity) getActivity();
        activity.start();
    }

    /**
     * Shows the pause icon and marks the player as playing before skipping, since skipping starts
     * playback from MainActivity.
     */
    private void onPlayNextClick() {
        Log.d(TAG, "onPlayNextClick");

        MainActivity activity = (MainActivity) getActivity();
        if (!isPlaying) {
            isPlaying = !isPlaying; //TODO Rilevare lo stato del player e sincronizzare con i controlli
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
        }
        activity.playNext();
    }

    private void onPlayPrevClick() {
        MainActivity activity = (MainActivity) getActivity();
        if (!isPlaying) {
            isPlaying = !isPlaying; //TODO Rilevare lo stato del player e sincronizzare con i controlli
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
        }
        activity.playPrev();
    }

    //ShuffleBtn Methods
    private void onShuffleClick() {
        // The shuffle state lives in MainActivity. The button only mirrors the value it had before
        // the toggle.
        MainActivity activity = (MainActivity) getActivity();

        if (activity.isShuffle()) {
            activity.setShuffle(false);
            shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.shuffle));
        } else {
            activity.setShuffle(true);
            shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_active));

        }
    }

    /**
     * Unlike shuffle, repeat is tracked in this fragment and then pushed to MainActivity after
     * each toggle.
     */
    private void onRepeatClick() {
        repeat = !repeat;
        if (repeat) {
            repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.repeat_activated));
        } else {
            repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.repeat));
        }
        MainActivity activity = (MainActivity) getActivity();
        activity.setRepeat(repeat);
    }

    /**
     * aggiorna l'interfaccia utente con il nome dellArtista e
     * il titolo della traccia correntemente riprodotta
     */
    public void setArtistName(String name) {
        // Logs the name before showing it.
        Log.d(TAG, name);
        artistNameView.setText(name);
    }

    public void setSongName(String name) {
        Log.d(TAG, name);
        titleNameView.setText(name);
    }

    public void setIsPlaying(boolean mIsPlaying) {
        Log.d(TAG, "" + mIsPlaying);
    }

    /**
     * Returns at most the first 50 characters. A 60-character title comes back as its first 50,
     * while null and shorter strings are returned unchanged.
     */
    public String substring(String input) {
        if (input != null && input.length() > 50) {
            input = input.substring(0, 50);
        }
        return input;
    }

    /**
     * aggiorna l'interfaccia utente con la posizione corrente di progress
     * all'interno dela traccia correntemente riprodotta
     */
    public void updateTrackProgressTime(int progress) {
        // The track bar's progress callback is empty, so these updates never trigger a seek. Only
        // a user release does.
        seekBarTrackPosition.setProgress(progress);
    }


    /**
     * voglio abilitate il player durante il play?
     * @param enable
     */
    public void setEnablePlayer(boolean enable) {
        // Enables the play button and track bar first, then overrides them from isPlaying when
        // enabled. Previous, next and the track bar are on only while playing. When disabled,
        // every player control is greyed out.
        playBtn.setEnabled(enable);
        seekBarTrackPosition.setEnabled(enable);
        if (enable) {
            if (isPlaying) {
                playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_enabled));
                prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_enabled));
                titleNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                artistNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                nextBtn.setEnabled(true);
                prevBtn.setEnabled(true);
                seekBarTrackPosition.setEnabled(true);
            } else {
                playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_enabled));
                nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_disabled));
                prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_disabled));
                titleNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));
                artistNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));
                nextBtn.setEnabled(false);
                prevBtn.setEnabled(false);
                seekBarTrackPosition.setEnabled(false);
            }
        } else {
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_disabled));
            nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_disabled));
            prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_disabled));
            titleNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));
            artistNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));
            nextBtn.setEnabled(false);
            prevBtn.setEnabled(false);
            seekBarTrackPosition.setEnabled(false);
        }
    }

    /**
     * Essendo terminato il Playback devo rimettere il progress del
     * track position e poter far ripartire tutto dall'inizio nella
     * playlist
     */
    public void onPlaybackCompleted(ArrayList<Song> playlist) {
        // Marks the next play click as a restart from the first track. It greys the controls,
        // stops progress updates and returns the track bar to 0.
        Log.d(TAG, "PLAYBACK completed");
        manualRestart = true;
        isPlaying = false;
        playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_enabled));
        prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_disabled));
        nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_disabled));

        titleNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));
        artistNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));

        prevBtn.setEnabled(false);
        nextBtn.setEnabled(false);
        seekBarTrackPosition.setEnabled(false);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.stopUpdateTrackProgress();

        updateTrackProgressTime(0);
    }

    /**
     * voglio abilitate il player al termine del play?
     * @param enable
     */
    public void enablePlayer(boolean enable) {
        // Sets icons and text colours from enable and isPlaying. The track bar is enabled only
        // when both are true.
        if (enable) {
            if (isPlaying) {
                playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_enabled));
                nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_enabled));

                titleNameView.setTextColor(getResources().getColor(R.color.player_text_color));
                artistNameView.setTextColor(getResources().getColor(R.color.player_text_color));

                seekBarTrackPosition.setEnabled(true);
            } else {
                playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_enabled));
                prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_disabled));
                nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_disabled));

                titleNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));
                artistNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));

                seekBarTrackPosition.setEnabled(false);
            }
        } else {

            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play_disabled));
            prevBtn.setImageDrawable(getResources().getDrawable(R.drawable.rewind_disabled));
            nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.forward_disabled));

            titleNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));
            artistNameView.setTextColor(getResources().getColor(R.color.player_disabled_text_color));

            seekBarTrackPosition.setEnabled(false);
        }

        // The play button follows enable, but previous and next follow only isPlaying, whatever
        // enable is.
        playBtn.setEnabled(enable);
        prevBtn.setEnabled(isPlaying);
        nextBtn.setEnabled(isPlaying);
    }


    /**
     * Returns the fragment's own flag. The button handlers, play, pause and onPlaybackCompleted
     * keep it up to date.
     */
    public boolean isPlaying() {
        return isPlaying;
    }
}
