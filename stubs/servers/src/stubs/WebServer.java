// Replacement for the product's web server, for tests and local runs: answers the app's requests
// (see WebApi) from accounts and devices kept in memory.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WebServer {

    // Status codes of the plain-text replies (param.php) and of "result" in the JSON replies.
    static final String OK = "1000";
    static final String WRONG_LOGIN = "1001";
    static final String NO_IMEI = "1002";
    static final String FOREIGN_DEVICE = "1003";
    static final String BAD_ACT = "1004";
    // platform.php: device has no own platform, use the main server.
    static final String MAIN_SERVER = "1001";
    // adddevice.php / account.php checkimei.
    static final int IMEI_OWN = 1102, IMEI_FOREIGN = 1103, IMEI_UNKNOWN = 1104;
    // channel.php: sent (OK, as the app's services read it); unknown channel type; no recipient.
    static final String CHANNEL_SENT = OK, CHANNEL_BAD_TYPE = "1005", CHANNEL_NO_RECIPIENT = "1006";
    // push.php: push code saved; cmd.php / push.php: the device belongs to another account.
    static final String PUSH_SAVED = "1003", OTHER_ACCOUNT = "1005";
    // Tracker commands the app runs from cmd.php.
    private static final Set<String> COMMANDS = Set.of("start", "stop", "send");

    // Reference data: code and name of the countries offered, and the country of each app language.
    private static final String[][] COUNTRIES = {
            {"ru", "Russia"}, {"by", "Belarus"}, {"kz", "Kazakhstan"}, {"ua", "Ukraine"}, {"ee", "Estonia"},
            {"lv", "Latvia"}, {"es", "Spain"}, {"de", "Germany"}, {"gb", "United Kingdom"}, {"us", "United States"}};
    private static final Map<String, String> LANG_COUNTRY = Map.of("ru", "ru", "et", "ee", "es", "es", "en", "us");

    static class Account {
        String username, passmd, apppass;
        int tarfree;
    }

    static class Device {
        String imei, name, model, account, created, country = "";
        int test, serverId;
        String zoneType, zoneSize; // null = no zone
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> platforms = new HashMap<>(); // imei -> host[:port]
    private final Map<String, JsonArray> channelMessages = new LinkedHashMap<>(); // imei -> messages received
    private final Map<String, JsonObject> pending = new HashMap<>(); // imei -> {"settings":{...},"commands":[...]}
    private final Map<String, String> pushCodes = new HashMap<>(); // imei -> push code
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public WebServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        new UpdateHandler().register(server);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** args: [port (default 8088)] [seed JSON file {"accounts":[{"username","password","tarfree","apppass"}]}] */
    public static void main(String[] args) throws IOException {
        WebServer web = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        if (args.length > 1) web.loadSeed(args[1]);
        web.start();
        System.out.println("Web server stub on http://localhost:" + web.getPort());
    }

    void loadSeed(String file) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("accounts")) {
                JsonObject a = e.getAsJsonObject();
                addAccount(str(a, "username"), str(a, "password"), str(a, "tarfree"), str(a, "apppass"));
            }
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private synchronized void addAccount(String username, String password, String tarfree, String apppass) {
        Account a = new Account();
        a.username = username;
        a.passmd = md5(password);
        a.tarfree = tarfree.isEmpty() ? 0 : Integer.parseInt(tarfree);
        a.apppass = apppass.isEmpty() ? String.valueOf(100000 + random.nextInt(900000)) : apppass;
        accounts.put(username, a);
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        try {
            Map<String, String> p = params(ex);
            synchronized (this) {
                switch (ex.getRequestURI().getPath()) {
                    case "/": reply = "ok"; break;
                    case "/param.php": reply = param(p); break;
                    case "/viewdevice.php": reply = viewDevice(p); break;
                    case "/zone.php": reply = zone(p); break;
                    case "/platform.php": reply = platform(p); break;
                    case "/country.php": reply = country(p); break;
                    case "/account.php": reply = account(p); break;
                    case "/adddevice.php": reply = addDevice(p); break;
                    case "/channel.php": reply = channel(p); break;
                    case "/cmd.php": reply = cmd(p); break;
                    case "/push.php": reply = push(p); break;
                    case "/stub/account":
                        if (p.get("username").isEmpty()) { code = 400; reply = "username required"; break; }
                        addAccount(p.get("username"), p.get("password"), p.get("tarfree"), p.get("apppass"));
                        reply = "ok";
                        break;
                    case "/stub/platform":
                        if (p.get("imei").isEmpty()) { code = 400; reply = "imei required"; break; }
                        if (p.get("host").isEmpty()) platforms.remove(p.get("imei"));
                        else platforms.put(p.get("imei"), p.get("host"));
                        reply = "ok";
                        break;
                    case "/stub/devices": reply = stubDevices(); break;
                    case "/stub/pending":
                        if (p.get("imei").isEmpty()) { code = 400; reply = "imei required"; break; }
                        reply = stubPending(p.get("imei"), p.get("json"));
                        break;
                    case "/stub/push": reply = pushCodes.getOrDefault(p.get("imei"), ""); break;
                    case "/stub/channels": reply = channelMessages.getOrDefault(p.get("imei"), new JsonArray()).toString(); break;
                    default: code = 404; reply = "not found";
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = "bad request: " + e;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (reply.startsWith("{") || reply.startsWith("[")
                ? "application/json" : "text/plain") + "; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query and form-body fields; a missing field reads as "". */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String v = super.get(key);
                return v != null ? v : "";
            }
        };
        String query = ex.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String part : ((query != null ? query : "") + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = eq >= 0 ? part.substring(0, eq) : part;
            String value = eq >= 0 ? part.substring(eq + 1) : "";
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8).trim());
        }
        return p;
    }

    /** The account of username/passmd, or null when the login is wrong. */
    private Account login(Map<String, String> p) {
        Account a = accounts.get(p.get("username"));
        return a != null && a.passmd.equalsIgnoreCase(p.get("passmd")) ? a : null;
    }

    private int checkImei(Account a, String imei) {
        Device d = devices.get(imei);
        if (d == null) return IMEI_UNKNOWN;
        return a != null && a.username.equals(d.account) ? IMEI_OWN : IMEI_FOREIGN;
    }

    // act=tracker_add registers (or updates) a device of the account; act=tracker_enable makes it paid.
    private String param(Map<String, String> p) {
        Account a = login(p);
        if (a == null) return WRONG_LOGIN;
        String imei = p.get("imei");
        if (imei.isEmpty()) return NO_IMEI;
        String act = p.get("act");
        if (!act.equals("tracker_add") && !act.equals("tracker_enable")) return BAD_ACT;
        Device d = devices.get(imei);
        if (d != null && !d.account.equals(a.username)) return FOREIGN_DEVICE;
        if (d == null) {
            d = new Device();
            d.imei = imei;
            d.name = imei;
            d.model = "";
            d.account = a.username;
            d.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            devices.put(imei, d);
        }
        if (act.equals("tracker_add")) {
            if (!p.get("name").isEmpty()) d.name = p.get("name");
            d.model = p.get("model");
            d.test = "1".equals(p.get("testdevice")) ? 1 : 0;
            d.serverId = p.get("server_id").isEmpty() ? 0 : Integer.parseInt(p.get("server_id"));
        } else if ("1".equals(p.get("notfree"))) {
            d.test = 0;
        }
        if (d.country.isEmpty()) d.country = LANG_COUNTRY.getOrDefault(p.get("lang"), "");
        return OK;
    }

    private String viewDevice(Map<String, String> p) {
        Account a = login(p);
        JsonObject reply = new JsonObject();
        if (a == null) {
            reply.addProperty("result", "002");
            return reply.toString();
        }
        JsonArray data = new JsonArray();
        for (Device d : devices.values()) {
            if (!d.account.equals(a.username)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("imei", d.imei);
            o.addProperty("name", d.name);
            o.addProperty("model", d.model);
            o.addProperty("testdev", String.valueOf(d.test));
            o.addProperty("dt", d.created);
            o.addProperty("server_id", d.serverId);
            data.add(o);
        }
        reply.addProperty("result", data.size() == 0 ? "001" : "ok");
        if (data.size() > 0) reply.add("Data", data);
        return reply.toString();
    }

    // ztype 9 deletes the zone; otherwise ztype is the zone size (a number) and type 1 (finish) or 2 (start).
    private String zone(Map<String, String> p) {
        Account a = login(p);
        if (a == null) return "Wrong login or password";
        Device d = devices.get(p.get("imei"));
        if (d == null || !d.account.equals(a.username)) return "Device not found";
        String ztype = p.get("ztype");
        if (ztype.equals("9")) {
            if (d.zoneSize == null) return "No zone to delete";
            d.zoneSize = null;
            d.zoneType = null;
            return OK;
        }
        if (!ztype.matches("[1-9][0-9]*")) return "Wrong zone size: " + ztype;
        if (!p.get("type").equals("1") && !p.get("type").equals("2")) return "Wrong zone type: " + p.get("type");
        d.zoneSize = ztype;
        d.zoneType = p.get("type");
        return OK;
    }

    private String platform(Map<String, String> p) {
        String host = platforms.get(p.get("imei"));
        return host != null ? OK + "|" + host : MAIN_SERVER;
    }

    private String country(Map<String, String> p) {
        JsonObject reply = new JsonObject();
        if (p.get("lang").isEmpty()) {
            reply.addProperty("result", 1001);
            return reply.toString();
        }
        Device d = devices.get(p.get("imei"));
        String current = d != null && !d.country.isEmpty() ? d.country : LANG_COUNTRY.getOrDefault(p.get("lang"), "");
        JsonArray list = new JsonArray();
        for (String[] c : COUNTRIES) {
            JsonObject o = new JsonObject();
            o.addProperty("code", c[0]);
            o.addProperty("country", c[1]);
            list.add(o);
        }
        reply.addProperty("result", 1000);
        reply.addProperty("current", current);
        reply.add("countries", list);
        return reply.toString();
    }

    private String account(Map<String, String> p) {
        Account a = login(p);
        JsonObject reply = new JsonObject();
        if (a == null) {
            reply.addProperty("result", Integer.parseInt(WRONG_LOGIN));
            return reply.toString();
        }
        reply.addProperty("result", 1000);
        reply.addProperty("tarfree", a.tarfree);
        reply.addProperty("checkimei", checkImei(a, p.get("imei")));
        reply.addProperty("apppass", a.apppass);
        return reply.toString();
    }

    // act=check: whether the IMEI is a device of this account (1102), of another one (1103) or unknown (1104).
    private String addDevice(Map<String, String> p) {
        JsonObject o = new JsonObject();
        if (!p.get("act").equals("check")) return BAD_ACT;
        Account a = login(p);
        int result = checkImei(a, p.get("imei"));
        o.addProperty("result", result);
        Device d = devices.get(p.get("imei"));
        if (d != null) {
            if (result == IMEI_OWN && d.country.isEmpty()) d.country = LANG_COUNTRY.getOrDefault(p.get("lang"), "");
            o.addProperty("cc", d.country);
            if (result == IMEI_OWN) {
                JsonArray server = new JsonArray();
                server.add(d.serverId);
                // [id, host the tracker sends to, address, country]
                String address = platforms.getOrDefault(d.imei, "localhost:" + getPort());
                server.add(address.split(":")[0]);
                server.add(address);
                server.add(d.country);
                o.add("server", server);
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(o);
        return reply.toString();
    }

    // A message the app sends on a channel (type 0 Telegram, 1 Viber, 2 VK, 3 email): kept per
    // device with the code answered.
    private String channel(Map<String, String> p) {
        String imei = p.get("imei");
        if (imei.isEmpty()) return NO_IMEI;
        String type = p.get("type");
        String result = !type.matches("[0-3]") ? CHANNEL_BAD_TYPE
                : p.get("recipient").isEmpty() ? CHANNEL_NO_RECIPIENT : CHANNEL_SENT;
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("recipient", p.get("recipient"));
        o.addProperty("text", p.get("text"));
        o.addProperty("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        o.addProperty("result", result);
        channelMessages.computeIfAbsent(imei, k -> new JsonArray()).add(o);
        return result;
    }

    /** Login of the device's account: null when it may ask, else the error code to answer. */
    private String deviceError(Map<String, String> p) {
        Account a = login(p);
        if (a == null) return WRONG_LOGIN;
        String imei = p.get("imei");
        if (imei.isEmpty()) return NO_IMEI;
        Device d = devices.get(imei);
        return d != null && !d.account.equals(a.username) ? OTHER_ACCOUNT : null;
    }

    // What is pending for the device: handed over once, then cleared.
    private String cmd(Map<String, String> p) {
        String error = deviceError(p);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", Integer.parseInt(error != null ? error : OK));
        if (error == null) {
            JsonObject item = pending.remove(p.get("imei"));
            if (item != null) {
                if (item.has("settings")) reply.add("settings", item.get("settings"));
                if (item.has("commands")) reply.add("commands", item.get("commands"));
            }
        }
        return reply.toString();
    }

    private String push(Map<String, String> p) {
        String error = deviceError(p);
        if (error != null) return error;
        if (p.get("code").isEmpty()) return NO_IMEI;
        pushCodes.put(p.get("imei"), p.get("code"));
        return PUSH_SAVED;
    }

    // Queues {"settings":{...},"commands":[...]} for the device: settings sections are merged (a
    // later section replaces an earlier one), commands appended. Without json: what is queued.
    private String stubPending(String imei, String json) {
        if (json.isEmpty()) return pending.getOrDefault(imei, new JsonObject()).toString();
        JsonObject add = JsonParser.parseString(json).getAsJsonObject();
        JsonArray added = add.has("commands") ? add.getAsJsonArray("commands") : new JsonArray();
        for (JsonElement c : added) {
            if (!COMMANDS.contains(c.getAsString())) throw new IllegalArgumentException("unknown command " + c);
        }
        JsonObject item = pending.computeIfAbsent(imei, k -> new JsonObject());
        if (add.has("settings")) {
            JsonObject settings = item.has("settings") ? item.getAsJsonObject("settings") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : add.getAsJsonObject("settings").entrySet()) settings.add(e.getKey(), e.getValue());
            item.add("settings", settings);
        }
        if (added.size() > 0) {
            JsonArray commands = item.has("commands") ? item.getAsJsonArray("commands") : new JsonArray();
            commands.addAll(added);
            item.add("commands", commands);
        }
        return "ok";
    }

    // Everything stored, for tests to check what the app sent.
    private String stubDevices() {
        JsonArray list = new JsonArray();
        for (Device d : devices.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("imei", d.imei);
            o.addProperty("name", d.name);
            o.addProperty("model", d.model);
            o.addProperty("testdev", d.test);
            o.addProperty("dt", d.created);
            o.addProperty("server_id", d.serverId);
            o.addProperty("account", d.account);
            o.addProperty("country", d.country);
            o.addProperty("platform", platforms.getOrDefault(d.imei, ""));
            if (d.zoneSize != null) {
                o.addProperty("ztype", d.zoneSize);
                o.addProperty("type", d.zoneType);
            }
            list.add(o);
        }
        return list.toString();
    }

    static String md5(String value) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
