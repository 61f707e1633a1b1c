/*
 * Drives DTCView through its Swing controls on the event thread. It connects to DEBUG and checks
 * the five rows that replay adds. It checks that a second Connect leaves one reader thread. It
 * connects twice to the port served by CandapterPortStandInTest's device process and checks that
 * send rejects an empty id.
 */
package DTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import canbus.CandapterPortStandInTest;

public class DTCViewTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        CandapterPortStandInTest.startStandIn();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        CandapterPortStandInTest.stopStandIn();
    }

    @Test
    public void debugConnectListsSampleDataAndSendChecksItsFields() throws Exception {
        // launch returns before the window exists, and the empty invokeAndWait waits until the
        // event queue has run the startup queued before it, so getMainView returns the view.
        DTCApp.launch(DTCApp.class, new String[0]);
        SwingUtilities.invokeAndWait(() -> { });
        DTCView view = (DTCView) DTCApp.getApplication().getMainView();

        SwingUtilities.invokeAndWait(() -> {
            view.portComboBox.setSelectedItem("DEBUG");
            view.connectButton.doClick();
        });
        // Waits up to 100 × 50 ms = 5 s for five rows; the size check below then catches both too
        // few and too many.
        for (int i = 0; i < 100 && view.messageTableModel.getRowCount() < 5; i++) {
            Thread.sleep(50);
        }
        // Lengths and timestamps are Integers as the table holds them, and an empty string marks a
        // row whose timestamp was -1.
        Object[][] expected = {
            {"123", 2, "11 22", 1000},
            {"7DF", 8, "02 01 0D 00 00 00 00 00", ""},
            {"3E8", 4, "DE AD BE EF", 1010},
            {"18FEF100", 8, "11 22 33 44 55 66 77 88", 1100},
            {"CF00400", 8, "FF 7D 7D 00 0F 00 F0 FF", ""}};
        assertEquals(expected.length, view.messageTableModel.getRowCount());
        for (int row = 0; row < expected.length; row++) {
            for (int column = 0; column < 4; column++) {
                assertEquals(expected[row][column], view.messageTableModel.getValueAt(row, column));
            }
        }

        // a second Connect stops the replay that it replaces
        SwingUtilities.invokeAndWait(() -> view.connectButton.doClick());
        // Half a second lets the replaced port's reader end; only the new port's reader may then
        // show CandapterPort$CanbusReader on its stack.
        Thread.sleep(500);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(element -> element.getClassName().equals("canbus.CandapterPort$CanbusReader"))).count());

        // Connect again on the open CANdapter's port closes and reopens it
        SwingUtilities.invokeAndWait(() -> {
            view.portComboBox.setSelectedItem(CandapterPortStandInTest.PORT);
            view.connectButton.doClick();
            // Both clicks run within one event-thread task, so both connects finish before the
            // check.
            view.connectButton.doClick();
        });
        assertTrue(view.statusMessageLabel.getText().startsWith("CANdapter version"));

        SwingUtilities.invokeAndWait(() -> {
            view.idTextField.setText("");
            view.dataTextField.setText("11 22");
            view.sendButton.doClick();
            view.disconnectButton.doClick();
        });
        // The empty id fails its pattern before the port is checked, so the format message appears
        // while connected, and Disconnect leaves the label alone.
        assertTrue(view.statusMessageLabel.getText().startsWith("The id needs hex digits"));
    }
}
