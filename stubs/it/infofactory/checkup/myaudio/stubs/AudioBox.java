package it.infofactory.checkup.myaudio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the audio box, a device at the far end of the RFCOMM serial link. It sits on the
 * far end of the socket that Robolectric hands the app for the box's BluetoothDevice, reads the
 * app's frames and answers them from its own state, on one long-lived thread (piped streams break
 * when the thread that last used them dies).
 *
 * Frames: 02 00 AA BB, command, length, payload, checksum high and low (the sum of the bytes
 * between the start byte and the checksum), 03. The read-state request (command 01) has no length
 * byte and is 8 bytes long.
 */
public class AudioBox {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean running = true;
    private volatile boolean silent;
    private volatile boolean faulty;
    private volatile boolean closing;
    private volatile int frames;

    // The box's state
    public volatile int led1Dimming;
    public volatile int led2Dimming;
    public volatile int volume;
    public volatile int source;
    public volatile boolean transceiver;
    public volatile boolean ledOn;
    public volatile boolean shiftRegister;

    public AudioBox(BluetoothDevice device) throws IOException {
        // Robolectric gives every RFCOMM socket of a device the same far end.
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(this::run, "AudioBox");
        thread.setDaemon(true);
        thread.start();
    }

    /** No answer at all, as a box that hangs. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Every frame arrives corrupted, so each is answered with a NACK. */
    public void setFaulty(boolean faulty) {
        this.faulty = faulty;
    }

    /** Raw bytes to the app, as the box sends them. */
    public void send(byte[] bytes) {
        outbox.add(bytes);
    }

    /** The box goes away: the app's end of the link reads the end of the stream. */
    public void disconnect() {
        closing = true;
    }

    /** How many whole frames the box has read. */
    public int framesReceived() {
        return frames;
    }

    public void stop() {
        running = false;
    }

    private void run() {
        try {
            byte[] buffer = new byte[256];
            while (running) {
                if (fromApp.available() > 0) {
                    received.write(buffer, 0, fromApp.read(buffer));
                    handleFrames();
                }
                byte[] out = outbox.poll(5, TimeUnit.MILLISECONDS);
                if (out != null) {
                    toApp.write(out);
                    toApp.flush();
                }
                if (closing && outbox.isEmpty()) {
                    toApp.close();
                    return;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed its end of the link
        }
    }

    private void handleFrames() {
        byte[] data = received.toByteArray();
        int start = 0;
        while (data.length - start >= 8) {
            int length = data[start + 4] == 0x01 ? 8 : 9 + (data[start + 5] & 0xff);
            if (data.length - start < length) break;
            byte[] frame = new byte[length];
            System.arraycopy(data, start, frame, 0, length);
            start += length;
            frames++;
            if (!silent) outbox.add(answer(frame));
        }
        received.reset();
        received.write(data, start, data.length - start);
    }

    private byte[] answer(byte[] frame) {
        int n = frame.length;
        int checksum = ((frame[n - 3] & 0xff) << 8) | (frame[n - 2] & 0xff);
        if (faulty || checksum != sum(frame) || frame[0] != 0x02 || frame[n - 1] != 0x03) {
            return reply(0xFE);
        }
        int value = n > 8 ? frame[6] & 0xff : 0;
        int level = n > 10 ? value | ((frame[7] & 0xff) << 8) : 0;
        switch (frame[4]) {
            case 0x01:
                return readReply();
            case 0x02:
                led1Dimming = level;
                break;
            case 0x03:
                led2Dimming = level;
                break;
            case 0x04:
                volume = value;
                break;
            case 0x05:
                source = value & 3;
                break;
            case 0x06:
                ledOn = value == 1;
                break;
            default:
                return reply(0xFE);
        }
        return reply(0xFF);
    }

    /** An ACK (FF) or NACK (FE): 02 00 AA BB code 02 checksum 03. */
    private static byte[] reply(int code) {
        return withChecksum(new byte[] {0x02, 0x00, (byte) 0xAA, (byte) 0xBB, (byte) code, 0, 0, 0x03});
    }

    private byte[] readReply() {
        int flags = source | (transceiver ? 4 : 0) | (ledOn ? 8 : 0) | (shiftRegister ? 16 : 0);
        return withChecksum(new byte[] {0x02, 0x00, (byte) 0xAA, (byte) 0xBB, 0x01, 0x06,
                (byte) (led1Dimming >> 8), (byte) led1Dimming, (byte) (led2Dimming >> 8), (byte) led2Dimming,
                (byte) volume, (byte) flags, 0, 0, 0x03});
    }

    private static int sum(byte[] frame) {
        int sum = 0;
        for (int i = 1; i < frame.length - 3; i++) {
            sum += frame[i] & 0xff;
        }
        return sum & 0xffff;
    }

    private static byte[] withChecksum(byte[] frame) {
        int sum = sum(frame);
        frame[frame.length - 3] = (byte) (sum >> 8);
        frame[frame.length - 2] = (byte) sum;
        return frame;
    }
}
