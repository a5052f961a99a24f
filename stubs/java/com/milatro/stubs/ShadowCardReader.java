package com.milatro.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the CVR-100B ID-card reader with its fingerprint module, a Bluetooth device
 * that isn't here: a Robolectric shadow of BluetoothDevice (named in robolectric.properties)
 * whose RFCOMM sockets are answered by a reader thread. The caller puts a card on it (or
 * none) and sets its SAM number and the finger on the module; each reply is built from the
 * frame received and that state.
 */
@Implements(BluetoothDevice.class)
public class ShadowCardReader extends ShadowBluetoothDevice {
    /** Byte widths of the card's text fields, in the order of {@link #cardText}. */
    private static final int[] WIDTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};

    /** The card on the reader, as it holds its text: name, sex code, nation code, birth,
     *  address, ID number, issuer, valid from, valid to, newest address; null for no card. */
    public static volatile String[] cardText;
    public static volatile byte[] cardPhoto = new byte[1024];
    public static volatile byte[] cardFingerprints = new byte[1024];
    /** As "05.01-20101208-0012345678-1234567890". */
    public static volatile String sam;
    /** Feature bytes of the finger on the module (at most 255), null for no finger. */
    public static volatile byte[] finger;
    /** The last bytes received that are no frame the reader knows. */
    public static volatile byte[] lastUnknown;
    /** True while the reader is switched off: no socket can be made to it. */
    public static volatile boolean off;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return open();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return open();
    }

    private static BluetoothSocket open() throws IOException {
        if (off) {
            throw new IOException("the reader is off");
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
        InputStream in = shadow.getOutputStreamSink();
        OutputStream out = shadow.getInputStreamFeeder();
        Thread reader = new Thread(() -> serve(socket, in, out), "CVR-100B");
        reader.setDaemon(true);
        reader.start();
        return socket;
    }

    private static void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
        boolean asleep = false;
        boolean connected = false;
        byte[] buf = new byte[4096];
        try {
            while (!connected || socket.isConnected()) {
                // polled: the app's writes don't wake a blocked read of the pipe
                if (in.available() == 0) {
                    connected |= socket.isConnected();
                    Thread.sleep(5);
                    continue;
                }
                int n = in.read(buf);
                for (int at = 0; at < n; ) {
                    int len = n - at;
                    int type = 0;
                    if (len > 7 && buf[at] == (byte) 0xaa && buf[at + 3] == (byte) 0x96 && buf[at + 4] == 0x69) {
                        type = 1;
                        len = Math.min(len, 7 + ((buf[at + 5] & 0xff) << 8 | buf[at + 6] & 0xff));
                    } else if (len >= 18 && buf[at] == 0x55 && buf[at + 1] == (byte) 0xaa) {
                        type = 2;
                        len = 18;
                    }
                    byte[] frame = Arrays.copyOfRange(buf, at, at + len);
                    at += len;
                    if (type == 2 && sum(frame, 16) == ((frame[16] & 0xff) | (frame[17] & 0xff) << 8)) {
                        if (!asleep) {
                            out.write(fingerReply(frame[2]));
                        }
                    } else if (type == 1 && frame.length > 9 && xor(frame) == 0) {
                        int cmd = (frame[7] & 0xff) << 8 | frame[8] & 0xff;
                        if (cmd == 0xa001 || cmd == 0xa002) {
                            asleep = cmd == 0xa001;
                        } else if (!asleep) {
                            out.write(reply(cmd));
                        }
                    } else {
                        lastUnknown = frame;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the socket was closed
        }
    }

    private static byte[] reply(int cmd) {
        String[] card = cardText;
        switch (cmd) {
            case 0x12ff:
                String[] parts = sam.split("[.-]");
                byte[] data = new byte[16];
                for (int i = 0; i < 5; i++) {
                    long v = Long.parseLong(parts[i]);
                    for (int b = 0; b < (i < 2 ? 2 : 4); b++) {
                        data[(i < 2 ? 2 * i : 4 * i - 4) + b] = (byte) (v >> (8 * b));
                    }
                }
                return frame(0x90, data);
            case 0x2001:
                return frame(card != null ? 0x9f : 0x80, new byte[4]);
            case 0x2002:
                return frame(card != null ? 0x90 : 0x81, new byte[8]);
            case 0x3010:
                if (card == null) {
                    return frame(0x41, new byte[0]);
                }
                byte[] read = new byte[6 + 256 + 1024 + 1024];
                read[0] = 1;
                read[3] = 4;
                read[5] = 4;
                for (int i = 0, at = 6; i < WIDTHS.length; at += WIDTHS[i++]) {
                    byte[] text = String.format("%-" + WIDTHS[i] / 2 + "s", card[i]).getBytes(StandardCharsets.UTF_16LE);
                    System.arraycopy(text, 0, read, at, WIDTHS[i]);
                }
                System.arraycopy(cardPhoto, 0, read, 262, 1024);
                System.arraycopy(cardFingerprints, 0, read, 1286, 1024);
                return frame(0x90, read);
            default:
                return frame(0x21, new byte[0]);
        }
    }

    /** AA AA AA 96 69, length, SW1 SW2 SW3, data, XOR of length and body. */
    private static byte[] frame(int sw3, byte[] data) {
        byte[] f = new byte[11 + data.length];
        f[0] = f[1] = f[2] = (byte) 0xaa;
        f[3] = (byte) 0x96;
        f[4] = 0x69;
        f[5] = (byte) ((f.length - 7) >> 8);
        f[6] = (byte) (f.length - 7);
        f[9] = (byte) sw3;
        System.arraycopy(data, 0, f, 10, data.length);
        f[f.length - 1] = xor(f);
        return f;
    }

    private static byte xor(byte[] f) {
        byte x = 0;
        for (int i = 5; i < f.length - 1; i++) {
            x ^= f[i];
        }
        return (byte) (x ^ f[f.length - 1]);
    }

    /** 55 AA, command, status at 8, data length at 15, data from 16, two bytes of sum. */
    private static byte[] fingerReply(byte cmd) {
        byte[] feature = finger;
        boolean ok = cmd == 1 || feature != null;
        byte[] data = cmd == 3 && ok ? feature : new byte[0];
        byte[] f = new byte[18 + data.length];
        f[0] = 0x55;
        f[1] = (byte) 0xaa;
        f[2] = cmd;
        f[8] = (byte) (ok ? 0 : 1);
        f[15] = (byte) data.length;
        System.arraycopy(data, 0, f, 16, data.length);
        int sum = sum(f, 16 + data.length);
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = (byte) (sum >> 8);
        return f;
    }

    private static int sum(byte[] f, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += f[i] & 0xff;
        }
        return sum & 0xffff;
    }
}
