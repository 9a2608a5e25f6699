/*
 * Each call to search starts a thread that multicasts one SSDP M-SEARCH for the ScalarWebAPI
 * service and collects replies until the socket stays silent for TIMEOUT. For each new LOCATION it
 * fetches the device description and parses it into a TargetDevice. Found devices are posted to
 * the listener on the main looper as they come, followed by one final callback: onSearchFinished
 * if any device was parsed, otherwise onSearchFailed. Searches share no mutable state, so
 * overlapping calls run independently.
 */
package com.lanrivel.gimbal.sonycamera;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds remote-control cameras by SSDP and reports each one on the main thread.
 */
public class DeviceSearcher {

    private static final String SEARCH_TARGET = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    private static final int TIMEOUT = 3000;
    /**
     * Case-insensitive and multiline, so it matches the header at the start of any line of a
     * reply; group 1 is the URL up to the first whitespace.
     */
    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");

    /**
     * System properties can override the multicast address and port; the defaults are the standard
     * SSDP group and port.
     */
    private final String mHost = System.getProperty("gimbal.ssdp.host", "239.255.255.250");
    private final int mPort = Integer.getInteger("gimbal.ssdp.port", 1900);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface SearchListener {
        void onDeviceFound(TargetDevice device);

        void onSearchFinished();

        void onSearchFailed();
    }

    public void search(final SearchListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                try (DatagramSocket socket = new DatagramSocket()) {
                    // MX 1 asks devices to reply within one second, well inside the 3 s receive
                    // timeout.
                    String request = "M-SEARCH * HTTP/1.1\r\n"
                            + "HOST: " + mHost + ":" + mPort + "\r\n"
                            + "MAN: \"ssdp:discover\"\r\n"
                            + "MX: 1\r\n"
                            + "ST: " + SEARCH_TARGET + "\r\n\r\n";
                    byte[] data = request.getBytes("UTF-8");
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(mHost), mPort));
                    // The timeout applies to each receive, so collection ends 3 s after the last
                    // reply, not 3 s after sending.
                    socket.setSoTimeout(TIMEOUT);
                    Set<String> locations = new HashSet<>();
                    // One buffer is reused for every reply; a reply longer than 1024 bytes is
                    // truncated, and each reply is decoded before the next receive overwrites the
                    // buffer.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                        Matcher m = LOCATION.matcher(new String(buffer, 0, packet.getLength(), "UTF-8"));
                        // A reply with no LOCATION header is skipped, as is a repeated reply from
                        // the same location, for which Set.add returns false.
                        if (!m.find() || !locations.add(m.group(1))) {
                            continue;
                        }
                        try {
                            // If the description cannot be fetched, that reply is ignored and the
                            // search goes on with the next one.
                            final TargetDevice device = TargetDevice.parse(fetch(m.group(1)));
                            found = true;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDeviceFound(device);
                                }
                            });
                        } catch (IOException ignored) {
                        }
                    }
                } catch (IOException e) {
                    // Any socket error ends with onSearchFailed, even after devices were reported;
                    // for example, two onDeviceFound posts followed by a failed receive end with a
                    // failure callback.
                    found = false;
                }
                // Copied into a final local so that the anonymous runnable can capture it.
                final boolean finished = found;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finished) {
                            listener.onSearchFinished();
                        } else {
                            listener.onSearchFailed();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the whole body at the location URL as UTF-8 text, with TIMEOUT for both connecting and
     * reading; the connection is closed even when reading throws.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            return RemoteApi.read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
