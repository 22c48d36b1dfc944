/*
 * Plain JUnit checks, with no Android runtime, of how MyAudioProtocol builds command frames and
 * recognises complete replies, and of the byte helpers in DeviceUtils. Expected frames are written
 * out byte by byte with bytes(), and built frames are also checked with
 * DeviceUtils.validateChecksum.
 */
package it.infofactory.checkup.myaudio.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {

    /**
     * Narrows each int to a byte, so 0xAA and other values above 0x7F can be written without
     * casts.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void framesCarryTheirValuesAndAValidChecksum() {
        assertArrayEquals(bytes(0x02, 0x00, 0xAA, 0xBB, 0x01, 0x01, 0x66, 0x03), MyAudioProtocol.readStateCommand());
        // Dimming levels go low byte first.
        assertArrayEquals(bytes(0x02, 0x00, 0xAA, 0xBB, 0x02, 0x02, 0x2C, 0x01, 0x01, 0x96, 0x03),
                MyAudioProtocol.setLed1Dimming(300));
        assertArrayEquals(bytes(0x02, 0x00, 0xAA, 0xBB, 0x03, 0x02, 0x2C, 0x01, 0x01, 0x97, 0x03),
                MyAudioProtocol.setLed2Dimming(300));
        // Only the low byte of 256 is sent, which is 0.
        assertEquals(0, MyAudioProtocol.setVolume(256)[6]);
        assertEquals(2, MyAudioProtocol.selectSource(2)[6]);
        assertEquals(1, MyAudioProtocol.switchLed(true)[6]);
        assertEquals(0, MyAudioProtocol.switchLed(false)[6]);
        for (byte[] frame : new byte[][] {MyAudioProtocol.setVolume(17), MyAudioProtocol.selectSource(3),
                MyAudioProtocol.switchLed(true), MyAudioProtocol.setLed2Dimming(1000)}) {
            assertTrue(DeviceUtils.validateChecksum(frame, frame.length));
        }
    }

    @Test
    public void responseChecksFollowTheFrameLength() {
        byte[] ack = bytes(0x02, 0x00, 0xAA, 0xBB, 0xFF, 0x02, 0x64, 0x03);
        byte[] nack = bytes(0x02, 0x00, 0xAA, 0xBB, 0xFE, 0x02, 0x63, 0x03);
        // Only the first six bytes are filled; the checks depend on the lengths passed, not on the
        // rest of the content.
        byte[] read = new byte[17];
        System.arraycopy(bytes(0x02, 0x00, 0xAA, 0xBB, 0x01, 0x06), 0, read, 0, 6);

        assertTrue(MyAudioProtocol.isReadResponse(read, 15));
        // A read reply needs 15 bytes; 14 is not enough.
        assertFalse(MyAudioProtocol.isReadResponse(read, 14));
        assertFalse(MyAudioProtocol.isReadResponse(ack, 8));

        assertTrue(MyAudioProtocol.isCompleteResponse(ack, 8));
        assertTrue(MyAudioProtocol.isCompleteResponse(nack, 8));
        assertFalse(MyAudioProtocol.isCompleteResponse(ack, 7));
        // The length a reply needs comes from its own bytes, so a read reply is not complete at an
        // ACK's 8 bytes.
        assertFalse(MyAudioProtocol.isCompleteResponse(read, 8));
        assertFalse(MyAudioProtocol.isCompleteResponse(read, 9));
        assertFalse(MyAudioProtocol.isCompleteResponse(read, 14));
        assertTrue(MyAudioProtocol.isCompleteResponse(read, 15));

        // -1 means incomplete, 0 an exact fit, and a positive count the surplus bytes after the
        // reply: 17 − 15 = 2.
        assertEquals(-1, MyAudioProtocol.isCompleteResponseWithOverMessage(ack, 7));
        assertEquals(0, MyAudioProtocol.isCompleteResponseWithOverMessage(nack, 8));
        assertEquals(-1, MyAudioProtocol.isCompleteResponseWithOverMessage(read, 8));
        assertEquals(-1, MyAudioProtocol.isCompleteResponseWithOverMessage(read, 14));
        assertEquals(2, MyAudioProtocol.isCompleteResponseWithOverMessage(read, 17));
    }

    @Test
    public void checksumsAndAcks() {
        byte[] frame = MyAudioProtocol.readStateCommand();
        assertEquals(0x0166, DeviceUtils.calculateChecksum(frame, frame.length));
        frame[6] = 0;
        assertFalse(DeviceUtils.validateChecksum(frame, frame.length));
        // checkSum puts a correct checksum back into the frame whose checksum byte was zeroed,
        // restoring the original command.
        assertArrayEquals(MyAudioProtocol.readStateCommand(), DeviceUtils.checkSum(frame));
        // The sum wraps at 16 bits.
        byte[] big = new byte[300];
        java.util.Arrays.fill(big, (byte) 0xFF);
        // 296 × 255 = 75480 exceeds 65535, so the expected value is cut to a short, which is 9944.
        assertEquals((short) (296 * 255), DeviceUtils.calculateChecksum(big, big.length));

        assertTrue(DeviceUtils.isAck(bytes(0x02, 0x00, 0xAA, 0xBB, 0xFF, 0x02, 0x64, 0x03), 8));
        assertFalse(DeviceUtils.isAck(bytes(0x02, 0x00, 0xAA, 0xBB, 0xFE, 0x02, 0x63, 0x03), 8));
    }

    @Test
    public void byteHelpers() {
        byte[] data = bytes(0x12, 0x34, 0xFF, 0xFF, 0xFF, 0xFF);
        // A byte is read unsigned: 0xFE gives 254, not −2.
        assertEquals(254, DeviceUtils.getIntValue((byte) 0xFE));
        assertEquals(0x1234, DeviceUtils.getIntValue(data, 0));
        // getIntValue takes data[0] as the high byte; getIntValueBigEndian takes it as the low
        // byte.
        assertEquals(0x3412, DeviceUtils.getIntValueBigEndian(data, 0));
        assertEquals(0x1234FF, DeviceUtils.getIntValueFrom3Byte(data, 0));
        assertEquals(4294967295L, DeviceUtils.getLongValue(data, 2));
        // The mask keeps the low 32 bits, so a sign carried into the long doesn't affect the
        // comparison.
        assertEquals(0xFFFF3412L, DeviceUtils.getLongValueBigEndian(data, 0) & 0xFFFFFFFFL);
        // Only the low four bytes are kept; the 0x05 above them is dropped.
        assertArrayEquals(bytes(0x01, 0x02, 0x03, 0x04), DeviceUtils.get4ByteValue(0x501020304L));
        assertArrayEquals(bytes(0x01, 0x2C), DeviceUtils.get2ByteValue(300));
        assertEquals(0x2C, DeviceUtils.getSingleByteValue(300));
        assertEquals(0x12, DeviceUtils.getMostSignificantByte((short) 0x1234));
        assertEquals(0x34, DeviceUtils.getLeastSignificantByte((short) 0x1234));
        // Copying stops at the zero byte, so 'c' is not copied.
        assertArrayEquals(bytes('a', 'b'), DeviceUtils.copyStrByteArray(bytes('x', 'a', 'b', 0, 'c'), 1, 4));
        assertArrayEquals(bytes(0x12, 0x34), DeviceUtils.copyArray(data, 2));
        assertEquals("0A FF ", DeviceUtils.printBytesinHexStr(bytes(0x0A, 0xFF)));
        // The end index is exclusive: indices 2 to 4 give three bytes, each followed by a space.
        assertEquals("FF FF FF ", DeviceUtils.printBytesinHexStr(data, 2, 5));
        assertEquals("Empty value!", DeviceUtils.printBytesinHexStr(new byte[0]));
    }
}
