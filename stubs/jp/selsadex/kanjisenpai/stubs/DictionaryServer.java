/*
 * Stand-in for the dictionary server behind the remote setting api_url_base, which can't be had
 * here: an HTTP server on this machine (http://localhost:8080) answering POST /api/dict/parseText.
 * It splits the form field "text" into entries (lines, spaces, commas), looks each one up by word or
 * reading in the small dictionary stubs/dictionary/dictionary.list, and answers
 * {"result":[{"search":..., "terms":[...], "kanji":[...]}]} with the terms found and the kanji of
 * their words, in the field names the app's Term and Kanji read.
 */
package jp.selsadex.kanjisenpai.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A single static server is shared by the whole JVM; start loads the dictionary file only after
 * the port is bound, and stop frees the port. In this stub every term and kanji has id 0 and every
 * term has empty studyFlags, whatever the file holds. A request that is not a POST still gets the
 * full JSON body, under status 405.
 */
public final class DictionaryServer {
    public static final int PORT = 8080;
    private static HttpServer server;
    private static final List<String[]> terms = new ArrayList<>();
    private static final Map<String, String[]> kanji = new LinkedHashMap<>();

    private DictionaryServer() {
    }

    /** Starts the server unless it runs already, here or on its port (e.g. from another class loader). */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        HttpServer s = HttpServer.create();
        try {
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            // When the port is taken, it returns without loading the dictionary and leaves server
            // null, so stop does nothing and a later start tries to bind again.
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs", "dictionary", "dictionary.list"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals("t")) terms.add(fields);
            if (fields[0].equals("k")) kanji.put(fields[1], fields);
        }
        s.createContext("/api/dict/parseText", exchange -> {
            String text = "";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.startsWith("text=")) text = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
            List<Object> result = new ArrayList<>();
            for (String search : text.split("[\\s,、]+")) {
                if (!search.isEmpty()) result.add(lookUp(search));
            }
            byte[] answer = new Gson().toJson(Map.of("result", result)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static Map<String, Object> lookUp(String search) {
        List<Object> found = new ArrayList<>();
        Map<String, Object> foundKanji = new LinkedHashMap<>();
        for (String[] t : terms) {
            if (!t[1].equals(search) && !t[2].equals(search)) continue;
            Map<String, Object> term = new LinkedHashMap<>();
            term.put("id", 0);
            term.put("word", t[1]);
            term.put("reading", t[2]);
            term.put("meanings", t[3].split("´", -1));
            term.put("types", t[4].split("´", -1));
            term.put("common", t[5].equals("1"));
            term.put("studyFlags", "");
            found.add(term);
            for (String c : t[1].split("")) {
                String[] k = kanji.get(c);
                if (k == null) continue;
                Map<String, Object> one = new LinkedHashMap<>();
                one.put("id", 0);
                one.put("kanjiChar", c);
                one.put("fourCorner", k[2]);
                one.put("frequency", k[6].isEmpty() ? 0 : Integer.parseInt(k[6]));
                one.put("tags", k[12]);
                one.put("similar", k[14]);
                one.put("onYomi", k[7]);
                one.put("kunYomi", k[8]);
                one.put("meaning", k[9]);
                one.put("strokeCount", Integer.parseInt(k[3]));
                one.put("grade", Integer.parseInt(k[4]));
                one.put("jlptLevel", Integer.parseInt(k[5]));
                one.put("svgPath", Arrays.stream(k[13].split("##")).filter(p -> !p.isEmpty()).toArray());
                foundKanji.put(c, one);
            }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("search", search);
        entry.put("terms", found);
        entry.put("kanji", new ArrayList<>(foundKanji.values()));
        return entry;
    }
}
