/*
 * Tests CandapterPort against a device process started from stubs/CandapterStandIn.java on the
 * first port named by gnu.io.rxtx.SerialPorts, plus a second socat pseudo-terminal that nothing
 * answers on. A thread copies each command the device prints into a queue. assertReached consumes
 * that queue in order, so each test checks what reached the device. The processes and queue are
 * static, started once per class, and DTCViewTest uses them too.
 */
package canbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CandapterPort against the CANdapter stand-in (stubs/CandapterStandIn.java),
 * on the ports that the gnu.io.rxtx.SerialPorts property of the test run names.
 */
public class CandapterPortStandInTest {

    /**
     * The property must name at least two paths, split by the platform path separator: the device
     * port, then the idle one.
     */
    private static final String[] PORTS = System.getProperty("gnu.io.rxtx.SerialPorts").split(File.pathSeparator);
    public static final String PORT = PORTS[0];
    private static Process standIn;
    private static Process idle;
    /**
     * Shared by all tests: commands a test does not consume stay queued until a later
     * assertReached skips past them.
     */
    private static BlockingQueue<String> commands;

    @BeforeClass
    public static void startStandIn() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the stub in single-file source mode with this runtime's java binary.
        standIn = new ProcessBuilder(java, "stubs/CandapterStandIn.java", PORT).start();
        // a second pseudo-terminal, with nothing answering on its other end
        idle = new ProcessBuilder("socat", "PTY,link=" + PORTS[1] + ",raw,echo=0", "PTY,raw,echo=0").start();
        // each stand-in's commands go to a queue of their own
        BlockingQueue<String> received = commands = new LinkedBlockingQueue<String>();
        // Copies the device's standard output line by line until it closes.
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    received.add(line);
                }
            } catch (Exception e) {
            }
        }).start();
        // Waits up to 300 × 50 ms = 15 s for both links to appear, because socat creates them
        // while this method goes on.
        for (int i = 0; i < 300 && !(new File(PORT).exists() && new File(PORTS[1]).exists()); i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.destroy();
        idle.destroy();
        // Waiting for both exits lets the next class start them again on the same paths.
        standIn.waitFor();
        idle.waitFor();
    }

    /**
     * Wait for the stand-in to get these commands, in this order.
     */
    private static void assertReached(String... expected) throws Exception {
        // Each expected command waits up to 5 s per line and drops lines that differ, so other
        // commands may come in between, but the expected ones must arrive in this order.
        for (String command : expected) {
            String line;
            do {
                line = commands.poll(5, TimeUnit.SECONDS);
                assertNotNull("the device did not get " + command, line);
            } while (!line.equals(command));
        }
    }

    @Test
    public void findsAndOpensOnlyTheCandapterPort() throws Exception {
        // The idle pseudo-terminal, whose other end never answers, must not be listed.
        assertEquals(Arrays.asList(PORT), CandapterPort.getPorts());
        assertFalse(new CandapterPort().openCanbus(PORT + ".missing"));
        // closed without polling, the port is told to close and is free to open again
        CandapterPort unpolled = new CandapterPort();
        assertTrue(unpolled.openCanbus(PORT));
        unpolled.closeCanbus();
        assertReached("C");
        CandapterPort port = new CandapterPort();
        // An empty name still opens a CANdapter here, and the O and C that follow reach this
        // device.
        assertTrue(port.openCanbus(""));
        assertFalse(port.isDebugging());
        port.startPolling();
        port.closeCanbus();
        // The unpolled port sent only C, so this O comes from startPolling.
        assertReached("O", "C");
    }

    @Test
    public void readsVersionAndSerialNumber() throws Exception {
        CandapterPort port = new CandapterPort();
        assertTrue(port.openCanbus(PORT));
        // The device replies V011204, reported as 1.18.4.
        assertEquals("1.18.4", port.getVersionNumber());
        assertEquals("STANDIN1", port.getSerialNumber());
        port.startPolling();
        port.closeCanbus();
    }

    @Test
    public void configurationReachesTheDevice() throws Exception {
        CandapterPort port = new CandapterPort();
        assertTrue(port.openCanbus(PORT));
        // 12 goes out as S8 and -1 as S0, so codes outside 0 to 8 are held to that range.
        port.setBaudrate(12);
        port.setBaudrate(-1);
        port.setTimestamp(true);
        // Each goes out as its number, a 0 or 1 extended flag, for filters the mask number, then
        // the value in lower-case hex, 3 digits standard or 8 extended: filter 1, mask 0,
        // 0x18FEF100, extended gives F11018fef100.
        port.setFilter(0, 1, 0x123, false);
        port.setFilter(1, 0, 0x18FEF100, true);
        port.setMask(0, 0x7FF, false);
        port.setMask(1, 0x1FFFFFFF, true);
        assertReached("S8", "S0", "A1", "F001123", "F11018fef100", "M007ff", "M111fffffff");
        port.startPolling();
        port.closeCanbus();
    }

    @Test
    public void sentMessagesReachTheBusAndComeBack() throws Exception {
        CandapterPort port = new CandapterPort();
        assertTrue(port.openCanbus(PORT));
        port.setTimestamp(true);
        port.startPolling();
        // Frames go out as t or x plus CanbusMessage.toString, so 0x123 with 11 22 gives
        // t12321122.
        assertTrue(port.transmitMessage(new CanbusMessage(0x123, 2, ByteBuffer.wrap(new byte[] {0x11, 0x22}), false)));
        assertTrue(port.transmitMessage(new CanbusMessage(0x18FEF100, 1, ByteBuffer.wrap(new byte[] {(byte) 0xAB}), true)));
        assertReached("t12321122", "x18FEF1001AB");

        // The device sends frames back while the channel is open, timestamped because timestamps
        // were turned on.
        List<CanbusMessage> received = CandapterPortFileTest.readMessages(port, 2);
        port.closeCanbus();
        assertReached("C");
        assertEquals(2, received.size());
        assertMessage(received.get(0), 0x123, new byte[] {0x11, 0x22}, false);
        assertMessage(received.get(1), 0x18FEF100, new byte[] {(byte) 0xAB}, true);
    }

    @Test
    public void messagesQueuedWhileTheWriterSendsAllReachTheDeviceInOrder() throws Exception {
        CandapterPort port = new CandapterPort();
        assertTrue(port.openCanbus(PORT));
        port.startPolling();
        // Spins until transmitMessage finds room, so messages are queued while the writer drains
        // the queue; each must reach the device in order, id 10 as x0000000A0.
        for (int id = 0; id < 10000; id++) {
            CanbusMessage message = new CanbusMessage(id, 0, ByteBuffer.allocate(0), true);
            while (!port.transmitMessage(message)) {
            }
        }
        for (int id = 0; id < 10000; id++) {
            assertReached(String.format("x%08X0", id));
        }
        port.closeCanbus();
    }

    private static void assertMessage(CanbusMessage message, int id, byte[] data, boolean extended) {
        // The received timestamp is taken as expected because it depends on timing; only its being
        // 0 or more is checked.
        CandapterPortFileTest.assertMessage(message, id, data, message.getTimestamp(), extended);
        assertTrue(message.getTimestamp() >= 0);
    }
}
