/*
 * Builds the main window: a row to choose a port and bit rate and to connect, disconnect or open a
 * log, a table of received messages, and a row to send one. Connect and Open log each build a new
 * CandapterPort. Only once that port has opened does startPolling make it the current port and
 * start a 100 ms Swing timer. Disconnect stops the timer, closes the port and clears it. Each
 * timer tick drains the port into the table, and send checks the hex fields before handing a
 * CanbusMessage to the current port.
 */
package DTC;

import canbus.CanbusMessage;
import canbus.CandapterPort;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame: opens a CANdapter, the DEBUG replay or a log,
 * lists the messages received and sends messages.
 */
public class DTCView extends FrameView {

    /**
     * The port being polled, or null when none is open; send and disconnect check it for null, and
     * readMessages runs only from the timer, which runs only while this is set.
     */
    private CandapterPort candapterPort;
    /**
     * Swing timers fire on the event thread, so readMessages touches the table and the port on the
     * same thread as the button handlers.
     */
    private Timer readTimer = new Timer(100, e -> readMessages());

    JComboBox<String> portComboBox;
    /**
     * Bit rate codes 0 to 8, handed to setBaudrate as they stand.
     */
    JComboBox<Integer> baudrateComboBox = new JComboBox<Integer>(new Integer[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
    JButton connectButton = new JButton("Connect");
    JButton disconnectButton = new JButton("Disconnect");
    JButton openLogButton = new JButton("Open log");
    JTextField idTextField = new JTextField(8);
    JTextField dataTextField = new JTextField(24);
    JButton sendButton = new JButton("Send");
    DefaultTableModel messageTableModel = new DefaultTableModel(new Object[] {"Id", "Length", "Data", "Timestamp"}, 0);
    JLabel statusMessageLabel = new JLabel(" ");

    public DTCView(SingleFrameApplication app) {
        super(app);
        getFrame().setTitle("DTC");

        // DEBUG follows the serial ports found, and connect passes it to openCanbus like any other
        // name.
        Vector<String> ports = CandapterPort.getPorts();
        ports.add("DEBUG");
        portComboBox = new JComboBox<String>(ports);

        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        portPanel.add(new JLabel("Port"));
        portPanel.add(portComboBox);
        portPanel.add(new JLabel("Bit rate"));
        portPanel.add(baudrateComboBox);
        portPanel.add(connectButton);
        portPanel.add(disconnectButton);
        portPanel.add(openLogButton);

        JPanel sendPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sendPanel.add(new JLabel("Id"));
        sendPanel.add(idTextField);
        sendPanel.add(new JLabel("Data"));
        sendPanel.add(dataTextField);
        sendPanel.add(sendButton);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(portPanel, BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(new JTable(messageTableModel)), BorderLayout.CENTER);
        mainPanel.add(sendPanel, BorderLayout.SOUTH);
        setComponent(mainPanel);
        setStatusBar(statusMessageLabel);

        connectButton.addActionListener(e -> connect());
        disconnectButton.addActionListener(e -> disconnect());
        openLogButton.addActionListener(e -> openLog());
        sendButton.addActionListener(e -> send());
    }

    /**
     * Open the chosen port and, on a CANdapter, show its version and serial
     * number and set its bit rate and timestamps; then start polling.
     */
    private void connect() {
        // The choice is read before disconnect closes the current port, so connecting again to the
        // same serial port finds it free.
        String port = (String) portComboBox.getSelectedItem();
        disconnect();
        CandapterPort newPort = new CandapterPort();
        // On failure the old port is already closed and candapterPort stays null, so a later send
        // reports Connect first.
        if (!newPort.openCanbus(port)) {
            statusMessageLabel.setText("No CANdapter was opened on " + port);
            return;
        }
        // A debugging port skips the version, serial number, bit rate and timestamp setup, and the
        // label keeps its previous text.
        if (!newPort.isDebugging()) {
            statusMessageLabel.setText("CANdapter version " + newPort.getVersionNumber()
                    + ", serial number " + newPort.getSerialNumber());
            newPort.setBaudrate((Integer) baudrateComboBox.getSelectedItem());
            // With timestamps on, received rows get a Timestamp cell.
            newPort.setTimestamp(true);
        }
        startPolling(newPort);
    }

    /**
     * Replay the messages of a chosen log file.
     */
    private void openLog() {
        JFileChooser fileChooser = new JFileChooser(".");
        if (fileChooser.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String path = fileChooser.getSelectedFile().getPath();
        CandapterPort newPort = new CandapterPort();
        // Unlike connect, the current port is closed only after the log opens, so a log that fails
        // to open leaves the running connection polling.
        if (newPort.openFile(path)) {
            disconnect();
            startPolling(newPort);
        } else {
            statusMessageLabel.setText("Could not open " + path);
        }
    }

    /**
     * The field is set before the timer starts, so the first tick finds the port.
     */
    private void startPolling(CandapterPort newPort) {
        candapterPort = newPort;
        candapterPort.startPolling();
        readTimer.start();
    }

    /**
     * Does nothing when no port is open. Otherwise the timer stops before the port is closed and
     * cleared, so no tick reads a closed or null port.
     */
    private void disconnect() {
        if (candapterPort != null) {
            readTimer.stop();
            candapterPort.closeCanbus();
            candapterPort = null;
        }
    }

    /**
     * Move the messages received into the table.
     */
    private void readMessages() {
        CanbusMessage message;
        // Reads until the port returns null, so one tick may add many rows; each byte becomes two
        // upper-case hex digits and a space, so bytes 0x11, 0x22 give "11 22" once trimmed.
        while ((message = candapterPort.readMessage()) != null) {
            String data = "";
            for (byte b : message.getData()) {
                data += String.format("%02X ", b);
            }
            // The id is unpadded upper-case hex, so 0x7DF shows as "7DF"; a timestamp of -1 means
            // none and shows as an empty cell.
            messageTableModel.addRow(new Object[] {String.format("%X", message.getId()), message.getLength(),
                    data.trim(), (message.getTimestamp() < 0) ? "" : message.getTimestamp()});
        }
    }

    /**
     * Send the message of the id and data fields, both in hex.
     */
    private void send() {
        String id = idTextField.getText().trim();
        // All whitespace is removed, so "11 22" and "1122" both give four digits.
        String data = dataTextField.getText().replaceAll("\\s", "");
        // The id needs 1 to 8 hex digits and at most 0x1FFFFFFF, the 29-bit limit, and the data an
        // even count of 2 to 16 digits. Long parses the id because eight digits such as FFFFFFFF
        // exceed int. The pattern runs first, so the parse only sees hex.
        if (!id.matches("[0-9A-Fa-f]{1,8}") || Long.parseLong(id, 16) > 0x1FFFFFFF || !data.matches("([0-9A-Fa-f]{2}){1,8}")) {
            statusMessageLabel.setText("The id needs hex digits up to 1FFFFFFF and the data 1 to 8 hex bytes");
            return;
        }
        // The fields are checked before the connection, so bad input reports its format even when
        // no port is open.
        if (candapterPort == null) {
            statusMessageLabel.setText("Connect first");
            return;
        }
        // One byte per two digits: "1122" gives a 2-byte buffer holding 0x11 and 0x22, and the
        // cast keeps values above 0x7F, so "DE" (222) becomes byte -34.
        ByteBuffer buffer = ByteBuffer.allocate(data.length() / 2);
        for (int i = 0; i < data.length(); i += 2) {
            buffer.put((byte) Integer.parseInt(data.substring(i, i + 2), 16));
        }
        // Ids above 0x7FF, the 11-bit limit, go as extended, so 7DF is standard and 800 is
        // extended. CanbusMessage copies from index 0, so the buffer position left by the puts
        // does not matter.
        int messageId = Integer.parseInt(id, 16);
        // A true result sets no status, so the label keeps its previous text.
        if (!candapterPort.transmitMessage(new CanbusMessage(messageId, buffer.capacity(), buffer, messageId > 0x7FF))) {
            statusMessageLabel.setText("The transmit queue is full; the message was not sent");
        }
    }
}
