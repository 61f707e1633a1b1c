/*
 * Drives a CAN adapter over a serial link (RXTX `gnu.io`) with short text commands ended by
 * carriage returns, or replays captured adapter text from a file. `openCanbus` or `openFile` sets
 * up the streams, the setter methods write configuration commands, and `startPolling` sends the
 * open command, creates fresh receive and transmit lists and starts a reader thread and a writer
 * thread. The reader parses incoming frame text into `CanbusMessage` objects on `rxBuffer`, and
 * the writer drains `txBuffer` to the port. Both threads share the `stopPolling` flag, and list
 * additions and removals lock this port object. The lists exist only after `startPolling`, so the
 * queue methods need it to run first.
 */
package canbus;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance owns at most one serial port or replay file at a time, and its inner reader and
 * writer threads work directly on its fields.
 */
public class CandapterPort implements CanbusPort {

    /**
     * After `openCanbus` returns, this holds the last identifier enumerated, because the scan
     * never breaks out early.
     */
    private CommPortIdentifier portId;
    private SerialPort serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * The reader thread appends here and `receiveMessage` removes from the front, so messages come
     * out oldest first.
     */
    private ArrayList<CanbusMessage> rxBuffer;   // store incoming CAN messages
    /**
     * `transmitMessage` caps this at 128 entries, and the writer thread removes them in FIFO
     * order.
     */
    private ArrayList<CanbusMessage> txBuffer;   // store outgoing CAN messages
    private Thread readerThread;
    private CanbusReader canbusReader;
    private Thread writerThread;
    private CanbusWriter canbusWriter;
    /**
     * Both polling loops test this. `stopPolling` and `stopReading` set it to true, and
     * `startPolling` resets it to false.
     */
    private boolean stopPolling = false;
	/**
	 * Becomes true once input comes from a file instead of the serial port; `isDebugging` reports
	 * it.
	 */
	private boolean debugging = false;

    /**
     * Takes a port name, an empty string to pick the first port that `getPorts` finds answering
     * the version query, or "DEBUG" to replay sampledata.txt from the working directory. Returns
     * whether an input source was set up. The argument must not be null, since `equals` is called
     * on it.
     */
    public boolean openCanbus(String defaultPort) throws UnsatisfiedLinkError {
        boolean portFound = false;
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		// If no default port was supplied, then check to see
		// if there are available CANdapter ports.
		if (defaultPort.equals("")) {
			// `getPorts` opens and closes every serial port while probing, so it has to finish
			// before the loop below opens the chosen one.
			Vector<String> candapterPorts = getPorts();
			if (candapterPorts.size() > 0) {
				defaultPort = candapterPorts.get(0);
			}
		}
        // Every identifier is visited. A port held by another owner, or whose streams cannot be
        // fetched, is skipped and the scan goes on.
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (defaultPort.equals(portId.getName())) {
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    try {
                        // Waits up to 50 ms for ownership. `PortInUseException` moves on to the
                        // next identifier.
                        serialPort = (SerialPort) portId.open("CANdapter API", 50);
                    } catch (PortInUseException e) {
                        continue;
                    }
					try {
						// This short timeout is raised to 100000 ms once the streams exist, and
						// the reader thread lowers it back to 100 ms when polling starts.
						serialPort.enableReceiveTimeout(100);
						serialPort.enableReceiveThreshold(0);
					} catch (UnsupportedCommOperationException e) {
						System.err.println(e);
						e.printStackTrace();
					}
                    try {
                        outputStream = serialPort.getOutputStream();
                        inputStream = serialPort.getInputStream();
						try {
							serialPort.enableReceiveTimeout(100000);
						} catch (UnsupportedCommOperationException e) {
							System.err.println(e);
							e.printStackTrace();
						}
                        // `portFound` is already true here, so a failure to set line parameters
                        // below still counts as an open port.
                        System.out.println("Found port: " + portId.getName());
                        portFound = true;
                    } catch (IOException e) {
                        System.err.println(e);
                        portFound = false;
                        if (serialPort != null) {
                            serialPort.close();
                        }
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException io) {
                        }
                        continue;
                    }
                    try {
						// Line settings are 921600 baud, 8 data bits, 1 stop bit, no parity.
						serialPort.setSerialPortParams(921600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
						serialPort.notifyOnOutputEmpty(true);
                    } catch (UnsupportedCommOperationException e) {
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                }
            }
        }

		// Only `inputStream` is assigned in this mode. Command writers test `outputStream` for
		// null and send nothing when it was never set.
		if (defaultPort.equals("DEBUG")) {
            try {
				System.out.println("DEBUGGING");
                inputStream = new FileInputStream("sampledata.txt");
				portFound = true;
				debugging = true;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
		}

        return portFound;
    }

	/**
	 * Replays adapter text from any path. Only the input stream changes, and `debugging` makes the
	 * reader throttle itself.
	 */
	public boolean openFile(String filePath) {
		boolean fileFound = false;
		    try {
				inputStream = new FileInputStream(filePath);
				fileFound = true;
				debugging = true;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
		return fileFound;
	}

    // shutdown the CAN bus
    synchronized public void closeCanbus() {
        // Sets the shared flag first so both polling loops end on their next check before the
        // streams below are closed.
        this.stopPolling();
        if (this.outputStream != null) {
            try {
                // The C command uses the same carriage-return framing as the other commands.
                String messageString = "\rC\r";
                outputStream.write(messageString.getBytes());
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
        // Closes input, output, then the port. An exception from one close skips the closes after
        // it.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (serialPort != null) {
                serialPort.close();
            }
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

	public boolean isDebugging() {
		return this.debugging;
	}

    /**
     * Sends V and reads one line, repeating until a line contains V followed by digits. The first
     * six digit characters are read as three two-character hex fields. For example, "V011002"
     * gives 1, 0x10 = 16 and 2, returning "1.16.2". Any exception, such as a null line at end of
     * stream or fewer than six digits, is printed, and the fields parsed so far are returned
     * ("0.0.0" if none).
     */
    public String getVersionNumber() {
        BufferedReader inputReader = null;
        StreamTokenizer inputTokenizer = null;
        String lineIn;
        String command;
        String versionNumber = "";
        boolean versionFound = false;
        int major = 0;
        int minor = 0;
        int patch = 0;

        try {
            inputReader = new BufferedReader(new InputStreamReader(inputStream));
            inputTokenizer = new StreamTokenizer(inputReader);
            String patternStr = "[V]([0-9]+)";
            Pattern pattern = Pattern.compile(patternStr);

            inputTokenizer.parseNumbers();
            inputTokenizer.wordChars('V', 'V');
            inputTokenizer.eolIsSignificant(false);

            // The command is re-sent on every pass, with no limit on attempts.
            do {
                command = "V\r";
                outputStream.write(command.getBytes());
                lineIn = inputReader.readLine();
                Matcher matcher = pattern.matcher(lineIn);
                System.out.println("LINE: " + lineIn);
                if (matcher.find()) {
                    // we found the match
                    versionNumber = matcher.group(1);
                    versionFound = true;
                    major = Integer.parseInt(versionNumber.substring(0, 2), 16);
                    minor = Integer.parseInt(versionNumber.substring(2, 4), 16);
                    patch = Integer.parseInt(versionNumber.substring(4, 6), 16);
                    break;
                }
            } while (!versionFound);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each field is printed in decimal even though it was parsed as hex.
        return major + "." + minor + "." + patch;
    }

    /**
     * Works like `getVersionNumber` with the N command. It returns everything after the first N on
     * the reply line, so "N12345" yields "12345". On an exception it returns an empty string.
     */
    public String getSerialNumber() {
        BufferedReader inputReader = null;
        StreamTokenizer inputTokenizer = null;
        String lineIn;
        String command;
        String serialNumber = "";
        boolean serialFound = false;

        try {
            inputReader = new BufferedReader(new InputStreamReader(inputStream));
            inputTokenizer = new StreamTokenizer(inputReader);
            String patternStr = "[N](.+)";
            Pattern pattern = Pattern.compile(patternStr);

            inputTokenizer.parseNumbers();
            inputTokenizer.wordChars('N', 'N');
            inputTokenizer.eolIsSignificant(false);

            do {
                command = "N\r";
                outputStream.write(command.getBytes());
                lineIn = inputReader.readLine();
                Matcher matcher = pattern.matcher(lineIn);
                System.out.println("LINE: " + lineIn);
                if (matcher.find()) {
                    // we found the match
                    serialNumber = matcher.group(1);
                    serialFound = true;
                    return serialNumber;
                }
            } while (!serialFound);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialNumber;
    }

	/**
	 * Probes every serial port by opening it, sending V and reading lines for a reply of V plus
	 * six digits. Matching ports are recorded by name. A port that fails to open, times out or
	 * errors is closed and left out.
	 */
	public static Vector<String> getPorts() {
		Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
		Vector<String> serialPorts = new Vector<String>();
		boolean portFound = false;
		CommPort thePort = null;

		while (thePorts.hasMoreElements()) {
			CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();

			switch (com.getPortType()) {
 				case CommPortIdentifier.PORT_SERIAL:
					BufferedReader inputReader = null;
					StreamTokenizer inputTokenizer = null;
					String lineIn;
					String command;

					try {
						thePort = com.open("CANdapter API", 50);
						command = "V\r";
						// The 100 ms timeout makes a silent port fail the probe quickly instead of
						// blocking.
						thePort.enableReceiveTimeout(100);
						thePort.enableReceiveThreshold(0);
						thePort.getOutputStream().write(command.getBytes());
						inputReader = new BufferedReader(new InputStreamReader(thePort.getInputStream()));
						inputTokenizer = new StreamTokenizer(inputReader);
						// This needs exactly six digits after V, stricter than `getVersionNumber`,
						// which accepts any run of digits. For example, "V010203" matches.
						String patternStr = "([V][0-9][0-9][0-9][0-9][0-9][0-9])";
						Pattern pattern = Pattern.compile(patternStr);

						inputTokenizer.parseNumbers();
						inputTokenizer.wordChars('V', 'V');
						inputTokenizer.eolIsSignificant(false);

						do {
							lineIn = inputReader.readLine();
							Matcher matcher = pattern.matcher(lineIn);
							if (matcher.find()) {
								// we found the match
								serialPorts.add(com.getName());
								portFound = true;
								System.out.println("COMM PORT FOUND: " + com.getName());
								break;
							}
						} while (!portFound);
						// The probe releases the port so `openCanbus` can reopen it afterwards.
						thePort.close();
					} catch (Exception e) {
						if (thePort != null) {
							thePort.close();
						}
					}
					break;
				default:
					break;
			}
		}
		return serialPorts;    
	}

 	/**
 	 * Set automatic timestamp for received CAN packets.
 	 * @param timestamp true turns on timestamp or false turns it off
 	 */
 	@Override
 	public void setTimestamp(boolean timestamp) {
		// Sends A1 or A0. Nothing is sent before a port is open, and write errors are only
		// printed.
		if (this.outputStream != null) {
			try {
				String messageString = "\rA" + ((timestamp) ? 1 : 0 ) + "\r";
				outputStream.write(messageString.getBytes());
			} catch (Exception e) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
  	}

 	/**
 	 * Set CAN filters.
 	 */
 	@Override
 	public void setFilter(int filterNum, int maskNum, int filterValue, boolean extended) {
		if (this.outputStream != null) {
			try {
				// Builds F, the extended flag, filter and mask numbers, then the value in
				// lowercase hex. For example, filter 0, mask 1 and value 0x7E8, standard, give
				// "\rF0017e8\r". The widths are minimums, so a standard value above 0xFFF yields
				// more than three digits, and a negative value prints as two's complement.
				String messageString = "\rF" + ((extended) ? "1" : "0");
				messageString += Integer.toString(filterNum);
				messageString += Integer.toString(maskNum);
				if (extended) {
					messageString += String.format("%08x",filterValue);
				} else {
					messageString += String.format("%03x",filterValue);
				}
				messageString += "\r";
				outputStream.write(messageString.getBytes());
			} catch (Exception e) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
 	}

 	/**
 	 * Set CAN filter mask.
 	 */
 	@Override
 	public void setMask(int maskNum, int maskValue, boolean extended) {
		if (this.outputStream != null) {
			try {
				// For example, mask 0 with value 0x1FFFFFFF, extended, gives "\rM101fffffff\r".
				String messageString = "\rM" + ((extended) ? "1" : "0");
				messageString += Integer.toString(maskNum);
				if (extended) {
					messageString += String.format("%08x",maskValue);
				} else {
					messageString += String.format("%03x",maskValue);
				}
				messageString += "\r";
				outputStream.write(messageString.getBytes());
			} catch (Exception e) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
 	}

 	/**
 	 * Set CAN bus baudrate.
 	 * @param baudrate baudrate code, clamped to the range 0 to 8
 	 */
 	public void setBaudrate(int baudrate) {
		// The code is clamped before sending, so 12 becomes 8 and -3 becomes 0.
		if (baudrate < 0) {
			baudrate = 0;
		}
		if (baudrate > 8) {
			baudrate = 8;
		}
		if (this.outputStream != null) {
			try {
				String messageString = "\rS" + baudrate + "\r";
				outputStream.write(messageString.getBytes());
			} catch (Exception e) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
	}

 	/**
 	 * @param canbusMessage
 	 */
 	@Override
 	public void writeMessage(CanbusMessage canbusMessage) {
		// Whether the message was queued is not passed back, so a full queue goes unnoticed here.
		this.transmitMessage(canbusMessage);
	}

 	/**
 	 * @return CanbusMessage
 	 */
 	@Override
 	public CanbusMessage readMessage() {
		// Returns null when nothing has been received, so callers poll.
		return this.receiveMessage();
	}

 	/**
 	 * The three queue queries below are unsynchronized and throw before `startPolling` creates the
 	 * lists.
 	 */
 	public boolean isTxEmpty() {
 		return this.txBuffer.isEmpty();
	}

 	public int getRxSize() {
 		return this.rxBuffer.size();
	}

 	public boolean isRxEmpty() {
 		return this.rxBuffer.isEmpty();
	}

	/**
 	 * transmit a CAN message to the CANdapter (which will re-broadcast the
 	 * message on the bus
 	 * @param message
 	 * @return true if the message was queued, false if the buffer is full
 	 */
 	@Override
 	public synchronized boolean transmitMessage(CanbusMessage message) {
		// For example, with 128 messages waiting, the next one is refused until the writer removes
		// one.
		if (this.txBuffer.size() < 128) {
			this.txBuffer.add(message);
			return true;
		} else {
			return false;
		}
 	}

 	/**
 	 * receive a CAN message from the CANadapter
 	 * @return CanbusMessage
 	 */
 	@Override
 	public synchronized CanbusMessage receiveMessage() {
		if (this.rxBuffer.size() > 0) {
			return this.rxBuffer.remove(0);
		} else {
			return null;
		}
 	}

 	/**
 	 * start actively polling the Candapter for incoming / outgoing data
 	 */
 	@Override
 	public void startPolling() {
		// Flush the CANdapter's command input with carriage returns,
		// then send the 'O' command.
		if (this.outputStream != null) {
			try {
				// The commands are written before either thread starts, so they reach the adapter
				// ahead of any queued frame.
				String messageString = "\r\r\r";
				outputStream.write(messageString.getBytes());
				messageString = "O\r";
				outputStream.write(messageString.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// New lists on every start, so anything left from an earlier session is dropped.
		this.rxBuffer = new ArrayList<CanbusMessage>();
		this.txBuffer = new ArrayList<CanbusMessage>();
		// This is reset before the threads start; otherwise the new loops would exit at once.
		this.stopPolling = false;

		// A thread is created only for a stream that exists, so a file replay normally gets a
		// reader only.
		if (this.inputStream != null) {
			canbusReader = new CanbusReader(inputStream);
			readerThread = new Thread(canbusReader);
		}

		if (this.outputStream != null) {
			canbusWriter = new CanbusWriter(outputStream);
			writerThread = new Thread(canbusWriter);
		}

		if (this.inputStream != null) {
			this.readerThread.start();
		}

		if (this.outputStream != null) {
			this.writerThread.start();
		}

 	}

 	/**
 	 * stop actively polling the Candapter for incoming / outgoing data
 	 */
 	@Override
 	public void stopPolling() {
		// The writer is not interrupted; it sees the flag on its next pass, within about 5 ms when
		// idle.
		stopPolling = true;
		if (readerThread != null) {
			readerThread.interrupt();
			canbusReader.stopReading();
		}
    }

    /**
     * Reads whitespace-separated words, each one frame: a prefix letter, hex ID digits, one hex
     * length digit, data as hex pairs, then optional extra hex digits holding a timestamp.
     */
    private class CanbusReader implements Runnable {

        private InputStream in;
        private StreamTokenizer inputTokenizer;
        private BufferedReader inputReader;
        private final String validHexChars = "0123456789ABCDEFabcdef";
        private boolean isNumber = false;
		private boolean debugging = false;
        private int offset = 0;
        private int timestamp = -1;
        private int prevTimestamp = -1;
        private int diffTimestamp = 0;
        private String sid = "";
        private String mesg = "";
        private String length = "";
        private String chunk = "";

        public CanbusReader(InputStream in) {
            this.in = in;
			// A file source turns on the throttling in `run` so a replay does not flood
			// `rxBuffer`.
			if (in instanceof FileInputStream) {
				this.debugging = true;
			} else {
				this.debugging = false;
			}
            this.inputReader = new BufferedReader(new InputStreamReader(inputStream));
            this.inputTokenizer = new StreamTokenizer(inputReader);
            // Words run on through letters and digits, so a frame such as "t1232AABB" arrives as
            // one token. A token that starts with a digit is parsed as a number and has no word
            // text.
            this.inputTokenizer.parseNumbers();
            this.inputTokenizer.wordChars('t', 't');
            this.inputTokenizer.wordChars('x', 'x');
            this.inputTokenizer.eolIsSignificant(false);

        }

        void stopReading() {
            System.out.println("STOPPING READING....?");
            stopPolling = true;
        }

        // enqueue a message on the Receive Buffer...
        public void enqueue(CanbusMessage message) {
            // Locks the same monitor as `receiveMessage`, so adding and removing never overlap.
            synchronized (CandapterPort.this) {
                rxBuffer.add(message);
            }
        }

        @Override
        public void run() {
            CanbusMessage newMesg = null;
            ByteBuffer buffer;

            // Each call to `run` registers another hook that closes the port at JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread() {

                @Override
                public void run() {
                    System.out.println("Running READER shutdown hook.");
                    try {
                        closeCanbus();
                    } catch (Exception e) {
                        System.err.println(e);
                        e.printStackTrace();
                    }
                }
            });

            try {
                if (serialPort != null) {
                    // Lowers the long timeout left by `openCanbus` back to 100 ms for the polling
                    // loop.
                    serialPort.enableReceiveTimeout(100);
                }
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }

            while (!stopPolling) {
                try {
                    // throttle reading when replaying data from a file
                    if (this.debugging && rxBuffer.size() > 100) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    }
					// At end of stream nothing is parsed, and the loop keeps calling `nextToken`
					// until stopped.
					if (this.inputTokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                        this.isNumber = true;
                        // handle message - check to see if it's valid hex
                        if (this.inputTokenizer.sval == null) {
                            continue;
                        } else if (this.inputTokenizer.sval.length() == 0) {
                            continue;
                        } else {
                            // Starts at index 1 because index 0 is the prefix letter.
                            for (int i = 1; i < inputTokenizer.sval.length(); i++) {
                                if (this.validHexChars.indexOf(inputTokenizer.sval.charAt(i)) == -1) {
                                    this.isNumber = false;
                                    break;
                                }
                            }
                            // An x prefix means 8 ID digits (extended); any other prefix means 3.
                            int idDigits = (this.inputTokenizer.sval.charAt(0) == 'x') ? 8 : 3;
                            // The word must reach past the ID, and its length parity must match
                            // the ID width, since prefix, length digit and byte pairs add an even
                            // count. For example, "t1232AABB" has 9 characters, 9 > 4 and 9 % 2 ==
                            // 3 % 2, so the ID is "123", the length is "2" and the data is "AABB".
                            if (this.isNumber && this.inputTokenizer.sval.length() > idDigits + 1 && this.inputTokenizer.sval.length() % 2 == idDigits % 2) {
                                // handle message - translate it into a CANbus message and add
                                // to the received buffer...
                                sid = this.inputTokenizer.sval.substring(1, idDigits + 1);
                                length = this.inputTokenizer.sval.substring(idDigits + 1, idDigits + 2);
                                mesg = this.inputTokenizer.sval.substring(idDigits + 2);
                                // One byte per hex pair; "AABB" fills a two-byte buffer with 0xAA
                                // and 0xBB.
                                buffer = ByteBuffer.allocate(mesg.length() / 2);
                                chunk = "";
                                offset = 0;
                                for (int i = 0; i < mesg.length() / 2; i++) {
                                    chunk = mesg.substring(offset, offset + 2);
                                    offset += 2;
                                    buffer.put((byte) (Integer.parseInt(chunk, 16) & 0xFF));
                                }
                                buffer.rewind();
                                // A frame whose length digit exceeds the bytes present is not
                                // queued. Extra bytes stay in the buffer handed to the message.
                                if (Integer.parseInt(length, 16) <= buffer.capacity()) {
                                    newMesg = new CanbusMessage(Integer.parseInt(sid, 16),
                                            Integer.parseInt(length, 16), buffer, (this.inputTokenizer.sval.charAt(0) == 'x'));
                                    enqueue(newMesg);
                                }
                                // data beyond the payload holds the timestamp
                                if (newMesg != null && mesg.length() > (Integer.parseInt(length, 16) * 2)) {
                                    try {
                                        timestamp = Integer.parseInt(mesg.substring((Integer.parseInt(length) * 2), (Integer.parseInt(length) * 2) + 4), 16);
                                        newMesg.setTimestamp(timestamp);
                                    } catch (Exception e) {
                                        System.err.println(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                catch (IOException ex) {
                    System.out.println("IO Exception Ocurred: " + ex);
                } catch (Exception e) {
                    System.err.println(e);
                    e.printStackTrace();
                }
            } // end of polling while loop
            System.out.println("STOPPING READ!");
        }
    }

    /**
     * Turns each queued message into frame text and writes it to the port, sleeping briefly
     * whenever the queue is empty.
     */
    private class CanbusWriter implements Runnable {

        OutputStream out;

        public CanbusWriter(OutputStream out) {
            this.out = out;
        }

        /**
         * Rechecks under the port lock, so a null result just means the queue emptied in between.
         */
        public CanbusMessage dequeue() {
            synchronized (CandapterPort.this) {
                if (txBuffer.size() > 0) {
                    return txBuffer.remove(0);
                } else {
                    return null;
                }
            }
        }

        @Override
        public void run() {
            String outputMessage = "";
            CanbusMessage canbusMessage = null;
            while (!stopPolling) {
                // This unsynchronized check is only a hint; `dequeue` decides under the lock.
                if (!txBuffer.isEmpty()) {
                    // deque message off transmit queue and build the
                    // output message
                    canbusMessage = dequeue();
                    if (canbusMessage == null) {
                        continue;
                    }
                    // The frame is the prefix x or t followed by `CanbusMessage.toString`, so that
                    // method must produce the rest of the frame text the adapter expects.
                    outputMessage = canbusMessage.toString();
                    if (canbusMessage.isExtended()) {
                        outputMessage = "x" + outputMessage;
                    } else {
                        outputMessage = "t" + outputMessage;
                    }

                    try {
                        System.out.println("MESG TO BCAST: " + outputMessage + ".");
                        outputMessage += "\rO\r";
                        // instruct the CANadapter to transmit our next message
                        outputStream.write(outputMessage.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // We don't want to hog the processor for this thread -
                    try {
                        // The 5 ms pause bounds send latency without spinning the CPU.
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } // end of stopPolling loop
        }
    }
}
