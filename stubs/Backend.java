/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server that answers only
 * the calls the app makes, from the books and values in a JSON data file.
 *
 *   java stubs/Backend.java PORT stubs/data.json
 *
 * POST audio/{book_id}/file/download   -> {"output":{"url":...}}, a stream URL for that part; 404 for an unknown part
 * POST user/book/{book_id}/stat/get    -> {"output":{"result":..,"BookStatus":{..}}}; same_device is whether
 *                                         the asking session is the one that last listened to the book
 * POST user/listen/stats               -> keeps a listening report (its session becomes the book's last listener)
 * GET  user/listen/stats               -> {"output":{"stats":[..]}}, the reports kept so far
 * GET  config/{name}                   -> {"output":{"value":..}}; 404 for an unknown name
 * GET  images/{file}                   -> the file from the images folder beside the data file
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {

    static Map<String, Object> data;
    static Path images;
    static final List<Object> stats = new ArrayList<>();
    static final Map<String, String> lastListener = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        Path dataFile = Path.of(args[1]);
        data = map(new Json(Files.readString(dataFile)).value());
        images = dataFile.toAbsolutePath().getParent().resolve("images");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("backend stand-in on port " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = form(exchange.getRequestMethod().equals("POST") ? body : exchange.getRequestURI().getRawQuery());
            String route = path[0] + "/" + (path.length > 1 ? path[path.length - 1] : "");
            if (path[0].equals("images") && path.length == 2 && Files.isRegularFile(images.resolve(path[1]))) {
                send(exchange, 200, "image/png", Files.readAllBytes(images.resolve(path[1])));
            } else if (route.equals("audio/download") && part(path[1], form.get("file_id")) != null) {
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream/" + path[1] + "/" + form.get("file_id") + ".mp3";
                answer(exchange, Map.of("url", url));
            } else if (route.equals("user/get") && path.length == 5) {
                answer(exchange, status(path[2], form.get("session")));
            } else if (route.equals("user/stats") && exchange.getRequestMethod().equals("POST")) {
                synchronized (stats) {
                    stats.add(form);
                    lastListener.put(form.getOrDefault("listen_id", "").split("\\|")[0], form.get("session"));
                }
                answer(exchange, Map.of("result", true));
            } else if (route.equals("user/stats")) {
                synchronized (stats) {
                    answer(exchange, Map.of("stats", new ArrayList<>(stats)));
                }
            } else if (path[0].equals("config") && map(data.get("config")).containsKey(path[1])) {
                answer(exchange, Map.of("value", map(data.get("config")).get(path[1])));
            } else {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json", ("{\"error\":" + Json.write(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> book(String bookId) {
        for (Object book : (List<?>) data.get("books")) {
            if (map(book).get("id").equals(bookId)) {
                return map(book);
            }
        }
        return null;
    }

    static Map<String, Object> part(String bookId, String fileId) {
        Map<String, Object> book = book(bookId);
        for (Object file : book == null ? List.of() : (List<?>) book.get("files")) {
            if (map(file).get("file_id").equals(fileId)) {
                return map(file);
            }
        }
        return null;
    }

    static Map<String, Object> status(String bookId, String session) {
        Map<String, Object> book = book(bookId);
        Map<String, Object> status = new LinkedHashMap<>();
        if (book == null || !book.containsKey("status")) {
            return Map.of("result", false, "BookStatus", status);
        }
        status.putAll(map(book.get("status")));
        String listener = (String) status.remove("session");
        synchronized (stats) {
            listener = lastListener.getOrDefault(bookId, listener);
        }
        status.put("book_id", bookId);
        status.put("same_device", listener != null && listener.equals(session));
        return Map.of("result", true, "BookStatus", status);
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static void answer(HttpExchange exchange, Object output) throws IOException {
        send(exchange, 200, "application/json", Json.write(Map.of("output", output)).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /** Reads and writes JSON: objects as maps, arrays as lists, numbers as Long or Double. */
    static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                while (!next('}')) {
                    skipSpace();
                    String key = (String) value();
                    next(':');
                    object.put(key, value());
                    next(',');
                }
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                while (!next(']')) {
                    array.add(value());
                    next(',');
                }
                return array;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char d = text.charAt(at);
                    if (d == '\\') {
                        d = text.charAt(++at);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                        }
                    }
                    s.append(d);
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
            }
        }

        private boolean next(char c) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder s = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    s.append(s.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return s.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder s = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    s.append(s.length() > 1 ? "," : "").append(write(item));
                }
                return s.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder s = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return s.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
