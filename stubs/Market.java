// A stand-in for the BPM plug-in market (BPM.SERVER), which can't be had here; not the real market.
// It serves the plug-in jars in one folder, read anew on each request, on the JDK's HTTP server at a loopback port:
//   GET /search?word=W        {name: description} of each plug-in whose name contains W, ignoring case
//   GET /instance?plugin=P    the Artifacts of plug-in P (name ignoring case) as JSON, or {"code":404}
//   GET /download?plugin=P&version=V   that version's jar
// Run with PowerNukkit's classpath (Gson, SnakeYAML, version-library), as start.sh does:
//   java -cp "$(cat target/classpath.txt)" stubs/Market.java <jar folder> <port>

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;

import org.powernukkit.version.Version;
import org.yaml.snakeyaml.Yaml;

public class Market {
    static File dir;
    static String address;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        address = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", answer(query -> {
            String word = query.getOrDefault("word", "").toLowerCase();
            Map<String, String> found = new TreeMap<>();
            for (List<Map<String, Object>> versions : plugins().values()) {
                Map<String, Object> newest = versions.get(versions.size() - 1);
                if (get(newest, "name").toLowerCase().contains(word)) found.put(get(newest, "name"), get(newest, "description"));
            }
            return new Gson().toJson(found).getBytes(StandardCharsets.UTF_8);
        }));
        server.createContext("/instance", answer(query -> {
            List<Map<String, Object>> versions = plugins().get(query.getOrDefault("plugin", "").toLowerCase());
            Map<String, Object> artifacts = new LinkedHashMap<>();
            artifacts.put("code", versions == null ? 404 : 200);
            if (versions != null) {
                Map<String, Object> newest = versions.get(versions.size() - 1);
                artifacts.put("plugin", get(newest, "name"));
                artifacts.put("author", get(newest, "author"));
                artifacts.put("info", get(newest, "description"));
                artifacts.put("website", get(newest, "website"));
                artifacts.put("newest", get(newest, "version"));
                Map<String, String> list = new LinkedHashMap<>();
                for (Map<String, Object> v : versions) {
                    list.put(get(v, "version"), address + "download?plugin=" + encode(get(v, "name")) + "&version=" + encode(get(v, "version")));
                }
                artifacts.put("list", list);
            }
            return new Gson().toJson(artifacts).getBytes(StandardCharsets.UTF_8);
        }));
        server.createContext("/download", answer(query -> {
            for (Map<String, Object> v : plugins().getOrDefault(query.getOrDefault("plugin", "").toLowerCase(), new ArrayList<>())) {
                if (get(v, "version").equals(query.get("version"))) return Files.readAllBytes(((File) v.get("jar")).toPath());
            }
            return null;
        }));
        server.start();
        System.out.println("Market stand-in on " + address + " serving " + dir.getAbsolutePath());
    }

    interface Answer {
        byte[] body(Map<String, String> query) throws IOException;
    }

    // 200 with the body, or 404 when there is none
    static HttpHandler answer(Answer answer) {
        return exchange -> {
            try (HttpExchange ex = exchange) {
                byte[] body = answer.body(query(ex.getRequestURI().getRawQuery()));
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
        };
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    // plug-in name in lower case -> each jar's plugin.yml (and "jar": its file), oldest version first
    static Map<String, List<Map<String, Object>>> plugins() throws IOException {
        Map<String, List<Map<String, Object>>> plugins = new HashMap<>();
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile file = new JarFile(jar)) {
                Map<String, Object> yml = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
                yml.put("jar", jar);
                plugins.computeIfAbsent(get(yml, "name").toLowerCase(), k -> new ArrayList<>()).add(yml);
            }
        }
        plugins.values().forEach(versions -> versions.sort(Comparator.comparing(v -> new Version(get(v, "version")))));
        return plugins;
    }

    static String get(Map<String, Object> yml, String key) {
        return yml.get(key) == null ? null : String.valueOf(yml.get(key));
    }

    static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
