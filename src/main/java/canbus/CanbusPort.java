package canbus;

/**
 * A CAN bus adapter: configures it and exchanges messages with the bus.
 */
public interface CanbusPort {

    /**
     * Set automatic timestamp for received CAN packets.
     * @param timestamp true turns on timestamp or false turns it off
     */
    public void setTimestamp(boolean timestamp);

    /**
     * Set CAN filters.
     */
    public void setFilter(int filterNum, int maskNum, int filterValue, boolean extended);

    /**
     * Set CAN filter mask.
     */
    public void setMask(int maskNum, int maskValue, boolean extended);

    /**
     * @param canbusMessage
     */
    public void writeMessage(CanbusMessage canbusMessage);

    /**
     * @return CanbusMessage
     */
    public CanbusMessage readMessage();

    /**
     * queue a CAN message for transmission on the bus
     * @param message
     * @return true if the message was queued, false if the buffer is full
     */
    public boolean transmitMessage(CanbusMessage message);

    /**
     * receive a CAN message from the bus
     * @return CanbusMessage, or null when none is waiting
     */
    public CanbusMessage receiveMessage();

    /**
     * start actively polling the adapter for incoming / outgoing data
     */
    public void startPolling();

    /**
     * stop actively polling the adapter for incoming / outgoing data
     */
    public void stopPolling();
}
