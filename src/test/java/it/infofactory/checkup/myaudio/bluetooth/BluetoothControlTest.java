/*
 * Drives the whole app against an AudioBox that stands in for the paired box, using the
 * ShadowRfcommDevice shadow for its Bluetooth link. setUpBox pairs the device and seeds the box
 * with LED on and LED2 at 42, and connect() launches MainActivity, picks the box from the device
 * list and waits until the controls show those values. The tests then check what reaches the box
 * (frame counts and its LED fields) and what the user sees (subtitle, toasts, dialogs), along with
 * the BluetoothChatService log lines. advance() moves the main looper's clock, so the app's timed
 * polls and rereads happen only when a test calls it.
 */
package it.infofactory.checkup.myaudio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import it.infofactory.checkup.myaudio.stubs.AudioBox;
import it.infofactory.checkup.myaudio.stubs.ShadowRfcommDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommDevice.class)
public class BluetoothControlTest extends AppTestBase {

    /**
     * pickFromDeviceList clicks the row whose text ends with this address, so the device-list rows
     * must end in it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothDevice device;
    private AudioBox box;

    @Before
    public void setUpBox() throws IOException {
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("MyAudioBox");
        // Only a bonded device is among the adapter's paired devices, which the device list shows
        // before any scan.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        box = new AudioBox(device);
        // The initial state that connect() waits to see in the switch and the slider; the tests
        // compare later values against 42.
        box.ledOn = true;
        box.led2Dimming = 42;
    }

    @After
    public void stopBox() {
        // JUnit runs this subclass @After before the base class's closeApp, so the box stops while
        // the activity still exists.
        box.stop();
    }

    private SwitchCompat ledSwitch() {
        return activity.findViewById(R.id.SwitchLed);
    }

    private SeekBar led2Slider() {
        return activity.findViewById(R.id.seekBarLed2Dimming);
    }

    private void connect() {
        launch();
        pickFromDeviceList(ADDRESS);
        // Waiting for 42 makes every test start only after the box's read reply has been applied
        // to the UI.
        waitFor(() -> ledSwitch().isChecked() && led2Slider().getProgress() == 42);
    }

    @Test
    public void connectFromTheDeviceListTakesTheBoxState() {
        connect();
        // The subtitle is lowercase while the toast is capitalised; both name the device by its
        // shadowed name.
        assertEquals("connected to MyAudioBox", subtitle().toString());
        assertEquals("Connected to MyAudioBox", ShadowToast.getTextOfLatestToast());
        assertTrue(ledSwitch().isEnabled());
        assertTrue(led2Slider().isEnabled());
        // Taking the box's state writes nothing back: only the read-state request arrived.
        assertEquals(1, box.framesReceived());
        assertTrue(box.ledOn);

        // Five seconds of looper time must make the app send a second frame to the box.
        advance(5000);
        waitFor(() -> box.framesReceived() == 2);
    }

    @Test
    public void deviceListShowsPairedAndFoundDevicesAndReturnsThePick() {
        BluetoothDevice speaker = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(speaker).setName("Speaker");
        // Built with no intent, as when it is opened on its own; the broadcasts below reach its
        // receiver through the application.
        Activity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        for (BluetoothDevice found : new BluetoothDevice[] {speaker, device}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        idle();
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Two rows, not three: the paired box is already row 0, so its ACTION_FOUND adds no second
        // row and the speaker is row 1.
        assertEquals(2, rows.getCount());
        assertEquals("MyAudioBox\n" + ADDRESS, rows.getItemAtPosition(0));
        shadowOf(rows).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("66:77:88:99:AA:BB", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertTrue(list.isFinishing());
    }

    @Test
    public void sameDeviceAgainOrNoAddressChangesNothing() {
        connect();
        pickFromDeviceList(ADDRESS);
        // An empty address with RESULT_OK must leave the link as it is, as must picking the same
        // box a second time.
        fragment().onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ""));
        idle();
        assertEquals("connected to MyAudioBox", subtitle().toString());
    }

    @Test
    public void connectsToTheA2dpDevice() {
        // An A2DP proxy that reports the box connected lets launch() connect to it without the
        // device list.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        launch();
        waitFor(() -> ledSwitch().isChecked());
        assertEquals("connected to MyAudioBox", subtitle().toString());
        assertEquals(ADDRESS, fragment().address);
    }

    @Test
    public void ledSwitchSwitchesTheBoxLed() {
        connect();
        ledSwitch().performClick();
        waitFor(() -> !box.ledOn);
        // Turning the LED off also disables the LED2 slider.
        assertFalse(led2Slider().isEnabled());
    }

    @Test
    public void draggingTheSliderDimsLed2() {
        connect();
        SeekBar slider = led2Slider();
        fragment().onStartTrackingTouch(slider);
        slider.setProgress(70);
        // The 200 ms advance gives the drag time to send the new level before the touch ends.
        advance(200);
        waitFor(() -> box.led2Dimming == 70);
        fragment().onStopTrackingTouch(slider);
        // The ACK confirmed 70, so neither the drag nor the release sends it again.
        advance(400);
        // Two frames: the read-state request from connect() and the single dimming command.
        assertEquals(2, box.framesReceived());
        assertEquals(70, slider.getProgress());
    }

    @Test
    public void nacksRereadThenShowTheErrorDialog() {
        connect();
        // A faulty box answers with NACKs; its own level is set to 10 so the test can tell the
        // restored slider value from the box's value.
        box.setFaulty(true);
        box.led2Dimming = 10;
        SeekBar slider = led2Slider();
        fragment().onStartTrackingTouch(slider);
        slider.setProgress(90);
        advance(200);
        fragment().onStopTrackingTouch(slider);
        // The first NACK and three rereads' NACKs spend the retries.
        waitFor(() -> box.framesReceived() == 5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The next poll's NACK puts the slider back and shows the dialog.
        advance(10000);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The slider returns to 42, the value it showed before the drag, not the box's 10.
        assertEquals(42, slider.getProgress());
    }

    @Test
    public void noReplyRereadsThenTheDialogDropsTheLink() {
        // A silent box receives frames but never answers.
        box.setSilent(true);
        launch();
        pickFromDeviceList(ADDRESS);
        waitFor(() -> box.framesReceived() == 1);
        // Each further second without a reply brings one more reread frame, so frames 2, 3 and 4
        // arrive after three steps.
        for (int reread = 2; reread <= 4; reread++) {
            advance(1000);
            final int frames = reread;
            waitFor(() -> box.framesReceived() == frames);
        }
        // One more second with no reply brings up the dialog; its positive button drops the link.
        advance(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("not connected", subtitle().toString());
        assertFalse(ledSwitch().isEnabled());
    }

    /** The phone's A2DP profile answers the next question with no device connected. */
    private void a2dpWithNoDevice() {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
    }

    /** After some seconds: one toast, not connected, controls off, listening, one connect only. */
    private void assertSettled(String toast, int toasts) {
        // Three seconds let any reconnect attempt or late toast happen before the checks.
        advance(3000);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("not connected", subtitle().toString());
        assertFalse(ledSwitch().isEnabled());
        assertFalse(led2Slider().isEnabled());
        assertTrue(activity.findViewById(R.id.bluetooth_btn).isEnabled());
        // Exactly one "connect to:" line shows that the app did not retry on its own.
        assertEquals(1, serviceLog("connect to:").size());
        List<String> states = serviceLog("setState()");
        // The last logged state change must end in "-> 1".
        assertTrue(states.get(states.size() - 1).endsWith("-> 1"));
    }

    private static List<String> serviceLog(String prefix) {
        // Only messages logged under BluetoothChatService's class name are searched, kept in the
        // order they were logged.
        return ShadowLog.getLogsForTag(BluetoothChatService.class.getName()).stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void lostLinkSettlesOnNotConnected() {
        connect();
        a2dpWithNoDevice();
        box.disconnect();
        // Two toasts: the one from connecting and the one for the lost link.
        assertSettled("Device connection was lost", 2);
        // Play with no link leaves the app not connected: picking the box again tries it.
        activity.findViewById(R.id.PlayStop).performClick();
        pickFromDeviceList(ADDRESS);
        // A second "connect to:" line shows that the fresh pick started a new connect.
        waitFor(() -> serviceLog("connect to:").size() == 2);
        // Coming back to the app tries the last picked box again.
        controller.pause();
        a2dpWithNoDevice();
        controller.resume();
        waitFor(() -> serviceLog("connect to:").size() == 3);
    }

    @Test
    public void failedConnectSettlesOnNotConnected() throws IOException {
        launch();
        a2dpWithNoDevice();
        // The box is out of reach: its socket does not connect.
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        pickFromDeviceList(ADDRESS);
        // Only one toast here, since the connect never succeeded.
        assertSettled("Unable to connect device", 1);
    }

    @Test
    public void partialFramesWaitAndSurplusStartingWith02IsKept() {
        connect();
        box.setSilent(true);
        // A read reply (LED off, LED2 at 7) with five bytes of the next one (LED on, LED2 at 9).
        byte[] off = {0x02, 0x00, (byte) 0xAA, (byte) 0xBB, 0x01, 0x06, 0, 0, 0, 7, 0, 0, 0x01, 0x73, 0x03};
        byte[] on = {0x02, 0x00, (byte) 0xAA, (byte) 0xBB, 0x01, 0x06, 0, 0, 0, 9, 0, 8, 0x01, 0x7D, 0x03};
        // The first write holds the whole 15-byte reply plus the first 5 bytes of the next one.
        byte[] first = new byte[20];
        System.arraycopy(off, 0, first, 0, 15);
        System.arraycopy(on, 0, first, 15, 5);
        box.send(first);
        waitFor(() -> led2Slider().getProgress() == 7);
        assertFalse(ledSwitch().isChecked());
        // The last 10 bytes complete the held 5, so the second reply applies only if the surplus
        // from the first write was kept.
        box.send(java.util.Arrays.copyOfRange(on, 5, 15));
        waitFor(() -> led2Slider().getProgress() == 9);
        assertTrue(ledSwitch().isChecked());
        // Taking the state wrote nothing to the box.
        assertEquals(1, box.framesReceived());
    }
}
