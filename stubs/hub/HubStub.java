/*
 * STAND-IN, not the real hub. The media hub that the app signs in to runs on the user's computer
 * and can't be had here; this stand-in answers the same HTTP calls, on the JDK alone, from a data
 * folder: library.json (lock minutes, offline settings, the drive, the page's files, the cards and
 * the works, which are the film objects the player reads), media/ (each part's file, by the part's
 * name; also the drive folder), subs/{id}.vtt, covers/{work}.jpg and page/ (a minimal library page).
 * It has no transcoder: /media/{file}/live serves the same file as /media/{file}. It renders no
 * frames: /frame/{work} answers the work's cover. What the app posts is kept in memory and logged,
 * one line each.
 *
 *   java stubs/hub/HubStub.java <port> <pin> <data folder> [apk]
 */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public final class HubStub {
    /** The name that the app's Hub.check expects in /api/app. */
    static final String NAME = "EverAver HUB";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String pin;
    private final Path data;
    private final Path apk;
    private final long apkCode;
    private final String apkName;
    /** library.json as read; the works in it take what the app posts. */
    public final Map<String, Object> library;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    /** Progress by file id, and the lists the app takes works off. */
    public final Map<String, Object> progress = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Set<String> hidden = Collections.synchronizedSet(new HashSet<>());
    /** One line a request that changes something, as "METHOD /path body". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public HubStub(int port, String pin, Path data, Path apk) throws IOException {
        this.pin = pin;
        this.data = data;
        this.apk = apk;
        library = obj(parse(Files.readString(data.resolve("library.json"))));
        long code = 0;
        String name = "";
        if (apk != null) {
            Object[] v = apkVersion(apk);
            code = (Long) v[0];
            name = (String) v[1];
        }
        apkCode = code;
        apkName = name;
        server = HttpServer.create(new InetSocketAddress(port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] a) throws IOException {
        if (a.length < 3) {
            System.err.println("usage: java stubs/hub/HubStub.java <port> <pin> <data folder> [apk]");
            System.exit(2);
        }
        HubStub s = new HubStub(Integer.parseInt(a[0]), a[1], Path.of(a[2]), a.length > 3 ? Path.of(a[3]) : null);
        System.out.println("hub stand-in on port " + s.port() + (s.apk == null ? "" : ", offering " + s.apkName + " (" + s.apkCode + ")"));
    }

    // ---- requests ----

    private void handle(HttpExchange x) throws IOException {
        try {
            String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (p.startsWith("/api/") && !p.equals("/api/app") && !p.equals("/api/login") && !signedIn(x)) {
                text(x, 401, "請先登入");
            } else if (p.startsWith("/api/")) {
                api(x, m, p, body);
            } else {
                files(x, p);
            }
        } catch (RuntimeException e) {
            text(x, 400, String.valueOf(e.getMessage()));
        } finally {
            x.close();
        }
    }

    private boolean signedIn(HttpExchange x) {
        String c = x.getRequestHeaders().getFirst("Cookie");
        if (c == null) return false;
        for (String part : c.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("hub_session") && sessions.contains(kv[1])) return true;
        }
        return false;
    }

    private void api(HttpExchange x, String m, String p, String body) throws IOException {
        Matcher id = Pattern.compile("^/api/(files|works|later)/(\\d+)(/[a-z-]+)?$").matcher(p);
        String route = m + " " + (id.matches() ? "/api/" + id.group(1) + "/{id}" + (id.group(3) == null ? "" : id.group(3)) : p);
        switch (route) {
            case "GET /api/app": {
                Map<String, Object> j = new LinkedHashMap<>();
                j.put("hub", NAME);
                j.put("lock", library.get("lock"));
                j.put("apkCode", apkCode);
                j.put("apkName", apkName);
                json(x, j);
                return;
            }
            case "POST /api/login": {
                Map<String, Object> j = obj(parse(body));
                if (!pin.equals(j.get("pin"))) {
                    text(x, 401, "PIN 碼錯誤");
                    return;
                }
                byte[] t = new byte[16];
                new SecureRandom().nextBytes(t);
                StringBuilder token = new StringBuilder();
                for (byte b : t) token.append(String.format(Locale.ROOT, "%02x", b));
                sessions.add(token.toString());
                note(m, p, write(j.get("device")));
                x.getResponseHeaders().add("Set-Cookie", "hub_session=" + token + "; Path=/; HttpOnly");
                json(x, Map.of("ok", true));
                return;
            }
            case "GET /api/offline": {
                Map<String, Object> j = new LinkedHashMap<>(obj(library.get("offline")));
                j.put("drives", drives(x));
                j.put("assets", library.get("assets"));
                json(x, j);
                return;
            }
            case "GET /api/offline/library": {
                String root = (String) obj(drives(x).get(0)).get("root");
                Map<String, Object> works = new LinkedHashMap<>();
                synchronized (library) {
                    for (Map.Entry<String, Object> w : obj(library.get("works")).entrySet()) {
                        Map<String, Object> film = obj(parse(write(w.getValue())));
                        // Offline, each part is played from the drive.
                        for (Object part : list(film.get("parts"))) obj(part).put("url", root + "/" + obj(part).get("name"));
                        works.put(w.getKey(), film);
                    }
                }
                Map<String, Object> j = new LinkedHashMap<>();
                j.put("cards", library.get("cards"));
                j.put("works", works);
                json(x, j);
                return;
            }
            case "POST /api/offline/status":
            case "POST /api/files/{id}/progress":
            case "POST /api/works/{id}/played":
            case "POST /api/works/{id}/markers":
            case "POST /api/lists/items":
            case "POST /api/works/{id}/hide-continue":
            case "POST /api/works/{id}/hide-watched":
            case "DELETE /api/later/{id}":
            case "PATCH /api/works/{id}":
                keep(route, id.matches() ? id.group(2) : null, body);
                note(m, p, body);
                x.sendResponseHeaders(204, -1);
                return;
            default:
                text(x, 404, "沒有這個功能");
        }
    }

    /** What a posted change does to the library. */
    private void keep(String route, String id, String body) {
        Map<String, Object> j = body.isBlank() ? new LinkedHashMap<>() : obj(parse(body));
        synchronized (library) {
            Map<String, Object> works = obj(library.get("works"));
            Map<String, Object> work = id == null ? null : obj(works.get(id));
            switch (route) {
                case "POST /api/files/{id}/progress": progress.put(id, j.get("position")); break;
                case "POST /api/works/{id}/played":
                    work.put("played", ((Number) work.getOrDefault("played", 0L)).longValue() + 1);
                    break;
                case "POST /api/works/{id}/markers": {
                    Map<String, Object> mark = new LinkedHashMap<>();
                    mark.put("part", j.get("part"));
                    mark.put("time", j.get("time"));
                    work.computeIfAbsent("marks", k -> new ArrayList<>());
                    list(work.get("marks")).add(mark);
                    break;
                }
                case "POST /api/lists/items": obj(works.get(String.valueOf(j.get("workId")))).put("later", true); break;
                case "DELETE /api/later/{id}": work.put("later", false); break;
                case "POST /api/works/{id}/hide-continue": hidden.add("continue:" + id); break;
                case "POST /api/works/{id}/hide-watched": hidden.add("watched:" + id); break;
                case "PATCH /api/works/{id}": work.putAll(j); break;
                default: break;   // the offline status is only logged
            }
        }
    }

    /** The drives with roots and mirrors made whole with the address the app used. */
    private List<Object> drives(HttpExchange x) {
        String self = "http://" + x.getRequestHeaders().getFirst("Host");
        List<Object> out = new ArrayList<>();
        for (Object d : list(library.get("drives"))) {
            Map<String, Object> drive = new LinkedHashMap<>(obj(d));
            drive.put("root", whole(self, (String) drive.get("root")));
            List<Object> mirrors = new ArrayList<>();
            for (Object mirror : list(drive.getOrDefault("mirrors", List.of()))) mirrors.add(whole(self, (String) mirror));
            drive.put("mirrors", mirrors);
            out.add(drive);
        }
        return out;
    }

    private static String whole(String self, String url) { return url.startsWith("/") ? self + url : url; }

    private void files(HttpExchange x, String p) throws IOException {
        Matcher m;
        String q = x.getRequestURI().getRawQuery();
        if (p.contains("..")) { text(x, 404, "找不到"); return; }
        if ((m = Pattern.compile("^/media/(\\d+)(/live)?$").matcher(p)).matches()) {
            // Without a transcoder, the live stream is the file itself.
            String name = partName(m.group(1));
            if (name == null) text(x, 404, "沒有這個檔案");
            else send(x, data.resolve("media").resolve(name), "video/*");
        } else if ((m = Pattern.compile("^/sub/(\\d+)$").matcher(p)).matches()) {
            Path f = data.resolve("subs").resolve(m.group(1) + ".vtt");
            if (!Files.isRegularFile(f)) { text(x, 404, "沒有這個字幕"); return; }
            String shift = param(q, "shift");
            String vtt = shift(Files.readString(f), shift == null ? 0 : Double.parseDouble(shift));
            bytes(x, 200, "text/vtt; charset=utf-8", vtt.getBytes(StandardCharsets.UTF_8));
        } else if ((m = Pattern.compile("^/(cover|frame)/(\\d+)$").matcher(p)).matches()) {
            // Covers come in one size, and a frame is the work's cover.
            send(x, data.resolve("covers").resolve(m.group(2) + ".jpg"), "image/jpeg");
        } else if (p.equals("/rensalin.apk")) {
            if (apk == null) text(x, 404, "沒有新版");
            else send(x, apk, "application/vnd.android.package-archive");
        } else if (p.equals("/") || p.equals("/index.html") || p.startsWith("/assets/")) {
            send(x, data.resolve("page").resolve(p.equals("/") ? "index.html" : p.substring(1)), type(p));
        } else {
            drive(x, p);
        }
    }

    /** The drive folder, under each relative root and mirror; Basic auth when the drive has a user. */
    private void drive(HttpExchange x, String p) throws IOException {
        for (Object d : list(library.get("drives"))) {
            Map<String, Object> drive = obj(d);
            List<Object> prefixes = new ArrayList<>(list(drive.getOrDefault("mirrors", List.of())));
            prefixes.add(drive.get("root"));
            for (Object prefix : prefixes) {
                String pre = (String) prefix;
                if (!pre.startsWith("/") || !p.startsWith(pre + "/")) continue;
                String user = (String) drive.getOrDefault("user", ""), pass = (String) drive.getOrDefault("pass", "");
                String want = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
                if (!(user.isEmpty() && pass.isEmpty()) && !want.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"drive\"");
                    text(x, 401, "需要帳號密碼");
                    return;
                }
                send(x, data.resolve("media").resolve(p.substring(pre.length() + 1)), "video/*");
                return;
            }
        }
        text(x, 404, "找不到");
    }

    private String partName(String id) {
        synchronized (library) {
            for (Object w : obj(library.get("works")).values())
                for (Object part : list(obj(w).get("parts")))
                    if (String.valueOf(obj(part).get("id")).equals(id)) return (String) obj(part).get("name");
        }
        return null;
    }

    /** Every cue time moved by s seconds, none before 0. */
    static String shift(String vtt, double s) {
        Matcher m = Pattern.compile("(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})").matcher(vtt);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int end = vtt.indexOf('\n', m.start());
            if (!vtt.substring(vtt.lastIndexOf('\n', m.start()) + 1, end < 0 ? vtt.length() : end).contains("-->")) continue;
            long ms = (m.group(1) == null ? 0 : Long.parseLong(m.group(1))) * 3_600_000 + Long.parseLong(m.group(2)) * 60_000
                    + Long.parseLong(m.group(3)) * 1000 + Long.parseLong(m.group(4));
            ms = Math.max(0, ms + Math.round(s * 1000));
            m.appendReplacement(out, String.format(Locale.ROOT, "%02d:%02d:%02d.%03d",
                    ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            String[] p = kv.split("=", 2);
            if (p[0].equals(name)) return p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    private static String type(String p) {
        return p.endsWith(".js") ? "text/javascript" : p.endsWith(".css") ? "text/css" : "text/html; charset=utf-8";
    }

    /** A file, or the byte range that the Range header asks for. */
    private void send(HttpExchange x, Path f, String type) throws IOException {
        if (!Files.isRegularFile(f)) { text(x, 404, "找不到"); return; }
        long len = Files.size(f), from = 0, to = len - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        boolean partial = r != null && r.matches();
        if (partial) {
            from = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
            if (from >= len) {
                x.getResponseHeaders().add("Content-Range", "bytes */" + len);
                x.sendResponseHeaders(416, -1);
                return;
            }
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        x.getResponseHeaders().add("Content-Type", type);
        x.getResponseHeaders().add("Accept-Ranges", "bytes");
        byte[] b = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(f.toFile(), "r")) {
            in.seek(from);
            in.readFully(b);
        }
        bytes(x, partial ? 206 : 200, type, b);
    }

    private void note(String m, String p, String body) {
        String line = m + " " + p + (body == null || body.isEmpty() ? "" : " " + body);
        log.add(line);
        System.out.println(line);
    }

    private static void json(HttpExchange x, Object j) throws IOException {
        bytes(x, 200, "application/json; charset=utf-8", write(j).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange x, int code, String s) throws IOException {
        bytes(x, code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange x, int code, String type, byte[] b) throws IOException {
        if (x.getResponseHeaders().getFirst("Content-Type") == null) x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    // ---- the APK's version, from its binary AndroidManifest.xml ----

    static Object[] apkVersion(Path apk) throws IOException {
        byte[] xml;
        try (ZipFile z = new ZipFile(apk.toFile())) {
            xml = z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        List<String> pool = List.of();
        long code = 0;
        String name = "";
        for (int at = 8; at + 8 <= xml.length; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff;
            if (type == 0x0001) pool = strings(b, at);
            // The first start tag is <manifest>; its attributes: ns, name, raw value, then a typed value.
            if (type != 0x0102) continue;
            int first = at + 16 + (b.getShort(at + 24) & 0xffff), size = b.getShort(at + 26) & 0xffff;
            for (int i = 0; i < (b.getShort(at + 28) & 0xffff); i++) {
                int a = first + i * size, raw = b.getInt(a + 8), value = b.getInt(a + 16);
                String attr = pool.get(b.getInt(a + 4));
                if (attr.equals("versionCode")) code = value;
                if (attr.equals("versionName")) name = pool.get(raw >= 0 ? raw : value);
            }
            break;
        }
        return new Object[]{code, name};
    }

    private static List<String> strings(ByteBuffer b, int at) {
        int count = b.getInt(at + 8), flags = b.getInt(at + 16), start = at + b.getInt(at + 20);
        int offsets = at + (b.getShort(at + 2) & 0xffff);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int s = start + b.getInt(offsets + 4 * i);
            if ((flags & 0x100) != 0) {
                s += (b.get(s) & 0x80) != 0 ? 2 : 1;   // length in UTF-16 units
                int n = b.get(s) & 0xff;
                if ((n & 0x80) != 0) { n = (n & 0x7f) << 8 | (b.get(s + 1) & 0xff); s++; }
                out.add(new String(b.array(), s + 1, n, StandardCharsets.UTF_8));
            } else {
                int n = b.getShort(s) & 0xffff;
                if ((n & 0x8000) != 0) { n = (n & 0x7fff) << 16 | (b.getShort(s + 2) & 0xffff); s += 2; }
                out.add(new String(b.array(), s + 2, n * 2, StandardCharsets.UTF_16LE));
            }
        }
        return out;
    }

    // ---- JSON, on the JDK alone: objects are maps, arrays lists, numbers Long or Double ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }

    static Object parse(String s) {
        int[] at = {0};
        Object v = value(s, at);
        space(s, at);
        if (at[0] != s.length()) throw new IllegalArgumentException("JSON 格式錯誤");
        return v;
    }

    private static void space(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static void expect(String s, int[] at, char c) {
        space(s, at);
        if (at[0] >= s.length() || s.charAt(at[0]) != c) throw new IllegalArgumentException("JSON 格式錯誤");
        at[0]++;
    }

    private static Object value(String s, int[] at) {
        space(s, at);
        if (at[0] >= s.length()) throw new IllegalArgumentException("JSON 格式錯誤");
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            at[0]++;
            space(s, at);
            if (s.charAt(at[0]) == '}') { at[0]++; return m; }
            do {
                space(s, at);
                String k = (String) value(s, at);
                expect(s, at, ':');
                m.put(k, value(s, at));
                space(s, at);
            } while (s.charAt(at[0]++) == ',');
            if (s.charAt(at[0] - 1) != '}') throw new IllegalArgumentException("JSON 格式錯誤");
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            space(s, at);
            if (s.charAt(at[0]) == ']') { at[0]++; return l; }
            do {
                l.add(value(s, at));
                space(s, at);
            } while (s.charAt(at[0]++) == ',');
            if (s.charAt(at[0] - 1) != ']') throw new IllegalArgumentException("JSON 格式錯誤");
            return l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            at[0]++;
            for (char ch; (ch = s.charAt(at[0]++)) != '"'; ) {
                if (ch != '\\') { b.append(ch); continue; }
                ch = s.charAt(at[0]++);
                switch (ch) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                    default: b.append(ch);
                }
            }
            return b.toString();
        }
        for (Object word : new Object[]{true, false, null}) {
            if (s.startsWith(String.valueOf(word), at[0])) { at[0] += String.valueOf(word).length(); return word; }
        }
        int from = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        String n = s.substring(from, at[0]);
        if (n.matches("-?\\d+")) return Long.parseLong(n);
        return Double.parseDouble(n);
    }

    static String write(Object o) {
        if (o == null || o instanceof Boolean || o instanceof Number) return String.valueOf(o);
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Object> e : obj(o).entrySet())
                b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : list(o)) b.append(b.length() > 1 ? "," : "").append(write(e));
            return b.append(']').toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
