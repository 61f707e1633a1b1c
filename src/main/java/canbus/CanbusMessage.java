package canbus;

import java.nio.ByteBuffer;

/**
 * A CAN message: its id, its data bytes and, when received, its timestamp.
 */
public class CanbusMessage {

    private int id;
    private byte[] data;
    private boolean extended;
    /**
     * -1 means that no timestamp was given; only setTimestamp changes it.
     */
    private int timestamp = -1;

    /**
     * @param id the message id (11 bits, or 29 bits when extended)
     * @param length the number of data bytes; the data are the first length bytes of data
     * @param data the data bytes
     * @param extended true for an extended (29-bit) id
     */
    public CanbusMessage(int id, int length, ByteBuffer data, boolean extended) {
        this.id = id;
        this.data = new byte[length];
        // This absolute get reads from index 0 whatever the buffer's position is, so a buffer just
        // filled by put works. A length past the buffer's limit throws IndexOutOfBoundsException.
        data.get(0, this.data);
        this.extended = extended;
    }

    public int getId() {
        return this.id;
    }

    public int getLength() {
        return this.data.length;
    }

    public byte[] getData() {
        // This is the message's own array, not a copy.
        return this.data;
    }

    public boolean isExtended() {
        return this.extended;
    }

    /**
     * @return the timestamp the adapter gave, or -1 when it gave none
     */
    public int getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The message in the CANdapter's frame text, without its 't' or 'x' prefix:
     * the id in 3 hex digits (8 when extended), the length in one, then the data bytes.
     */
    @Override
    public String toString() {
        // For example, id 0x123 with data 11 22 gives "12321122". A length above 15 would take two
        // digits.
        String messageString = String.format((this.extended) ? "%08X" : "%03X", this.id);
        messageString += String.format("%X", this.data.length);
        for (byte b : this.data) {
            messageString += String.format("%02X", b);
        }
        return messageString;
    }
}
