// Stand-in for the Wi-Fi remote camera: SSDP answer, device description and JSON-RPC camera service on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WifiCameraStandIn implements Closeable {

    public static final String FRIENDLY_NAME = "Test Camera";
    private static final Pattern ST = Pattern.compile("(?im)^ST:\\s*(\\S+)");
    private static final long LONG_POLL_MS = 30000;

    private final String udn = "uuid:" + UUID.randomUUID();
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final Map<String, byte[]> pictures = new HashMap<>();
    private String status = "IDLE";
    private boolean recMode;
    private boolean closed;
    private int version;
    private int seenVersion = -1;

    public WifiCameraStandIn() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(0, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/dd.xml", ex -> reply(ex, "text/xml", description().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/api/camera", this::rpc);
        http.createContext("/pictures/", ex -> {
            byte[] jpeg;
            synchronized (this) {
                jpeg = pictures.get(ex.getRequestURI().getPath());
            }
            if (jpeg == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
            } else {
                reply(ex, "image/jpeg", jpeg);
            }
        });
        http.setExecutor(pool);
        http.start();
        pool.execute(this::answerSearches);
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                Matcher st = ST.matcher(request);
                // Any ST value in a valid search gets an answer echoing it, whereas a UPnP device
                // answers only for ssdp:all, upnp:rootdevice, its own UUID or its own device and
                // service types.
                if (!request.startsWith("M-SEARCH * HTTP/1.1") || !request.contains("\"ssdp:discover\"") || !st.find()) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + base + "/dd.xml\r\n"
                        + "SERVER: StandIn/1.0 UPnP/1.0\r\n"
                        + "ST: " + st.group(1) + "\r\n"
                        + "USN: " + udn + "::" + st.group(1) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                // The answer goes out at once, while UPnP devices are told to wait a random delay
                // of up to the search's MX seconds before replying.
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "    <friendlyName>" + FRIENDLY_NAME + "</friendlyName>\n"
                + "    <modelName>StandIn-1</modelName>\n"
                + "    <UDN>" + udn + "</UDN>\n"
                + "    <av:X_ScalarWebAPI_DeviceInfo xmlns:av=\"urn:schemas-standin:av\">\n"
                + "      <av:X_ScalarWebAPI_ServiceList>\n"
                + "        <av:X_ScalarWebAPI_Service>\n"
                + "          <av:X_ScalarWebAPI_ServiceType>camera</av:X_ScalarWebAPI_ServiceType>\n"
                + "          <av:X_ScalarWebAPI_ActionList_URL>" + base + "/api</av:X_ScalarWebAPI_ActionList_URL>\n"
                + "        </av:X_ScalarWebAPI_Service>\n"
                + "      </av:X_ScalarWebAPI_ServiceList>\n"
                + "    </av:X_ScalarWebAPI_DeviceInfo>\n"
                + "  </device>\n"
                + "</root>\n";
    }

    private void rpc(HttpExchange ex) throws IOException {
        JSONObject response;
        try {
            JSONObject request = new JSONObject(read(ex.getRequestBody()));
            response = call(request.getString("method"), request.getJSONArray("params")).put("id", request.getInt("id"));
        } catch (JSONException | InterruptedException e) {
            response = error(1, String.valueOf(e));
        }
        reply(ex, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject call(String method, JSONArray params) throws JSONException, InterruptedException {
        switch (method) {
            case "getAvailableApiList":
                synchronized (this) {
                    return result(new JSONArray(apis()));
                }
            case "startRecMode":
                synchronized (this) {
                    recMode = true;
                    changed();
                }
                return result(0);
            case "getEvent":
                return new JSONObject().put("result", event(params.getBoolean(0)));
            case "actTakePicture":
                int number;
                synchronized (this) {
                    if (!recMode || !"IDLE".equals(status)) {
                        return error(1, "Not Available Now");
                    }
                    status = "StillCapturing";
                    changed();
                    number = pictures.size() + 1;
                }
                byte[] jpeg = capture(number);
                String path = "/pictures/pict" + number + ".jpg";
                synchronized (this) {
                    pictures.put(path, jpeg);
                    status = "IDLE";
                    changed();
                }
                return result(new JSONArray().put(base + path));
            default:
                return error(12, "No Such Method");
        }
    }

    private static JSONObject result(Object value) {
        return new JSONObject(Map.of("result", new JSONArray().put(value)));
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject(Map.of("error", new JSONArray().put(code).put(message)));
    }

    private List<String> apis() {
        List<String> apis = new ArrayList<>();
        apis.add("getAvailableApiList");
        apis.add("getEvent");
        if (recMode) {
            apis.add("actTakePicture");
        } else {
            apis.add("startRecMode");
        }
        return apis;
    }

    private synchronized JSONArray event(boolean longPolling) throws JSONException, InterruptedException {
        long end = System.currentTimeMillis() + LONG_POLL_MS;
        while (longPolling && version == seenVersion && !closed && System.currentTimeMillis() < end) {
            wait(end - System.currentTimeMillis());
        }
        seenVersion = version;
        return new JSONArray()
                .put(new JSONObject().put("type", "availableApiList").put("names", new JSONArray(apis())))
                .put(new JSONObject().put("type", "cameraStatus").put("cameraStatus", status));
    }

    private void changed() {
        version++;
        notifyAll();
    }

    private static byte[] capture(int number) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | number * 40 & 0xff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        ssdp.close();
        http.stop(0);
        pool.shutdownNow();
    }
}
