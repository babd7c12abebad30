// Replacement for the tracking servers the app sends its queued points to, for tests and local runs:
// the main server (rtt006 records, see DataProtocol) and the secondary servers (Wialon IPS 1.1/2.0,
// MT60, TK102, GL200), one localhost TCP port each; keeps what it receives in memory.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackingServer {

    public enum Protocol { MAIN, WIALON, MT60, TK102, GL200 }

    /** One received point: who sent it, where, and the message's fields as split by its protocol. */
    public static class Point {
        public final Protocol protocol;
        public final String imei;
        public final double lat, lon; // NaN when the message had no position
        public final String[] fields;

        Point(Protocol protocol, String imei, double lat, double lon, String[] fields) {
            this.protocol = protocol;
            this.imei = imei;
            this.lat = lat;
            this.lon = lon;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return protocol + " " + imei + " " + lat + "," + lon + " " + String.join(";", fields);
        }
    }

    private static final int MAIN_FIELDS = 17;

    private final Map<Protocol, ServerSocket> sockets = new EnumMap<>(Protocol.class);
    private final Map<Protocol, Integer> ports = new EnumMap<>(Protocol.class);
    private final Map<Protocol, List<Point>> points = new EnumMap<>(Protocol.class);
    private final Map<Protocol, List<String>> packets = new EnumMap<>(Protocol.class);
    private final Set<Protocol> refused = ConcurrentHashMap.newKeySet();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ExecutorService pool;
    private volatile String mainReply = "1";
    private volatile String wialonPassword; // null: any password
    private volatile boolean verbose;

    /** Ports in Protocol order (main, wialon, mt60, tk102, gl200); 0 = any free port. */
    public TrackingServer(int... requestedPorts) {
        for (Protocol p : Protocol.values()) {
            ports.put(p, p.ordinal() < requestedPorts.length ? requestedPorts[p.ordinal()] : 0);
            points.put(p, new ArrayList<>());
            packets.put(p, new ArrayList<>());
        }
    }

    public synchronized void start() throws IOException {
        pool = Executors.newCachedThreadPool();
        for (Protocol p : Protocol.values()) {
            // Only the loopback address is bound, so unlike the public tracking servers it stands
            // in for, no other machine can connect.
            ServerSocket server = new ServerSocket(ports.get(p), 50, InetAddress.getLoopbackAddress());
            sockets.put(p, server);
            ports.put(p, server.getLocalPort());
            pool.execute(() -> accept(p, server));
        }
    }

    public synchronized void stop() {
        for (ServerSocket server : sockets.values()) closeQuietly(server);
        for (Socket client : clients) closeQuietly(client);
        sockets.clear();
        if (pool != null) pool.shutdownNow();
    }

    public int getPort(Protocol p) { return ports.get(p); }
    public int getMainPort() { return getPort(Protocol.MAIN); }

    /** Refused packets get the protocol's "not accepted" answer and are not kept. */
    public void setRefuse(Protocol p, boolean refuse) {
        if (refuse) refused.add(p); else refused.remove(p);
    }

    /** The main server's answer to an accepted packet: "1" (default), "0", "3" or "4". */
    public void setMainReply(String reply) { mainReply = reply; }

    public void setWialonPassword(String password) { wialonPassword = password; }

    public List<Point> getPoints(Protocol p) {
        synchronized (points) { return new ArrayList<>(points.get(p)); }
    }

    /** Every packet received, as sent (accepted or not). */
    public List<String> getPackets(Protocol p) {
        synchronized (points) { return new ArrayList<>(packets.get(p)); }
    }

    public void clear() {
        synchronized (points) {
            for (Protocol p : Protocol.values()) { points.get(p).clear(); packets.get(p).clear(); }
        }
    }

    /** Waits until at least count points of p were kept; false on timeout. */
    public boolean waitForPoints(Protocol p, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (points) {
            while (points.get(p).size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                points.wait(left);
            }
            return true;
        }
    }

    private void accept(Protocol p, ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                pool.execute(() -> serve(p, client));
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }

    private void serve(Protocol p, Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            WialonSession session = new WialonSession();
            String packet;
            while ((packet = readPacket(p, in)) != null) {
                synchronized (points) { packets.get(p).add(packet); }
                if (verbose) System.out.println(p + " <- " + packet.trim());
                String answer = handle(p, packet, session);
                if (answer != null) {
                    out.write(answer.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    if (verbose) System.out.println(p + " -> " + answer.trim());
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // connection dropped or a malformed frame: close this connection
        } finally {
            clients.remove(client);
        }
    }

    /** One packet by the protocol's framing; null at the end of the stream. */
    private static String readPacket(Protocol p, InputStream in) throws IOException {
        switch (p) {
            case MAIN:
                byte[] length = new byte[7];
                DataInputStream data = new DataInputStream(in);
                try { data.readFully(length); } catch (IOException e) { return null; }
                int n = Integer.parseInt(new String(length, StandardCharsets.US_ASCII).trim());
                byte[] body = new byte[n];
                data.readFully(body);
                return new String(body, StandardCharsets.UTF_8);
            case MT60: return readUntil(in, '!');
            case GL200: return readUntil(in, '$');
            default: return readUntil(in, '\n'); // WIALON, TK102: CRLF-terminated lines
        }
    }

    private static String readUntil(InputStream in, char end) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buffer.write(b);
            if (b == end) return buffer.toString(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The answer to one packet, or null to stay silent. */
    private String handle(Protocol p, String packet, WialonSession session) {
        boolean refuse = refused.contains(p);
        switch (p) {
            case MAIN: {
                // rtt006;imei;record[;record...], each record MAIN_FIELDS fields
                String[] f = packet.split(";", -1);
                if (f.length < 2 + MAIN_FIELDS || (f.length - 2) % MAIN_FIELDS != 0 || !f[0].equals("rtt006")) return "2\r\n";
                if (refuse) return "2\r\n";
                for (int i = 2; i < f.length; i += MAIN_FIELDS) {
                    String[] r = Arrays.copyOfRange(f, i, i + MAIN_FIELDS);
                    keep(new Point(p, f[1], decimal(r[2]), decimal(r[3]), r));
                }
                return mainReply + "\r\n";
            }
            case WIALON:
                return handleWialon(packet.trim(), session, refuse);
            case MT60: {
                // $MGV002,imei,name,status,ddMMyy,HHmmss,A/V,lat,N/S,lon,E/W,...;!
                String[] f = packet.trim().split(",", -1);
                if (refuse || f.length < 11 || !f[0].equals("$MGV002")) return "DATA REJECT\r\n";
                keep(new Point(p, f[1], nmea(f[7], f[8]), nmea(f[9], f[10]), f));
                return "DATA ACCEPT\r\n";
            }
            case TK102: {
                // yyMMddHHmmss,admin,GPRMC,time,A,lat,N,lon,E,...,F,, imei:<imei>,...
                String line = packet.trim();
                int g = line.indexOf("GPRMC,");
                int im = line.indexOf("imei:");
                if (refuse || g < 0 || im < 0) return "DATA REJECT\r\n";
                String[] f = line.substring(g).split(",", -1);
                String imei = line.substring(im + 5).split(",", 2)[0];
                keep(new Point(p, imei, nmea(f[3], f[4]), nmea(f[5], f[6]), line.split(",", -1)));
                return "DATA ACCEPT\r\n";
            }
            case GL200: {
                // +RESP:GTFRI,ver,imei,name,id,type,number,acc,speed,azimuth,alt,lon,lat,time,...,count$
                String[] f = packet.trim().replace("$", "").split(",", -1);
                if (refuse || f.length < 13 || !f[0].equals("+RESP:GTFRI")) return null;
                keep(new Point(p, f[2], decimal(f[12]), decimal(f[11]), f));
                return "+SACK:" + f[f.length - 1] + "$";
            }
        }
        return null;
    }

    private static class WialonSession {
        String imei;
        boolean v2;
    }

    private String handleWialon(String line, WialonSession s, boolean refuse) {
        if (line.startsWith("#P#")) return "#AP#\r\n";
        if (line.startsWith("#L#")) {
            String body = line.substring(3);
            String[] f = body.split(";", -1);
            s.v2 = f[0].equals("2.0");
            if (s.v2 && (f.length != 4 || !crcOk(body))) return "#AL#10\r\n";
            if (!s.v2 && f.length != 2) return "#AL#0\r\n";
            String password = f[s.v2 ? 2 : 1];
            if (wialonPassword != null && !wialonPassword.equals(password)) return "#AL#01\r\n";
            s.imei = f[s.v2 ? 1 : 0];
            return "#AL#1\r\n";
        }
        if (line.startsWith("#D#") || line.startsWith("#SD#")) {
            boolean shortData = line.startsWith("#SD#");
            String type = shortData ? "#ASD#" : "#AD#";
            String body = line.substring(shortData ? 4 : 3);
            if (s.imei == null) return type + "-1\r\n";
            if (s.v2) {
                if (!crcOk(body)) return type + (shortData ? "13" : "16") + "\r\n";
                body = body.substring(0, body.lastIndexOf(';'));
            }
            if (refuse) return type + "-1\r\n";
            return type + storeWialon(body, s.imei, shortData ? 10 : 16) + "\r\n";
        }
        if (line.startsWith("#B#")) {
            String body = line.substring(3);
            if (s.imei == null) return "#AB#0\r\n";
            if (s.v2) {
                if (!crcOk(body)) return "#AB#\r\n";
                body = body.substring(0, body.lastIndexOf('|') + 1);
            }
            if (refuse) return "#AB#0\r\n";
            int accepted = 0;
            for (String message : body.split("\\|")) {
                if (!message.isEmpty() && storeWialon(message, s.imei, message.split(";", -1).length == 10 ? 10 : 16) == 1) accepted++;
            }
            return "#AB#" + accepted + "\r\n";
        }
        return null;
    }

    /** Wialon answer code for one message: 1 kept, -1 structure, 0 time, 10 coordinates. */
    private int storeWialon(String message, String imei, int fieldCount) {
        String[] f = message.split(";", -1);
        if (f.length != fieldCount) return -1;
        if (!f[0].matches("\\d{6}|NA") || !f[1].matches("\\d{6}(\\.\\d+)?|NA")) return 0;
        double lat = f[2].equals("NA") ? Double.NaN : nmea(f[2], f[3]);
        double lon = f[4].equals("NA") ? Double.NaN : nmea(f[4], f[5]);
        if ((!f[2].equals("NA") && Double.isNaN(lat)) || (!f[4].equals("NA") && Double.isNaN(lon))) return 10;
        keep(new Point(Protocol.WIALON, imei, lat, lon, f));
        return 1;
    }

    /** Wialon IPS 2.0: the last field is the CRC-16/ARC of everything before it. */
    private static boolean crcOk(String body) {
        int cut = Math.max(body.lastIndexOf(';'), body.lastIndexOf('|')) + 1;
        return cut > 0 && crc16(body.substring(0, cut)).equalsIgnoreCase(body.substring(cut));
    }

    public static String crc16(String text) {
        int crc = 0;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return String.format("%04X", crc);
    }

    private void keep(Point point) {
        synchronized (points) {
            points.get(point.protocol).add(point);
            points.notifyAll();
        }
        if (verbose) System.out.println("kept " + point);
    }

    private static double decimal(String value) {
        try { return Double.parseDouble(value); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /** (D)DDMM.MMMM plus hemisphere to signed degrees. */
    private static double nmea(String value, String hemisphere) {
        double v = decimal(value);
        if (Double.isNaN(v)) return v;
        int degrees = (int) (v / 100);
        double result = degrees + (v - degrees * 100) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    /** Args: optional ports in Protocol order (main wialon mt60 tk102 gl200); 0 or none = any free port. */
    public static void main(String[] args) throws Exception {
        int[] p = new int[args.length];
        for (int i = 0; i < args.length; i++) p[i] = Integer.parseInt(args[i]);
        TrackingServer server = new TrackingServer(p);
        server.verbose = true;
        server.start();
        for (Protocol protocol : Protocol.values()) System.out.println(protocol + " port " + server.getPort(protocol));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
