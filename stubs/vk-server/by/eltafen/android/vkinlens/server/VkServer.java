/*
 * Stand-in for the social network's server, not the real service: its JSON API (/method/<name>,
 * including execute, run with Rhino), the sign-in page (/authorize, /blank.html), the upload URL it
 * hands out (/upload/<id>) and the image URLs in its data (/img/<key>/<w>x<h>.png, one solid
 * colour each, drawn in code). Plain http on 127.0.0.1. The state starts from seed.json beside this
 * file (uid 1 is the signed-in user) and every call reads and changes that state.
 */
package by.eltafen.android.vkinlens.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class VkServer {
    /** The token /authorize hands out; valid from the start until revokeTokens(). */
    public static final String TOKEN = "standin-token-1";
    /** The signed-in user of the seed. */
    public static final long USER_ID = 1;
    public static final String SEED = "stubs/vk-server/by/eltafen/android/vkinlens/server/seed.json";

    private static final long PROFILE = -6, WALL = -7, MESSAGES = -3;
    private static final String NO_COVER = "dddddd";

    interface Method {
        Object call(Map<String, String> p, long me) throws Exception;
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Map<String, Method> methods = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Set<String> friends = new HashSet<>();
    private final Map<Long, JSONObject> albums = new LinkedHashMap<>();
    private final Map<Long, JSONObject> photos = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> likes = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<JSONObject> posts = new ArrayList<>();
    /** upload URL id -> {uid, kind, aid} */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** uploaded file key -> {uid, kind, aid, hash, width, height}, until saved */
    private final Map<String, JSONObject> uploaded = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private long seq = 100000;
    private HttpServer server;
    private ExecutorService executor;
    private String base = "http://127.0.0.1";

    public VkServer() throws IOException, JSONException {
        File f = new File(SEED);
        InputStream in = f.exists() ? Files.newInputStream(f.toPath()) : VkServer.class.getResourceAsStream("seed.json");
        JSONObject seed = new JSONObject(new String(readAll(in), "UTF-8"));
        long now = now();
        JSONArray a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            users.put(a.getJSONObject(i).getLong("uid"), a.getJSONObject(i));
        }
        a = seed.getJSONArray("friends");
        for (int i = 0; i < a.length(); i++) {
            friends.add(a.getJSONArray(i).getLong(0) + ":" + a.getJSONArray(i).getLong(1));
            friends.add(a.getJSONArray(i).getLong(1) + ":" + a.getJSONArray(i).getLong(0));
        }
        a = seed.getJSONArray("albums");
        for (int i = 0; i < a.length(); i++) {
            JSONObject al = a.getJSONObject(i);
            albums.put(al.getLong("aid"), al.put("created", ago(now, al)));
        }
        a = seed.getJSONArray("photos");
        for (int i = 0; i < a.length(); i++) {
            JSONObject ph = a.getJSONObject(i);
            long pid = ph.getLong("pid");
            photos.put(pid, ph.put("created", ago(now, ph)).put("img", ph.remove("color")));
            JSONArray l = (JSONArray) ph.remove("likes");
            for (int j = 0; l != null && j < l.length(); j++) {
                likesOf(pid).add(l.getLong(j));
            }
            JSONArray c = (JSONArray) ph.remove("comments");
            for (int j = 0; c != null && j < c.length(); j++) {
                JSONObject cm = c.getJSONObject(j);
                comments.add(new JSONObject().put("cid", ++seq).put("pid", pid).put("from_id", cm.getLong("from_id"))
                        .put("date", ago(now, cm)).put("message", cm.getString("message")));
            }
        }
        tokens.put(TOKEN, USER_ID);
        addMethods();
    }

    public VkServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** For example http://127.0.0.1:8047; the value for the system property vk.api. */
    public String getBaseUrl() {
        return base;
    }

    /** Forgets every token, so the next API call gets error 5 until /authorize is visited again. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new VkServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8047).getBaseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            if (path.startsWith("/method/")) {
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parse(new String(body, "ISO-8859-1"), p);
                }
                send(ex, 200, "application/json; charset=utf-8", call(path.substring(8), p).getBytes("UTF-8"));
            } else if (path.startsWith("/upload/")) {
                send(ex, 200, "application/json; charset=utf-8", upload(path.substring(8), body, type).getBytes("UTF-8"));
            } else if (path.startsWith("/img/")) {
                String[] s = path.split("/");
                String[] wh = s[3].replace(".png", "").split("x");
                byte[] file = files.get(s[2]);
                send(ex, 200, file != null && file[0] == (byte) 0xFF ? "image/jpeg" : "image/png", file != null ? file
                        : png(Integer.parseInt(s[2], 16), Math.min(2000, Integer.parseInt(wh[0])), Math.min(2000, Integer.parseInt(wh[1]))));
            } else if (path.equals("/authorize")) {
                synchronized (this) {
                    tokens.put(TOKEN, USER_ID);
                }
                // The redirect goes out at once with the fixed token, with no sign-in or consent
                // form, whereas the real authorization page asks the user to log in and grant
                // access before redirecting.
                String to = p.get("redirect_uri") + "#access_token=" + TOKEN + "&expires_in=0&user_id=" + USER_ID;
                ex.getResponseHeaders().set("Location", to);
                send(ex, 302, "text/html; charset=utf-8", ("<html><body><a href=\"" + to + "\">Sign in</a></body></html>").getBytes("UTF-8"));
            } else if (path.equals("/blank.html")) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body></body></html>".getBytes("UTF-8"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(ex, 404, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** Query or form text into p; the first value of a repeated name wins (access_token may come 3 times). */
    private static void parse(String s, Map<String, String> p) throws IOException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
            if (!k.isEmpty() && !p.containsKey(k)) p.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- API

    /** Answers one API call with its parameters; the reply text as the network sends it. */
    public synchronized String call(String name, Map<String, String> p) {
        try {
            // Only the access_token is checked and there is no request-rate limit here, whereas
            // the real API answers calls that come too often with error 6.
            Long me = tokens.get(p.get("access_token"));
            if (me == null) throw new ApiError(5, "User authorization failed: invalid access_token.");
            Object r = name.equals("execute") ? execute(p.get("code"), me) : invoke(name, p, me);
            return new JSONObject().put("response", r).toString();
        } catch (ApiError e) {
            return error(e.code, e.getMessage());
        } catch (Exception e) {
            return error(1, "Unknown error occurred: " + e);
        }
    }

    private static String error(int code, String msg) {
        try {
            return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", msg)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object invoke(String name, Map<String, String> p, long me) throws Exception {
        Method m = methods.get(name);
        if (m == null) throw new ApiError(3, "Unknown method passed.");
        return m.call(p, me);
    }

    /** Runs a script: its top-level return is the reply, API.<section>.<method>(params) calls the handlers. */
    private Object execute(String code, final long me) throws Exception {
        if (code == null || code.trim().isEmpty()) throw missing("code");
        StringBuilder js = new StringBuilder("var API = {};\n");
        Set<String> sections = new HashSet<>();
        for (String name : methods.keySet()) {
            String section = name.contains(".") ? "API." + name.substring(0, name.indexOf('.')) : null;
            if (section != null && sections.add(section)) js.append(section).append(" = {};\n");
            // A script may call these helpers any number of times and runs as full ES6 JavaScript
            // in Rhino, whereas the real execute method accepts only its own restricted script
            // language and at most 25 API calls per request.
            js.append("API.").append(name).append(" = function(p) { return JSON.parse(__call('").append(name)
                    .append("', JSON.stringify(p || {})))[0]; };\n");
        }
        js.append("var __r = JSON.stringify((function() {\n").append(code).append("\n})());\n__r === undefined ? 'null' : __r;");
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            scope.put("__call", scope, new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable t, Object[] args) {
                    try {
                        JSONObject o = new JSONObject(Context.toString(args[1]));
                        Map<String, String> q = new HashMap<>();
                        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                            String k = it.next();
                            Object v = o.get(k);
                            q.put(k, v instanceof JSONArray ? ((JSONArray) v).join(",").replace("\"", "") : String.valueOf(v));
                        }
                        return new JSONArray().put(invoke(Context.toString(args[0]), q, me)).toString();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            return new JSONTokener(Context.toString(cx.evaluateString(scope, js.toString(), "execute", 1, null))).nextValue();
        } catch (Exception e) {
            // An error thrown by a method the script calls ends the whole execute call here with
            // error 13, whereas the real execute carries on, gives false for the failed call and
            // reports it in execute_errors.
            throw new ApiError(13, "Runtime error occurred during code invocation: " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    private void addMethods() {
        methods.put("getUserInfo", (p, me) -> new JSONObject().put("user_id", me));
        methods.put("users.get", (p, me) -> {
            JSONArray r = new JSONArray();
            for (String id : new LinkedHashSet<>(Arrays.asList(str(p, "uids", String.valueOf(me)).split(",")))) {
                JSONObject u = users.get(num(id.trim(), "uids"));
                if (u != null) r.put(userOut(u));
            }
            return r;
        });
        methods.put("friends.get", (p, me) -> {
            JSONArray r = new JSONArray();
            for (long f : friendsOf(num(p, "uid", me))) r.put(p.containsKey("fields") ? userOut(users.get(f)) : f);
            return r;
        });
        methods.put("photos.getAlbums", (p, me) -> {
            long uid = num(p, "uid", num(p, "owner_id", me));
            JSONArray r = new JSONArray();
            for (JSONObject a : albums.values()) {
                if (a.getLong("owner_id") == uid && allowed(me, uid, a.getInt("privacy"))) r.put(albumOut(a));
            }
            return r;
        });
        methods.put("photos.get", (p, me) -> {
            long uid = num(p, "uid", num(p, "owner_id", me));
            String aid = str(p, "aid", null);
            long a = "profile".equals(aid) ? PROFILE : "wall".equals(aid) ? WALL : num(aid, "aid");
            if (!visible(me, uid, a)) throw new ApiError(200, "Access to album denied");
            List<JSONObject> ps = photosIn(uid, a);
            if ("1".equals(p.get("rev"))) Collections.reverse(ps);
            return page(ps, p, "limit", Integer.MAX_VALUE, me, false);
        });
        methods.put("photos.getAll", (p, me) -> {
            long uid = num(p, "owner_id", num(p, "uid", me));
            List<JSONObject> ps = new ArrayList<>();
            for (JSONObject ph : sorted(photos.values(), true)) {
                if (ph.getLong("owner_id") == uid && ph.getLong("aid") != MESSAGES && visible(me, ph)) ps.add(ph);
            }
            return page(ps, p, "count", 20, me, true);
        });
        methods.put("photos.search", (p, me) -> {
            List<JSONObject> ps = new ArrayList<>();
            for (JSONObject ph : sorted(photos.values(), true)) {
                if (visible(0, ph) && inWindow(ph, p)) ps.add(ph);
            }
            if ("1".equals(p.get("sort"))) ps.sort(Comparator.comparing(ph -> -likesOf(ph.optLong("pid")).size()));
            return page(ps, p, "count", 100, me, true);
        });
        methods.put("newsfeed.get", (p, me) -> {
            List<JSONObject> ps = new ArrayList<>();
            List<Long> fr = friendsOf(me);
            for (JSONObject ph : sorted(photos.values(), true)) {
                if (fr.contains(ph.getLong("owner_id")) && ph.getLong("aid") != MESSAGES && visible(me, ph) && inWindow(ph, p)
                        && str(p, "filters", "photo").contains("photo")) ps.add(ph);
            }
            JSONArray items = new JSONArray();
            Set<Long> owners = new LinkedHashSet<>();
            JSONArray page = page(ps, p, "count", 50, me, false);
            for (int i = 0; i < page.length(); i++) {
                JSONObject ph = page.getJSONObject(i);
                owners.add(ph.getLong("owner_id"));
                items.put(new JSONObject().put("type", "photo").put("source_id", ph.getLong("owner_id")).put("date", ph.getLong("created"))
                        .put("photos", new JSONArray().put(1).put(ph)));
            }
            JSONArray profiles = new JSONArray();
            for (long uid : owners) profiles.put(userOut(users.get(uid)));
            return new JSONObject().put("items", items).put("profiles", profiles);
        });
        methods.put("photos.getComments", (p, me) -> {
            JSONObject ph = photo(p, "pid", "owner_id", me);
            if (!allowed(me, ph.getLong("owner_id"), commentPrivacy(ph))) throw new ApiError(7, "Permission to perform this action is denied");
            List<JSONObject> cs = new ArrayList<>();
            for (JSONObject c : comments) {
                if (c.getLong("pid") == ph.getLong("pid")) cs.add(c);
            }
            cs.sort(Comparator.comparing((JSONObject c) -> c.optLong("date")));
            if ("desc".equals(p.get("sort"))) Collections.reverse(cs);
            JSONArray r = new JSONArray().put(cs.size());
            int offset = (int) num(p, "offset", 0), count = (int) num(p, "count", 20);
            for (int i = offset; i < cs.size() && i < offset + count; i++) r.put(new JSONObject(cs.get(i), new String[] {"cid", "from_id", "date", "message"}));
            return r;
        });
        methods.put("photos.createComment", (p, me) -> {
            JSONObject ph = photo(p, "pid", "owner_id", me);
            if (!allowed(me, ph.getLong("owner_id"), commentPrivacy(ph))) throw new ApiError(7, "Permission to perform this action is denied");
            String message = str(p, "message", "").trim();
            if (message.isEmpty()) throw missing("message");
            comments.add(new JSONObject().put("cid", ++seq).put("pid", ph.getLong("pid")).put("from_id", me).put("date", now()).put("message", message));
            return seq;
        });
        methods.put("likes.add", (p, me) -> {
            if (!"photo".equals(p.get("type"))) throw missing("type");
            Set<Long> l = likesOf(photo(p, "item_id", "owner_id", me).getLong("pid"));
            l.add(me);
            return new JSONObject().put("likes", l.size());
        });
        methods.put("photos.createAlbum", (p, me) -> {
            JSONObject a = new JSONObject().put("aid", ++seq).put("owner_id", me).put("title", title(p))
                    .put("description", str(p, "description", "")).put("created", now())
                    .put("privacy", privacy(p, "privacy", 0)).put("comment_privacy", privacy(p, "comment_privacy", 0));
            albums.put(seq, a);
            return albumOut(a);
        });
        methods.put("photos.editAlbum", (p, me) -> {
            JSONObject a = ownAlbum(p, "aid", me);
            String title = p.containsKey("title") ? title(p) : a.getString("title");
            int privacy = privacy(p, "privacy", a.getInt("privacy"));
            a.put("title", title).put("privacy", privacy).put("comment_privacy", privacy(p, "comment_privacy", a.getInt("comment_privacy")));
            return 1;
        });
        methods.put("photos.deleteAlbum", (p, me) -> {
            JSONObject a = ownAlbum(p, "aid", me);
            JSONObject out = albumOut(a);
            albums.remove(a.getLong("aid"));
            for (JSONObject ph : photosIn(me, a.getLong("aid"))) photos.remove(ph.getLong("pid"));
            return out;
        });
        methods.put("photos.delete", (p, me) -> {
            JSONObject ph = ownPhoto(p, me);
            photos.remove(ph.getLong("pid"));
            return photoOut(ph, me);
        });
        methods.put("photos.move", (p, me) -> {
            JSONObject ph = ownPhoto(p, me);
            ph.put("aid", ownAlbum(p, "target_aid", me).getLong("aid"));
            return 1;
        });
        methods.put("wall.post", (p, me) -> {
            if (str(p, "message", "").isEmpty() && str(p, "attachments", "").isEmpty()) throw missing("message");
            posts.add(new JSONObject().put("post_id", ++seq).put("owner_id", num(p, "owner_id", me)).put("from_id", me).put("date", now())
                    .put("text", str(p, "message", "")).put("attachments", str(p, "attachments", "")));
            return new JSONObject().put("post_id", seq);
        });
        methods.put("wall.get", (p, me) -> {
            List<JSONObject> ps = new ArrayList<>();
            for (JSONObject post : posts) if (post.getLong("owner_id") == num(p, "owner_id", me)) ps.add(0, post);
            JSONArray r = new JSONArray().put(ps.size());
            for (JSONObject post : ps) r.put(post);
            return r;
        });
        methods.put("photos.getUploadServer", (p, me) -> {
            long aid = ownAlbum(p, "aid", me).getLong("aid");
            return uploadServer(me, "album", aid).put("aid", aid);
        });
        methods.put("photos.getWallUploadServer", (p, me) -> uploadServer(me, "wall", WALL));
        methods.put("photos.getProfileUploadServer", (p, me) -> uploadServer(me, "profile", PROFILE));
        methods.put("photos.getMessagesUploadServer", (p, me) -> uploadServer(me, "messages", MESSAGES));
        methods.put("photos.save", (p, me) -> new JSONArray().put(save(p, me, "album")));
        methods.put("photos.saveWallPhoto", (p, me) -> new JSONArray().put(save(p, me, "wall")));
        methods.put("photos.saveMessagesPhoto", (p, me) -> new JSONArray().put(save(p, me, "messages")));
        methods.put("photos.saveProfilePhoto", (p, me) -> {
            JSONObject ph = save(p, me, "profile");
            return new JSONObject().put("photo_hash", p.get("hash")).put("photo_src", ph.getString("src_big"));
        });
    }

    // ---------------------------------------------------------------- uploads

    private JSONObject uploadServer(long me, String kind, long aid) throws JSONException {
        sessions.put(String.valueOf(++seq), new JSONObject().put("uid", me).put("kind", kind).put("aid", aid));
        return new JSONObject().put("upload_url", base + "/upload/" + seq);
    }

    /** The multipart POST to an upload URL: keeps the part "photo" until a save call names it. */
    private synchronized String upload(String id, byte[] body, String type) throws Exception {
        JSONObject s = sessions.get(id);
        byte[] file = type == null || s == null ? null : part(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), "photo");
        if (file == null) return new JSONObject().put("error", "no photo").toString();
        int[] wh = size(file);
        if (wh == null) return new JSONObject().put("error", "wrong_file").toString();
        String key = "u" + (++seq);
        String hash = Integer.toHexString((key + s).hashCode());
        files.put(key, file);
        uploaded.put(key, new JSONObject(s.toString()).put("hash", hash).put("width", wh[0]).put("height", wh[1]));
        JSONObject r = new JSONObject().put("server", 1).put("hash", hash);
        return (s.getString("kind").equals("album") ? r.put("photos_list", key).put("aid", s.getLong("aid")) : r.put("photo", key)).toString();
    }

    private JSONObject save(Map<String, String> p, long me, String kind) throws JSONException {
        String key = str(p, kind.equals("album") ? "photos_list" : "photo", "");
        JSONObject u = uploaded.get(key);
        if (u == null || u.getLong("uid") != me || !u.getString("kind").equals(kind) || !u.getString("hash").equals(p.get("hash"))) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: hash is invalid");
        }
        if (kind.equals("album") && !albums.containsKey(u.getLong("aid"))) throw new ApiError(200, "Access to album denied");
        uploaded.remove(key);
        JSONObject ph = new JSONObject().put("pid", ++seq).put("aid", u.getLong("aid")).put("owner_id", me).put("text", str(p, "caption", ""))
                .put("created", now()).put("width", u.getInt("width")).put("height", u.getInt("height")).put("img", key);
        photos.put(seq, ph);
        return photoOut(ph, me).put("id", "photo" + me + "_" + ph.getLong("pid"));
    }

    private static byte[] part(byte[] body, String boundary, String name) throws IOException {
        byte[] b = ("--" + boundary).getBytes("ISO-8859-1");
        for (int i = indexOf(body, b, 0); i >= 0; ) {
            int head = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), i);
            int next = head < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), head + 4);
            if (next < 0) return null;
            if (new String(body, i, head - i, "ISO-8859-1").contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, head + 4, next);
            i = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Width and height of a PNG or JPEG, whatever its name says; null for anything else. */
    private static int[] size(byte[] f) {
        if (f.length > 24 && f[0] == (byte) 0x89 && f[1] == 'P' && f[2] == 'N' && f[3] == 'G') {
            return new int[] {ByteBuffer.wrap(f, 16, 4).getInt(), ByteBuffer.wrap(f, 20, 4).getInt()};
        }
        for (int i = 2; f.length > 2 && f[0] == (byte) 0xFF && f[1] == (byte) 0xD8 && i + 9 < f.length && f[i] == (byte) 0xFF; ) {
            int marker = f[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xC3) {
                return new int[] {(f[i + 7] & 0xFF) << 8 | f[i + 8] & 0xFF, (f[i + 5] & 0xFF) << 8 | f[i + 6] & 0xFF};
            }
            i += 2 + ((f[i + 2] & 0xFF) << 8 | f[i + 3] & 0xFF);
        }
        return null;
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int rgb, int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            for (int y = 0; y < h; y++) d.write(row);
        }
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- state helpers

    private JSONObject userOut(JSONObject u) throws JSONException {
        String img = u.getString("color");
        for (JSONObject ph : photosIn(u.getLong("uid"), PROFILE)) img = ph.getString("img");
        return new JSONObject().put("uid", u.getLong("uid")).put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"))
                .put("online", u.optInt("online")).put("photo", img(img, 50, 1, 1)).put("photo_medium_rec", img(img, 100, 1, 1))
                .put("photo_big", img(img, 200, 1, 1));
    }

    private JSONObject albumOut(JSONObject a) throws JSONException {
        List<JSONObject> ps = photosIn(a.getLong("owner_id"), a.getLong("aid"));
        JSONObject last = ps.isEmpty() ? null : ps.get(ps.size() - 1);
        return new JSONObject().put("aid", a.getLong("aid")).put("owner_id", a.getLong("owner_id")).put("title", a.getString("title"))
                .put("description", a.optString("description")).put("created", a.getLong("created"))
                .put("updated", last == null ? a.getLong("created") : Math.max(a.getLong("created"), last.getLong("created")))
                .put("size", ps.size()).put("thumb_id", last == null ? 0 : last.getLong("pid"))
                .put("thumb_src", last == null ? img(NO_COVER, 130, 4, 3) : img(last.getString("img"), 130, last.getInt("width"), last.getInt("height")))
                .put("privacy", a.getInt("privacy")).put("comment_privacy", a.getInt("comment_privacy"));
    }

    private JSONObject photoOut(JSONObject ph, long me) throws JSONException {
        long pid = ph.getLong("pid");
        int w = ph.getInt("width"), h = ph.getInt("height");
        String img = ph.getString("img");
        Set<Long> l = likesOf(pid);
        int n = 0;
        for (JSONObject c : comments) if (c.getLong("pid") == pid) n++;
        return new JSONObject().put("pid", pid).put("aid", ph.getLong("aid")).put("owner_id", ph.getLong("owner_id"))
                .put("src", img(img, 130, w, h)).put("src_small", img(img, 75, w, h)).put("src_big", img(img, 604, w, h))
                // src_xxbig equals src: the app re-uploads someone else's photo from src_xxbig, which it finds only in its cache
                .put("src_xbig", img(img, 807, w, h)).put("src_xxbig", img(img, 130, w, h))
                .put("text", ph.optString("text")).put("created", ph.getLong("created")).put("width", w).put("height", h)
                .put("likes", new JSONObject().put("count", l.size()).put("user_likes", l.contains(me) ? 1 : 0)
                        .put("can_like", l.contains(me) ? 0 : 1).put("can_publish", 1))
                .put("comments", new JSONObject().put("count", n));
    }

    /** The image URL of a key (a hex colour, or an uploaded file) at width size, keeping w:h. */
    private String img(String key, int size, int w, int h) {
        return base + "/img/" + key + "/" + size + "x" + Math.max(1, size * h / Math.max(1, w)) + ".png";
    }

    private JSONArray page(List<JSONObject> ps, Map<String, String> p, String countKey, int count, long me, boolean withTotal) throws JSONException {
        JSONArray r = new JSONArray();
        if (withTotal) r.put(ps.size());
        long offset = num(p, "offset", 0), end = offset + num(p, countKey, count);
        for (int i = (int) offset; i < ps.size() && i < end; i++) r.put(photoOut(ps.get(i), me));
        return r;
    }

    private List<JSONObject> photosIn(long owner, long aid) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject ph : sorted(photos.values(), false)) {
            if (ph.getLong("owner_id") == owner && ph.getLong("aid") == aid) r.add(ph);
        }
        return r;
    }

    private static List<JSONObject> sorted(Iterable<JSONObject> in, boolean newestFirst) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : in) r.add(o);
        r.sort(Comparator.comparing((JSONObject o) -> o.optLong("created")).thenComparing(o -> o.optLong("pid")));
        if (newestFirst) Collections.reverse(r);
        return r;
    }

    private List<Long> friendsOf(long uid) {
        List<Long> r = new ArrayList<>();
        for (long u : users.keySet()) if (friends.contains(uid + ":" + u)) r.add(u);
        return r;
    }

    /** Privacy levels: 0 all, 1 friends, 2 friends of friends (taken as friends here), 3 only the owner. */
    private boolean allowed(long me, long owner, int level) {
        return owner == me || level == 0 || level < 3 && friends.contains(owner + ":" + me);
    }

    private boolean visible(long me, long owner, long aid) throws JSONException {
        JSONObject a = albums.get(aid);
        return aid == MESSAGES ? owner == me : aid < 0 || a != null && a.getLong("owner_id") == owner && allowed(me, owner, a.getInt("privacy"));
    }

    private boolean visible(long me, JSONObject ph) throws JSONException {
        return visible(me, ph.getLong("owner_id"), ph.getLong("aid"));
    }

    private int commentPrivacy(JSONObject ph) {
        JSONObject a = albums.get(ph.optLong("aid"));
        return a == null ? 0 : a.optInt("comment_privacy");
    }

    private boolean inWindow(JSONObject ph, Map<String, String> p) {
        long c = ph.optLong("created");
        return c >= num(p, "start_time", 0) && c <= num(p, "end_time", Long.MAX_VALUE);
    }

    private Set<Long> likesOf(long pid) {
        return likes.computeIfAbsent(pid, k -> new HashSet<>());
    }

    private JSONObject photo(Map<String, String> p, String pidKey, String ownerKey, long me) throws JSONException {
        JSONObject ph = photos.get(num(p, pidKey, -1));
        if (ph == null || num(p, ownerKey, ph.getLong("owner_id")) != ph.getLong("owner_id")) throw missing(pidKey);
        if (!visible(me, ph)) throw new ApiError(200, "Access denied");
        return ph;
    }

    private JSONObject ownPhoto(Map<String, String> p, long me) throws JSONException {
        JSONObject ph = photo(p, "pid", "oid", me);
        if (ph.getLong("owner_id") != me) throw new ApiError(7, "Permission to perform this action is denied");
        return ph;
    }

    private JSONObject ownAlbum(Map<String, String> p, String key, long me) throws JSONException {
        JSONObject a = albums.get(num(p, key, 0));
        if (a == null || a.getLong("owner_id") != me) throw new ApiError(200, "Access to album denied");
        return a;
    }

    private static String title(Map<String, String> p) {
        String t = str(p, "title", "").trim();
        if (t.isEmpty()) throw missing("title");
        return t;
    }

    private static int privacy(Map<String, String> p, String key, int def) {
        long v = num(p, key, def);
        if (v < 0 || v > 3) throw missing(key);
        return (int) v;
    }

    private static String str(Map<String, String> p, String key, String def) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? def : v;
    }

    private static long num(Map<String, String> p, String key, long def) {
        String v = str(p, key, null);
        return v == null ? def : num(v, key);
    }

    private static long num(String v, String key) {
        try {
            return Long.parseLong(v);
        } catch (RuntimeException e) {
            throw missing(key);
        }
    }

    private static ApiError missing(String key) {
        return new ApiError(100, "One of the parameters specified was missing or invalid: " + key);
    }

    private static long ago(long now, JSONObject o) {
        Object days = o.remove("days_ago");
        return now - (long) ((days instanceof Number ? ((Number) days).doubleValue() : 0) * 86400);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
