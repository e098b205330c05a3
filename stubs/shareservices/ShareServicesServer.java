/*
 * Local HTTP server that answers the app's share requests in place of the real services, keeps
 * each post in the public posts list, and writes it to the given folder when one is set. The
 * handle method works out the service host in one of two ways. For proxied requests it takes the
 * host from the absolute request URI. Otherwise it uses the first path segment when that segment
 * contains a dot. It then merges query, form and multipart fields into one map that route
 * dispatches on by path. One counter, mCount, numbers every token, attachment and post, so ids
 * rise across all services.
 */
package shareservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement, on this machine, for the share services the app talks to (Twitter with Twitpic and
 * yfrog, Cyworld, Facebook, Flickr, Me2day, Tumblr). It keeps every picture and message posted to
 * it, lists albums, photosets and blogs, and answers as each client parses. Sign-in is a plain
 * stand-in: every page and token request is granted at once.
 * A request names its service host as the first path segment (http://127.0.0.1:PORT/host/path, as
 * ShareManager.getServiceUrl builds it) or comes through this server as an HTTP proxy
 * (flickrapi's built-in host). Run: java -cp target/classes shareservices.ShareServicesServer [port [dir]]
 */
public class ShareServicesServer {
    /** one received post; album is the chosen album, folder, photoset or blog (null: the default) */
    public static class Post {
        public String service;
        public String album;
        public String message;
        public byte[] picture;
        public String id;
    }

    public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
    /** answer Cyworld's access token with linked=NO when false */
    public volatile boolean cyworldLinked = true;

    private final HttpServer mServer;
    private final File mDir;
    private final Map<String, String> mCallbacks = new HashMap<String, String>();
    private final Map<String, byte[]> mAttachments = new HashMap<String, byte[]>();
    /** each service's albums, folders, photosets or blogs, seeded at start: id, name and (Cyworld, Tumblr) open type or primary flag */
    private final Map<String, List<String[]>> mAlbums = new HashMap<String, List<String[]>>();
    private int mCount = 0;

    public ShareServicesServer(int port, File dir) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        seed();
        mServer.start();
    }

    private void seed() {
        addAlbum("cyworld", "10", "Photos", "allOpen");
        addAlbum("cyworld", "20", "Travel", "secret");
        addAlbum("facebook", "A1", "Wall");
        addAlbum("facebook", "A2", "Holidays");
        addAlbum("tumblr", "first", "First blog", "true");
        addAlbum("tumblr", "second", "Second blog", "false");
        addAlbum("flickr", "S1", "Summer");
        addAlbum("flickr", "S2", "Winter");
    }

    /** adds an album to the service's list: id, name and the service's own fields */
    public synchronized void addAlbum(String service, String... fields) {
        mAlbums.computeIfAbsent(service, k -> new ArrayList<String[]>()).add(fields);
    }

    /** the service's albums, each written by the format with its fields, joined by the separator */
    private synchronized String albums(String service, String format, String separator) {
        List<String> items = new ArrayList<String>();
        for (String[] album : mAlbums.get(service)) {
            items.add(String.format(format, (Object[]) album));
        }
        return String.join(separator, items);
    }

    /** whether the service holds an album with this id */
    private synchronized boolean hasAlbum(String service, String id) {
        for (String[] album : mAlbums.get(service)) {
            if (album[0].equals(id)) {
                return true;
            }
        }
        return false;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShareServicesServer s = new ShareServicesServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("share services on " + s.getUrl() + "; app JVM flags: -Dmhm.share.server=" + s.getUrl()
                + " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }

    private synchronized Post store(String service, String album, String message, byte[] picture) throws IOException {
        Post p = new Post();
        p.service = service;
        p.album = album;
        p.message = message;
        p.picture = picture;
        p.id = String.valueOf(++mCount);
        posts.add(p);
        if (mDir != null) {
            mDir.mkdirs();
            String name = p.id + "-" + service;
            if (picture != null) {
                try (FileOutputStream out = new FileOutputStream(new File(mDir, name + ".jpg"))) {
                    out.write(picture);
                }
            }
            try (FileOutputStream out = new FileOutputStream(new File(mDir, name + ".txt"))) {
                out.write(("album: " + album + "\n" + message + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            String path = uri.getPath();
            if (host == null) {
                int slash = path.indexOf('/', 1);
                String first = slash < 0 ? path.substring(1) : path.substring(1, slash);
                host = first.contains(".") ? first : "";
                path = first.contains(".") ? (slash < 0 ? "/" : path.substring(slash)) : path;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            parseForm(uri.getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Matcher boundary = Pattern.compile("boundary=\"?([^;\"]+)").matcher(type);
                boundary.find();
                parseMultipart(body, boundary.group(1), params);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            route(ex, host, path, params);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void route(HttpExchange ex, String host, String path, Map<String, Object> p) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m;
        if (path.endsWith("/oauth/request_token")) {
            String token = "RT" + (++mCount);
            mCallbacks.put(token, oauthParam(auth, "oauth_callback"));
            send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=S" + token + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/oauth/authorize")) {
            String token = text(p, "oauth_token");
            if (mCallbacks.get(token) == null) {
                send(ex, 400, "text/plain", "unknown request token");
                return;
            }
            redirect(ex, mCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=V" + token);
        } else if (path.endsWith("/oauth/access_token")) {
            // Real OAuth 1.0a providers check the request signature and the oauth_verifier before
            // issuing an access token; this stub checks neither and answers every call with a
            // fresh token.
            send(ex, 200, "text/plain", "oauth_token=AT" + (++mCount) + "&oauth_token_secret=ATS" + mCount
                    + (host.contains("cyworld") ? "&linked=" + (cyworldLinked ? "YES" : "NO") : ""));
        } else if (path.equals("/2/upload.json")) {
            Post post = store(host, null, text(p, "message"), file(p, p.containsKey("media") ? "media" : "media1"));
            String url = "http://" + host + "/" + post.id;
            send(ex, 200, "application/json", "{\"text\":" + quote(post.message) + ",\"url\":\"" + url + "\",\"mediaurl\":\"" + url + "\"}");
        } else if (path.equals("/api/xauth_upload")) {
            Post post = store(host, null, null, file(p, "media"));
            send(ex, 200, "application/json", "{\"rsp\":{\"stat\":\"ok\",\"mediaurl\":\"http://" + host + "/" + post.id + "\"}}");
        } else if (path.equals("/1.1/statuses/update.json")) {
            Post post = store(host, null, text(p, "status"), null);
            // Twitter answers a status update with a full status object that includes fields such
            // as id_str, created_at and user; this stub returns only id and text.
            send(ex, 200, "application/json", "{\"id\":" + post.id + ",\"text\":" + quote(post.message) + "}");
        } else if (path.startsWith("/cyworld/") && (auth == null || !auth.contains("oauth_token"))) {
            send(ex, 401, "application/json", "{\"error\":\"bad oauth key\"}");
        } else if (path.equals("/cyworld/photo/folders")) {
            send(ex, 200, "application/xml", "<ArrayOfFolder>" + albums("cyworld", "<Folder><folderNo>%s</folderNo><folderName>%s</folderName>"
                    + "<folderOpenType>%s</folderOpenType></Folder>", "") + "</ArrayOfFolder>");
        } else if (path.equals("/cyworld/photo/attach")) {
            String name = "attach" + (++mCount) + ".jpg";
            mAttachments.put(name, file(p, "file"));
            send(ex, 200, "application/xml", "<Data><Attach><AttachNm>" + name + "</AttachNm></Attach></Data>");
        } else if (path.equals("/cyworld/photo/items")) {
            byte[] picture = mAttachments.remove(text(p, "photoUrl"));
            String id = picture == null ? "-1"
                    : store("cyworld", text(p, "folderNo"), text(p, "title") + "\n" + text(p, "content"), picture).id;
            send(ex, 200, "application/xml", "<Result><int>" + id + "</int></Result>");
        } else if (path.equals("/dialog/oauth")) {
            redirect(ex, text(p, "redirect_uri") + "#access_token=FBT" + (++mCount) + "&expires_in=0");
        } else if (path.equals("/me")) {
            // The Graph API rejects a request without a valid access_token; this stub ignores the
            // token and always returns the same fixed user.
            send(ex, 200, "application/json", "{\"id\":\"1\",\"name\":\"Tester\",\"verified\":true}");
        } else if (path.equals("/me/albums")) {
            send(ex, 200, "application/json", "{\"data\":["
                    + albums("facebook", "{\"id\":\"%s\",\"name\":\"%s\",\"from\":{\"id\":\"1\",\"name\":\"Tester\"},\"comments\":{\"data\":"
                    + "[{\"id\":\"C1\",\"message\":\"Nice\"}],\"paging\":{\"cursors\":{\"before\":\"C1\",\"after\":\"C1\"}}}}", ",") + "]}");
        } else if ((m = Pattern.compile("/(\\w+)/photos").matcher(path)).matches()) {
            byte[] picture = null;
            for (Object v : p.values()) {
                picture = v instanceof byte[] ? (byte[]) v : picture;
            }
            Post post = store("facebook", m.group(1).equals("me") ? null : m.group(1), text(p, "message"), picture);
            send(ex, 200, "application/json", "{\"id\":\"P" + post.id + "\"}");
        } else if (path.startsWith("/services/auth")) {
            redirect(ex, "mhm-flickr://auth?frob=" + text(p, "frob"));
        } else if (path.startsWith("/services/upload")) {
            Post post = store("flickr", null, text(p, "title") + "\n" + text(p, "description"), file(p, "photo"));
            send(ex, 200, "text/xml", "<rsp stat=\"ok\"><photoid>P" + post.id + "</photoid></rsp>");
        } else if (path.startsWith("/services/rest")) {
            flickr(ex, p);
        } else if (path.equals("/api/start_auth")) {
            redirect(ex, "mhm-me2day://auth?result=true&user_id=me2user&user_key=K" + (++mCount));
        } else if (path.startsWith("/api/create_post/")) {
            Post post = store("me2day", null, text(p, "post[body]") + "\n" + text(p, "post[tags]"), file(p, "attachment"));
            send(ex, 200, "application/json", "{\"post_id\":\"" + post.id + "\"}");
        } else if (path.equals("/v2/user/info")) {
            send(ex, 200, "application/json", "{\"meta\":{\"status\":200},\"response\":{\"user\":{\"name\":\"tester\",\"blogs\":["
                    + albums("tumblr", "{\"name\":\"%s\",\"title\":\"%s\",\"primary\":%s}", ",") + "]}}}");
        } else if ((m = Pattern.compile("/v2/blog/([^/]+)/post").matcher(path)).matches()) {
            Post post = store("tumblr", m.group(1), text(p, "caption") + "\n" + text(p, "tags") + "\n" + text(p, "state"), file(p, "data"));
            send(ex, 201, "application/json", "{\"meta\":{\"status\":201},\"response\":{\"id\":" + post.id + "}}");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void flickr(HttpExchange ex, Map<String, Object> p) throws IOException {
        String method = text(p, "method");
        String ok = "<rsp stat=\"ok\">";
        if ("flickr.auth.getFrob".equals(method)) {
            send(ex, 200, "text/xml", ok + "<frob>F" + (++mCount) + "</frob></rsp>");
        } else if ("flickr.auth.getToken".equals(method)) {
            // Flickr's legacy auth calls require a valid api_sig and a frob the user has approved;
            // this stub ignores both and grants write permission to a fixed user.
            send(ex, 200, "text/xml", ok + "<auth><token>FT" + (++mCount) + "</token><perms>write</perms>"
                    + "<user nsid=\"N1\" username=\"tester\" fullname=\"Tester\"/></auth></rsp>");
        } else if ("flickr.photosets.getList".equals(method)) {
            send(ex, 200, "text/xml", ok + "<photosets cancreate=\"1\">"
                    + albums("flickr", "<photoset id=\"%s\" primary=\"1\" secret=\"s\" server=\"1\" farm=\"1\" photos=\"0\"><title>%s</title><description/></photoset>", "")
                    + "</photosets></rsp>");
        } else if ("flickr.photosets.addPhoto".equals(method)) {
            String set = text(p, "photoset_id");
            for (Post post : posts) {
                if (("P" + post.id).equals(text(p, "photo_id")) && hasAlbum("flickr", set)) {
                    post.album = set;
                    send(ex, 200, "text/xml", "<rsp stat=\"ok\"></rsp>");
                    return;
                }
            }
            send(ex, 200, "text/xml", "<rsp stat=\"fail\"><err code=\"1\" msg=\"Photoset not found\"/></rsp>");
        } else {
            send(ex, 200, "text/xml", "<rsp stat=\"fail\"><err code=\"112\" msg=\"Method not found\"/></rsp>");
        }
    }

    private static String text(Map<String, Object> p, String name) {
        Object v = p.get(name);
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
    }

    private static byte[] file(Map<String, Object> p, String name) {
        Object v = p.get(name);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    private static String oauthParam(String header, String name) throws IOException {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header == null ? "" : header);
        return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, Object> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** text parts are kept as strings, parts with a file name as bytes (under the file name when unnamed) */
    private static void parseMultipart(byte[] body, String boundary, Map<String, Object> params) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("[^e]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            boolean isFile = file.find();
            String key = name.find() ? name.group(1) : isFile ? file.group(1) : null;
            if (key != null) {
                params.put(key, isFile ? value : new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", location);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
