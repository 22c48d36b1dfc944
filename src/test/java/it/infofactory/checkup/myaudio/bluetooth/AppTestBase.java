package it.infofactory.checkup.myaudio.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import it.infofactory.checkup.myaudio.music.MusicService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the system does: MainActivity from the manifest, MusicService bound. */
public abstract class AppTestBase {

    protected Application app;
    protected BluetoothAdapter adapter;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MusicService musicService;

    @Before
    public void enableBluetooth() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Installing an app that targets SDK 22 grants what its manifest asks for.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity launch() {
        // The system creates the bound service; under Robolectric the run hands its binder on.
        musicService = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), musicService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected BluetoothMyAudioFragment fragment() {
        return (BluetoothMyAudioFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    protected CharSequence subtitle() {
        return activity.getSupportActionBar().getSubtitle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker threads and the box run while the main looper idles. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            sleep(5);
        }
        fail("condition not met in 5 s");
    }

    /** Moves the main looper's clock on in steps, giving the box time to answer each step. */
    protected static void advance(long millis) {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(20);
            idle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The Bluetooth item opens DeviceListActivity while MainActivity pauses; the row of the given
     * address is picked and its result handed back before MainActivity resumes.
     */
    protected void pickFromDeviceList(String address) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.bluetooth_btn);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        controller.pause();
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getCount(); i++) {
            if (((String) rows.getItemAtPosition(i)).endsWith(address)) {
                shadowOf(rows).performItemClick(i);
            }
        }
        shadow.receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        controller.resume();
        idle();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
