/*
 * Tests CandapterPort replaying a log file in place of a serial device. The first test writes four
 * lines and expects only the three complete frames, in order, with their ids, bytes, timestamps
 * and extended flags, and expects openFile to fail on a missing path. The second writes 20000
 * frames and expects every one back, in order, while reading during the replay. readMessages and
 * assertMessage are shared with CandapterPortStandInTest.
 */
package canbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CandapterPortFileTest {

    @Test
    public void openFileReplaysOnlyTheFramesOfALog() throws Exception {
        File log = File.createTempFile("dtc", ".txt");
        log.deleteOnExit();
        // a standard frame, one with a timestamp, an extended frame with one, and a truncated frame
        Files.write(log.toPath(), "t3E84DEADBEEF\nt1232112203E8\nx18FEF1002ABCD044C\nt1232112\n".getBytes());

        CandapterPort port = new CandapterPort();
        assertTrue(port.openFile(log.getPath()));
        assertTrue(port.isDebugging());
        port.startPolling();
        // After three frames, 200 ms more with readMessage still null shows that the truncated
        // line yields nothing.
        List<CanbusMessage> messages = readMessages(port, 3);
        Thread.sleep(200);
        assertNull(port.readMessage());
        port.stopPolling();

        assertEquals(3, messages.size());
        assertMessage(messages.get(0), 0x3E8, new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, -1, false);
        // t123 2 1122 03E8: the last four digits become the timestamp 0x3E8, while the first frame
        // carried none and has -1.
        assertMessage(messages.get(1), 0x123, new byte[] {0x11, 0x22}, 0x3E8, false);
        // x18FEF100 2 ABCD 044C: an 8-digit id, two bytes and timestamp 0x44C.
        assertMessage(messages.get(2), 0x18FEF100, new byte[] {(byte) 0xAB, (byte) 0xCD}, 0x44C, true);

        assertFalse(new CandapterPort().openFile(log.getPath() + ".missing"));
    }

    @Test
    public void aLogReadWhileItIsReplayedLosesNoFrame() throws Exception {
        File log = File.createTempFile("dtc", ".txt");
        log.deleteOnExit();
        StringBuilder frames = new StringBuilder();
        for (int id = 0; id < 20000; id++) {
            // Ids count 0 to 0x7FF and wrap, each frame with length 0, so id 2048 writes t0000.
            frames.append(String.format("t%03X0\n", id & 0x7FF));
        }
        Files.write(log.toPath(), frames.toString().getBytes());

        CandapterPort port = new CandapterPort();
        assertTrue(port.openFile(log.getPath()));
        port.startPolling();
        List<CanbusMessage> messages = new ArrayList<CanbusMessage>();
        // Busy-polls with no sleep for up to 10 s, so reading overlaps the replay; a lost or
        // reordered frame fails the id check below.
        for (long end = System.currentTimeMillis() + 10000; messages.size() < 20000 && System.currentTimeMillis() < end; ) {
            CanbusMessage message = port.readMessage();
            if (message != null) {
                messages.add(message);
            }
        }
        port.stopPolling();
        assertEquals(20000, messages.size());
        for (int id = 0; id < 20000; id++) {
            assertEquals(id & 0x7FF, messages.get(id).getId());
        }
    }

    /**
     * Read messages from the port until count have come, or 5 seconds have passed.
     */
    static List<CanbusMessage> readMessages(CandapterPort port, int count) throws InterruptedException {
        List<CanbusMessage> messages = new ArrayList<CanbusMessage>();
        // Each empty read sleeps 20 ms, so 250 rounds give about 5 s of waiting; reads that return
        // a message also use a round.
        for (int i = 0; i < 250 && messages.size() < count; i++) {
            CanbusMessage message = port.readMessage();
            if (message == null) {
                Thread.sleep(20);
            } else {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Every field is compared, including a timestamp of -1 for a frame that carried none.
     */
    static void assertMessage(CanbusMessage message, int id, byte[] data, int timestamp, boolean extended) {
        assertEquals(id, message.getId());
        assertEquals(data.length, message.getLength());
        assertArrayEquals(data, message.getData());
        assertEquals(timestamp, message.getTimestamp());
        assertEquals(extended, message.isExtended());
    }
}
