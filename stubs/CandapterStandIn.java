/*
 * Stand-in for the CANdapter device, a serial USB-to-CAN adapter. It is not the device and
 * drives no CAN bus: it lets DTC's CandapterPort run where no CANdapter is plugged in.
 *
 * Run with: java stubs/CandapterStandIn.java PORT [FRAMES]
 *
 * socat makes a pseudo-terminal pair, the program's end linked at PORT; this program plays
 * the device on the other end. It reads the commands that end in '\r' and prints each one
 * on its standard output, one a line:
 *   V         replies V011204 (version 1.18.4)
 *   N         replies N and the serial number
 *   A1 / A0   turns timestamps on / off
 *   O / C     opens / closes the channel; the first O plays the FRAMES file onto the line
 *   t... x... a frame sent while the channel is open comes back as a received frame
 *             (a loopback bus), with a 4-hex-digit millisecond timestamp when they are on
 *   S, F, M   need no reply
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CandapterStandIn {

    private static final String SERIAL_NUMBER = "STANDIN1";

    public static void main(String[] args) throws Exception {
        Process socat = new ProcessBuilder("socat", "PTY,link=" + args[0] + ",raw,echo=0", "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        InputStream in = socat.getInputStream();
        OutputStream out = socat.getOutputStream();
        long start = System.currentTimeMillis();
        boolean timestamps = false;
        boolean open = false;
        boolean played = false;
        StringBuilder command = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\r') {
                command.append((char) c);
                continue;
            }
            String commandString = command.toString();
            command.setLength(0);
            if (commandString.isEmpty()) {
                continue;
            }
            System.out.println(commandString);
            String reply = "";
            switch (commandString.charAt(0)) {
                case 'V':
                    reply = "V011204\r";
                    break;
                case 'N':
                    reply = "N" + SERIAL_NUMBER + "\r";
                    break;
                case 'A':
                    timestamps = commandString.equals("A1");
                    break;
                case 'O':
                    open = true;
                    if (!played && args.length > 1) {
                        played = true;
                        for (String line : Files.readAllLines(Paths.get(args[1]))) {
                            reply += line.trim() + "\r";
                        }
                    }
                    break;
                case 'C':
                    open = false;
                    break;
                case 't':
                case 'x':
                    if (open) {
                        reply = commandString;
                        if (timestamps) {
                            reply += String.format("%04X", (System.currentTimeMillis() - start) & 0xFFFF);
                        }
                        reply += "\r";
                    }
                    break;
                default:
                    break;
            }
            out.write(reply.getBytes());
            out.flush();
        }
    }
}
