/*
 * Checks how MainActivity starts: the controls and subtitle when Bluetooth is on, leaving when
 * Bluetooth is refused or missing, and the app's Log wrapper forwarding to Android's log.
 */
package it.infofactory.checkup.myaudio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import it.infofactory.checkup.myaudio.common.logger.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheControlsAndListens() {
        launch();
        // The application object comes from the manifest, so this checks that the manifest names
        // ItaudioApplication.
        assertTrue(app instanceof ItaudioApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myControls).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mySongs).getVisibility());
        assertEquals("not connected", subtitle().toString());
        assertTrue(fragment().isHomeSelected());
    }

    @Test
    public void refusedBluetoothLeavesTheApp() {
        // With the adapter off, launch() must ask to enable Bluetooth through an activity started
        // for result.
        shadowOf(adapter).setEnabled(false);
        launch();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // Cancelling that request must show the leaving toast and finish the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdapterLeavesTheApp() {
        // Robolectric resets this static setting between tests, so it reaches no other test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The system does not resume an activity that finished while starting.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void logMessagesReachAndroidsLog() {
        launch();
        // The throwable is appended to the message after a newline, and the tag and WARN level are
        // passed through.
        Log.w("MyAudioTest", "hello", new IllegalStateException("boom"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("MyAudioTest").get(0);
        assertEquals(android.util.Log.WARN, item.type);
        assertTrue(item.msg.startsWith("hello\njava.lang.IllegalStateException: boom"));
    }
}
