// Replacement for the update server, for tests and local runs: keeps the published builds in memory.
// Requests are GET or POST (form fields, or query fields); replies are JSON except /stub/publish.
//   /update.php    package, version -> {"result":1000,"package":"rtt","code":81,"name":"5.2.0","notes":"...",
//                  "url":"http://<host>/builds/rtt-81.apk"}: the newest build of package with code > version;
//                  {"result":1001}: none newer; {"result":1002}: package missing or version not a number.
//   /versions.php  package -> {"result":1000,"versions":[{"code":81,"name":"5.2.0","notes":"...","url":"..."},...]},
//                  newest first, [] when none is published; {"result":1002}: package missing.
//   /builds/<package>-<code>.apk  GET -> the build file (application/vnd.android.package-archive), 404 if unknown.
//   /stub/publish  POST package, code, name, notes -> "ok" (plain text), 400 with a message when a field is
//                  wrong. Publishes the build (replacing one with the same package and code); its file is
//                  4 KiB of bytes generated from package and code.
// Register on a server with register(server), or createContext for each of the four paths.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UpdateHandler implements HttpHandler {

    static final int OK = 1000, NO_NEWER = 1001, BAD_REQUEST = 1002;
    static final String[] PATHS = {"/update.php", "/versions.php", "/builds/", "/stub/publish"};

    static class Build {
        String pkg, name, notes;
        int code;
        byte[] file;

        String fileName() {
            return pkg + "-" + code + ".apk";
        }
    }

    private final List<Build> builds = new ArrayList<>();

    public void register(HttpServer server) {
        for (String path : PATHS) server.createContext(path, this);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            Map<String, String> p = WebServer.params(ex);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/update.php")) {
                    body = utf8(update(ex, p));
                } else if (path.equals("/versions.php")) {
                    body = utf8(versions(ex, p));
                } else if (path.equals("/stub/publish")) {
                    type = "text/plain";
                    String error = publish(p);
                    if (error != null) code = 400;
                    body = utf8(error != null ? error : "ok");
                } else {
                    Build b = byFileName(path.startsWith("/builds/") ? path.substring("/builds/".length()) : "");
                    if (b != null) {
                        type = "application/vnd.android.package-archive";
                        body = b.file;
                    } else {
                        code = 404;
                        type = "text/plain";
                        body = utf8("not found");
                    }
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            type = "text/plain";
            body = utf8("bad request: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type.startsWith("application/vnd") ? type : type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String update(HttpExchange ex, Map<String, String> p) {
        JsonObject reply = new JsonObject();
        String pkg = p.get("package");
        if (pkg.isEmpty() || !p.get("version").matches("-?[0-9]+")) {
            reply.addProperty("result", BAD_REQUEST);
            return reply.toString();
        }
        int version = Integer.parseInt(p.get("version"));
        Build newest = null;
        for (Build b : builds) {
            if (b.pkg.equals(pkg) && b.code > version && (newest == null || b.code > newest.code)) newest = b;
        }
        if (newest == null) {
            reply.addProperty("result", NO_NEWER);
            return reply.toString();
        }
        reply = describe(ex, newest);
        reply.addProperty("result", OK);
        reply.addProperty("package", pkg);
        return reply.toString();
    }

    private String versions(HttpExchange ex, Map<String, String> p) {
        JsonObject reply = new JsonObject();
        String pkg = p.get("package");
        if (pkg.isEmpty()) {
            reply.addProperty("result", BAD_REQUEST);
            return reply.toString();
        }
        List<Build> list = new ArrayList<>();
        for (Build b : builds) if (b.pkg.equals(pkg)) list.add(b);
        list.sort((a, b) -> Integer.compare(b.code, a.code));
        JsonArray versions = new JsonArray();
        for (Build b : list) versions.add(describe(ex, b));
        reply.addProperty("result", OK);
        reply.add("versions", versions);
        return reply.toString();
    }

    private String publish(Map<String, String> p) {
        if (!p.get("package").matches("[A-Za-z0-9_.]+")) return "package required (letters, digits, _ and .)";
        if (!p.get("code").matches("[0-9]+")) return "code must be a number";
        if (p.get("name").isEmpty()) return "name required";
        Build b = new Build();
        b.pkg = p.get("package");
        b.code = Integer.parseInt(p.get("code"));
        b.name = p.get("name");
        b.notes = p.get("notes");
        b.file = new byte[4096];
        new Random(b.fileName().hashCode()).nextBytes(b.file);
        builds.removeIf(old -> old.pkg.equals(b.pkg) && old.code == b.code);
        builds.add(b);
        return null;
    }

    private Build byFileName(String fileName) {
        for (Build b : builds) if (b.fileName().equals(fileName)) return b;
        return null;
    }

    // The download URL is built from the Host header the app used to reach this server.
    private static JsonObject describe(HttpExchange ex, Build b) {
        JsonObject o = new JsonObject();
        o.addProperty("code", b.code);
        o.addProperty("name", b.name);
        o.addProperty("notes", b.notes);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
        o.addProperty("url", "http://" + host + "/builds/" + b.fileName());
        return o;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
