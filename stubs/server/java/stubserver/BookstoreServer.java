/*
 * Serves the app's API from the static data and in-memory maps: handle parses each exchange into a
 * Req, then, holding the class lock, logs it and passes it to route. route tries path patterns in
 * order and turns the first match into a Reply. Open routes come first; every later one needs a
 * token minted by /oauth/token or the fb_token sign-in. Purchases, pings, highlights and new users
 * change the loaded JsonObjects in place, and reset() reloads them from the files. start() must
 * run before anything reads base, and routeHosts can also send absolute https URLs here.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the bookstore's servers, which can't be reached from here: its JSON API (BratatroApi's templates),
 * the reader's table-of-contents host and the point recharge pages. A JDK HttpServer on 127.0.0.1 answers from the
 * plain data files in stubs/server/data (books, store pages, forever sets, users) and the request; what a user posts
 * (public key, readings, highlights, bookmarks, pings, feedback) is kept in memory until reset(). Billing answers
 * unpaid: every balance is 0 and no redeem code exists, unless test code calls givePoints or registerRedeemCode.
 */
public class BookstoreServer {

    /**
     * Items per page for every paged listing: page n covers indexes (n-1)*2 to n*2-1, so with 5
     * results page 3 holds only index 4 and has no next link.
     */
    private static final int PAGE = 2;
    /**
     * Turns the plain Java values handed to obj into JSON trees; a null value becomes JsonNull.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Hosts whose https URLs routeHosts sends to this server, compared exactly with URL.getHost,
     * so any other subdomain still goes to the JDK's handler.
     */
    private static final List<String> ROUTED_HOSTS =
            Arrays.asList("reader.ebooks.example", "member.bratatro.com", "gateway.bratatro.com");
    /**
     * Key/value pairs read two at a time by reading(): each key a stored reading lacks gets its
     * value parsed as JSON, so "false" and "0" become a boolean and a number, and an empty value
     * becomes an empty string.
     */
    private static final String[] READING_DEFAULTS = {"state", "interesting", "private", "false", "started_at", "",
            "touched_at", "", "ended_at", "", "duration", "0", "progress", "0", "comments_count", "0", "position", "0",
            "position_updated_at", "", "location", "", "rating", "0", "closing_remark", ""};

    /**
     * Null while setDown(true) has the server stopped; base stays set so the same port can be
     * reopened.
     */
    private static HttpServer server;
    /**
     * Null until the first start(); reset checks it to decide whether to reopen, and every cover,
     * banner and permalink URL is built on it.
     */
    private static String base;
    /**
     * Parsed books.json, store.json and users.json; requests change people in place (new users,
     * library items, readings), and reset reloads all three.
     */
    private static JsonObject catalog, store, people;
    /**
     * Access token to user id; tokens never expire and are dropped only by reset.
     */
    private static final Map<String, String> tokens = new HashMap<>();
    /**
     * User id to the RSA key posted to /me/public_key, which must exist before a full epub is
     * served.
     */
    private static final Map<String, PublicKey> keys = new HashMap<>();
    /**
     * Balances by user id; a user with no entry has 0.
     */
    private static final Map<String, Integer> points = new HashMap<>();
    /**
     * Code to the book ids it can unlock; a successful redeem removes the whole entry.
     */
    private static final Map<String, List<String>> redeemCodes = new HashMap<>();
    /**
     * Search-term counts, seeded from store.json's top_keywords and raised by first-page searches
     * that find something.
     */
    private static final Map<String, Integer> keywordCounts = new HashMap<>();
    /**
     * Byte lengths of each book's full epub, built once per id and kept across reset().
     */
    private static final Map<String, Integer> fileSizes = new HashMap<>();
    private static final List<Map<String, String>> feedback = new ArrayList<>();
    private static final List<String> requests = new ArrayList<>();
    /**
     * Shared counter for new library items, readings, highlights and bookmarks; restarts at 100000
     * on reset.
     */
    private static int nextId;
    /**
     * Set once routeHosts has installed its factory, which the JDK accepts only once per JVM;
     * reset leaves it set.
     */
    private static boolean routed;

    /** Starts the server once per JVM and returns its base address. */
    public static synchronized String start() throws IOException {
        // Only the first call resets and opens a port; base is never cleared, so later calls
        // return the same address even while setDown(true) has the server stopped.
        if (base == null) {
            reset();
            open(0);
        }
        return base;
    }

    /** Test hook: takes the server off the network, or brings it back on the same address; reset() brings it back too. */
    public static synchronized void setDown(boolean down) throws IOException {
        if (down && server != null) {
            server.stop(0);
            server = null;
        } else if (!down && server == null) {
            open(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        }
    }

    private static void open(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", BookstoreServer::handle);
        // Daemon threads let the JVM exit while the server still runs; the pool serves exchanges
        // in parallel, but route itself runs one at a time under the class lock.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bookstore-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        // Read back from the bound socket because with port 0 the number is only known after
        // binding.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Test hook: back to the data files, forgetting tokens, keys, points, codes and everything posted. */
    public static synchronized void reset() {
        // A server stopped by setDown(true) is reopened first, so tests that reset start with a
        // live server; before the first start base is null and nothing is opened.
        try {
            if (base != null) setDown(false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        catalog = load("books.json");
        store = load("store.json");
        people = load("users.json");
        tokens.clear();
        keys.clear();
        points.clear();
        redeemCodes.clear();
        feedback.clear();
        requests.clear();
        keywordCounts.clear();
        // Search counts restart from the data file, dropping whatever searches added.
        for (Map.Entry<String, JsonElement> e : store.getAsJsonObject("top_keywords").entrySet())
            keywordCounts.put(e.getKey(), e.getValue().getAsInt());
        nextId = 100000;
    }

    /** Test hook (billing stays unpaid otherwise): adds points to a user's balance. */
    public static synchronized void givePoints(String userId, int amount) {
        // Adds to any existing balance: givePoints(u, 50) twice leaves 100, and a negative amount
        // lowers it.
        points.merge(userId, amount, Integer::sum);
    }

    /** Test hook (every code is refused otherwise): a single-use redeem code for one of the given books. */
    public static synchronized void registerRedeemCode(String code, String... bookIds) {
        // Registering an existing code again replaces its list of books.
        redeemCodes.put(code, new ArrayList<>(Arrays.asList(bookIds)));
    }

    /** Test hook: the path and query of every request since the last reset, in order. */
    public static synchronized List<String> requests() {
        // A copy, so callers can walk it while new requests keep arriving.
        return new ArrayList<>(requests);
    }

    /** Feedback received since the last reset, one map of form fields each. */
    public static synchronized List<Map<String, String>> feedback() {
        // The list is new, but its maps are the posted form maps themselves.
        return new ArrayList<>(feedback);
    }

    /**
     * The host's part for the addresses the app writes out in full: https requests to the reader's TOC host and the
     * recharge hosts go to this server; every other https address keeps the JDK's own handler.
     */
    public static synchronized void routeHosts() throws IOException {
        // URL.setURLStreamHandlerFactory throws if called a second time, so later calls return
        // here.
        if (routed) return;
        routed = true;
        // Made before the factory is installed, so it carries the JDK's own https handler; new
        // URL(plain, spec) reuses a context's handler when the spec has the same protocol, which
        // keeps unrouted requests out of this factory and avoids recursion.
        final URL plain = new URL("https://localhost/");
        // Returning null for other protocols leaves them to the JDK's default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (ROUTED_HOSTS.contains(u.getHost())) return new URL(start() + u.getFile()).openConnection();
                return new URL(plain, u.toExternalForm()).openConnection();
            }
        });
    }

    /**
     * Reads a data file from the classpath under /stubserver/data; the file's top level must be a
     * JSON object.
     */
    private static JsonObject load(String name) {
        return new JsonParser().parse(new InputStreamReader(resource(name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Gives null when no such resource exists, which bytes() passes on.
     */
    private static InputStream resource(String name) {
        return BookstoreServer.class.getResourceAsStream("/stubserver/data/" + name);
    }

    /**
     * Reads the whole resource into memory; a missing file gives null rather than an exception,
     * and route turns that null into not_found.
     */
    private static byte[] bytes(String name) throws IOException {
        InputStream in = resource(name);
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    // ---- HTTP plumbing

    private static class Req {
        /**
         * Filled by handle before route runs; path excludes the query, so route patterns never see
         * it.
         */
        String method, path, rawQuery, token, agent;
        Map<String, String> queryParams, form;
        Matcher matcher;

        /**
         * The method must match exactly and the regex must cover the whole path (matches, not
         * find). The matcher is stored even when the match fails, so group() reads the captures of
         * the last is() call and a route must read its groups straight after its own is().
         */
        boolean is(String method, String regex) {
            if (!this.method.equals(method)) return false;
            matcher = Pattern.compile(regex).matcher(path);
            return matcher.matches();
        }

        String group(int i) {
            return matcher.group(i);
        }

        /**
         * Null when the parameter is absent.
         */
        String query(String key) {
            return queryParams.get(key);
        }

        /**
         * Gives "" for a missing field, so one isEmpty test covers both missing and blank.
         */
        String formField(String key) {
            String value = form.get(key);
            return value == null ? "" : value;
        }
    }

    private static class Reply {
        int code;
        String type;
        byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Splits on & and then on the first =, URL-decoding both halves as UTF-8 (so + becomes a
     * space); pairs with no = are dropped and a repeated key keeps its last value. Example:
     * a=1&b=x%20y&c gives {a=1, b=x y}.
     */
    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            // The raw, still-encoded query is kept so paged() can rebuild next links from it.
            r.rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            r.queryParams = parseForm(r.rawQuery);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The body is read for every method and parsed as a form even for GET.
            for (int n; (n = ex.getRequestBody().read(buffer)) != -1; ) body.write(buffer, 0, n);
            r.form = parseForm(body.toString("UTF-8"));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Token precedence: access_token in the query, then a "Bearer " header (7 characters,
            // so the rest of the header is the token), then access_token in the form.
            r.token = r.queryParams.containsKey("access_token") ? r.query("access_token")
                    : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : r.form.get("access_token");
            r.agent = ex.getRequestHeaders().getFirst("User-Agent");
            // Logging and routing under the class lock orders each request against the others and
            // against the test hooks, which lock the same class.
            synchronized (BookstoreServer.class) {
                requests.add(r.path + "?" + r.rawQuery);
                reply = route(r);
            }
        } catch (NumberFormatException e) {
            reply = json(422, obj("status", 422, "error", "invalid", "description", e.getMessage()));
        } catch (Exception e) {
            reply = json(500, obj("status", 500, "error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // A length of -1 tells HttpServer there is no body (0 would mean chunked); writing the
        // empty array afterwards sends nothing.
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private static Reply json(int code, JsonElement body) {
        // toString keeps the nulls (no time limit, no note) that GSON leaves out
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes alternating keys and values: a JsonElement goes in as it is, anything else goes
     * through GSON.toJsonTree. Example: obj("status", 200, "total", 5) gives
     * {"status":200,"total":5}.
     */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /**
     * The error word doubles as the description: error(404, "not_found") gives
     * {"status":404,"error":"not_found","description":"not_found"}.
     */
    private static Reply error(int code, String error) {
        return json(code, obj("status", code, "error", error, "description", error));
    }

    /**
     * The first matching pattern answers, so everything up to the user check is served without a
     * token and everything after it needs one.
     */
    private static Reply route(Req r) throws Exception {
        // open to anyone
        if (r.is("GET", "/store")) return json(200, storeFront());
        // Two segments, a page type and an id, such as /store/category/all; navigation decides
        // what the pair means.
        if (r.is("GET", "/store/([^/]+)/([^/]+)")) return navigation(r, r.group(1), r.group(2));
        if (r.is("GET", "/search/suggest")) return json(200, suggest(r.query("q")));
        if (r.is("GET", "/search/top_keywords")) return json(200, topKeywords());
        if (r.is("GET", "/search")) return json(200, search(r));
        // The path id is compared with each book's stored author or publisher id; names are not
        // looked up here.
        if (r.is("GET", "/search/(contributors|publishers)/([^/]+)")) {
            String field = r.group(1).equals("contributors") ? "author" : "publisher";
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject b : books()) if (b.get(field).getAsString().equals(r.group(2))) found.add(b);
            return json(200, paged(r, "data", storeBooks(found), null));
        }
        // [^/]+ stops at a slash, so /books/x/preview and /books/x/epub fall through to their own
        // patterns.
        if (r.is("GET", "/books/([^/]+)")) return bookDetail(r.group(1));
        if (r.is("GET", "/books/([^/]+)/preview")) {
            JsonObject b = book(r.group(1));
            if (b == null) return error(404, "not_found");
            // A preview gets half the chapters rounded up (5 give 3, 4 give 2), and Epubs.build is
            // called with no key and no user id.
            int chapters = (b.getAsJsonArray("chapters").size() + 1) / 2;
            return new Reply(200, "application/epub+zip", epub(b, chapters, null, null));
        }
        if (r.is("GET", "/book/toc/full/([^/]+)\\.json")) {
            JsonObject b = book(r.group(1));
            // An id missing from the catalogue falls back to the bundled epub resource, looked up
            // by that id; null from either gives 404.
            JsonObject toc = b != null ? Epubs.toc(b) : Epubs.toc(bytes("bratatro.epub"), r.group(1));
            return toc == null ? error(404, "not_found") : json(200, toc);
        }
        // [\w-]+ allows only word characters and hyphens before .png, so just one file directly
        // inside covers/ or banners/ can be named.
        if (r.is("GET", "/(covers|banners)/([\\w-]+\\.png)")) {
            byte[] png = bytes(r.group(1) + "/" + r.group(2));
            return png == null ? error(404, "not_found") : new Reply(200, "image/png", png);
        }
        // The prepaid-card page and every /login/ path return the same static page, whose hidden
        // result field says point_unpaid; no points change here.
        if (r.is("GET", "/payments/prepaid_card") || r.is("GET", "/login/.*")) {
            return new Reply(200, "text/html; charset=utf-8", ("<html><body><h1>Recharge points</h1>"
                    + "<p>Point recharge is not available here.</p><input type=\"hidden\" name=\"result\" value=\"point_unpaid\">"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        if (r.is("GET", "/redeem/([^/]+)/books")) {
            // Looking a code up does not use it; only POST /redeem removes it. An unknown code
            // still gets HTTP 200, with status 404 in the body.
            List<String> ids = redeemCodes.get(r.group(1));
            if (ids == null) return json(200, obj("status", 404, "description", "This redeem code is not valid."));
            JsonArray data = new JsonArray();
            for (String id : ids) {
                JsonObject b = book(id);
                data.add(obj("title", b.get("title"), "author", author(b), "cover", cover(id), "bratatro_id", id));
            }
            return json(200, obj("status", 200, "data", data));
        }
        if (r.is("POST", "/feedback")) {
            // Both fields must be non-blank after trimming; the whole form, extra fields included,
            // is stored as received.
            if (r.formField("email").trim().isEmpty() || r.formField("content").trim().isEmpty())
                return json(422, obj("status", 422, "error", "invalid", "description", "E-mail and content are required."));
            feedback.add(r.form);
            return json(201, obj("status", 201));
        }
        if (r.is("POST", "/oauth/token")) {
            // The e-mail is trimmed and compared ignoring case, and the password must match
            // exactly; every success mints a fresh token and earlier ones stay valid.
            for (JsonObject u : users()) {
                if (u.get("email").getAsString().equalsIgnoreCase(r.formField("email").trim())
                        && u.get("password").getAsString().equals(r.formField("password")))
                    return json(200, token(u));
            }
            return json(401, obj("error", "invalid_grant", "error_description", "The e-mail or password is wrong."));
        }
        // Both paths share one handler, which tells them apart by how the path ends.
        if (r.is("POST", "/oauth/facebook") || r.is("POST", "/oauth/facebook/agreements")) return facebook(r);

        // the user's own
        JsonObject user = user(r.token);
        if (user == null) return json(401, obj("status", 401, "error", "invalid_token", "description", "Please sign in again."));
        if (r.is("GET", "/me")) return json(200, obj("status", 200, "user", me(user)));
        if (r.is("POST", "/me/public_key")) {
            // Any decoding or key-spec failure gives 422 invalid_key; a valid key replaces the
            // user's earlier one.
            try {
                // Base64 with line breaks
                byte[] der = Base64.getMimeDecoder().decode(r.formField("public_key"));
                keys.put(id(user), KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
            } catch (Exception e) {
                return json(422, obj("status", 422, "error", "invalid_key"));
            }
            return json(200, obj("status", 200));
        }
        if (r.is("GET", "/me/library")) return json(200, library(user, r.query("since")));
        if (r.is("GET", "/me/tags")) return json(200, tags(user));
        if (r.is("GET", "/me/documents")) return json(200, documents(user));
        if (r.is("GET", "/me/points")) return json(200, obj("status", 200, "total", balance(user)));
        // Each stored reading is wrapped as {reading: ...} with its book id, then paged two at a
        // time.
        if (r.is("GET", "/me/readings")) {
            List<JsonElement> items = new ArrayList<>();
            for (JsonElement e : user.getAsJsonArray("readings")) items.add(obj("reading", readingWithBook(e.getAsJsonObject())));
            JsonObject page = paged(r, "items", items, null);
            page.addProperty("status", 200);
            return json(200, page);
        }
        if (r.is("POST", "/redeem")) return redeem(user, r.formField("redeem"), r.formField("bratatro_id"));
        if (r.is("POST", "/purchases")) return json(200, purchase(user, r.formField("bratatro_id")));
        if (r.is("POST", "/forever/free")) return json(200, freePlan(user, r.formField("bratatro_id")));
        if (r.is("GET", "/forever/sets")) return json(200, forever(user, false));
        if (r.is("GET", "/forever/sets/full")) return json(200, forever(user, true));
        // A full epub needs ownership (see owns) and a posted public key, and it carries every
        // chapter, built with that key and the user's id.
        if (r.is("GET", "/books/([^/]+)/epub")) {
            JsonObject b = book(r.group(1));
            // Ownership is checked before the key, so a user with neither gets 404, not 403.
            if (b == null || !owns(user, r.group(1))) return error(404, "not_owned");
            PublicKey key = keys.get(id(user));
            if (key == null) return error(403, "no_public_key");
            return new Reply(200, "application/epub+zip", epub(b, b.getAsJsonArray("chapters").size(), key, id(user)));
        }
        // Every /readings/ path goes to readings(), which checks its own pattern and methods.
        if (r.path.startsWith("/readings/")) return readings(r, user);
        return error(404, "not_found");
    }

    // ---- catalogue and store

    private static List<JsonObject> list(JsonObject root, String key) {
        // The list is new but its objects are the live ones, so changes made through it stay in
        // the loaded data.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static List<JsonObject> books() {
        return list(catalog, "books");
    }

    /**
     * Linear scan by id; null when the book is not in the catalogue.
     */
    private static JsonObject book(String id) {
        for (JsonObject b : books()) if (b.get("id").getAsString().equals(id)) return b;
        return null;
    }

    /**
     * Books store an author id; the display name comes from the catalogue's contributors map.
     */
    private static String author(JsonObject b) {
        return catalog.getAsJsonObject("contributors").get(b.get("author").getAsString()).getAsString();
    }

    private static String publisher(JsonObject b) {
        return catalog.getAsJsonObject("publishers").get(b.get("publisher").getAsString()).getAsString();
    }

    /**
     * Always points at this server's /covers route, whether or not a PNG exists for the id.
     */
    private static String cover(String bookId) {
        return base + "/covers/" + bookId + ".png";
    }

    /**
     * own is always false in store listings, even for books the user holds.
     */
    private static JsonObject storeBook(JsonObject b) {
        return obj("type", "book", "id", b.get("id"), "title", b.get("title"), "author", author(b),
                "publisher", publisher(b), "publication_date", b.get("publication_date"),
                "short_description", b.get("short_description"), "own", false, "covers", obj("medium", cover(id(b))));
    }

    private static List<JsonElement> storeBooks(List<JsonObject> books) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject b : books) out.add(storeBook(b));
        return out;
    }

    /**
     * permalink is the book id itself; 18x is always false.
     */
    private static JsonObject libraryBook(JsonObject b) {
        return obj("id", b.get("id"), "title", b.get("title"), "author", author(b), "publisher", publisher(b),
                "permalink", b.get("id"), "permalink_url", base + "/books/" + id(b), "cover_url", cover(id(b)),
                "publication_date", b.get("publication_date"), "18x", false);
    }

    /**
     * Builds on the store shape: own is dropped and detail fields are added, price_type_02 taking
     * list_price and price_type_04 the selling price. file_size builds the whole epub the first
     * time a book is asked for (see fileSize).
     */
    private static Reply bookDetail(String id) {
        JsonObject b = book(id);
        if (b == null) return json(404, obj("status", 404, "description", "No such book."));
        JsonObject o = storeBook(b);
        o.remove("own");
        for (String key : new String[]{"isbn", "language", "description"}) o.add(key, b.get(key));
        o.addProperty("status", 200);
        o.addProperty("subtitle", "");
        o.add("author_id", b.get("author"));
        o.add("publisher_id", b.get("publisher"));
        o.add("rendition_layout", b.get("layout"));
        o.add("price_type_02", b.get("list_price"));
        o.add("price_type_04", b.get("price"));
        o.addProperty("file_size", fileSize(b));
        return json(200, o);
    }

    /** title and books of a store page, null when there is no such page */
    private static Object[] listing(String type, String id, String sort) {
        String title = null;
        List<JsonObject> found = new ArrayList<>();
        // A page defined in store.json wins over the generic lookups: its own sort replaces the
        // request's, and without a books list it shows the whole catalogue.
        JsonObject page = store.getAsJsonObject("pages").getAsJsonObject(type + "/" + id);
        if (page != null) {
            title = page.get("title").getAsString();
            if (page.has("sort")) sort = page.get("sort").getAsString();
            if (page.has("books")) for (JsonElement e : page.getAsJsonArray("books")) found.add(book(e.getAsString()));
            else found.addAll(books());
        } else if (type.equals("publisher") || type.equals("contributor")) {
            JsonObject names = catalog.getAsJsonObject(type.equals("publisher") ? "publishers" : "contributors");
            if (names.has(id)) title = names.get(id).getAsString();
            for (JsonObject b : books())
                if (b.get(type.equals("publisher") ? "publisher" : "author").getAsString().equals(id)) found.add(b);
        } else if (type.equals("category")) {
            JsonObject category = category(id);
            if (category != null) title = category.get("title").getAsString();
            for (JsonObject b : books()) {
                for (JsonElement c : b.getAsJsonArray("categories")) {
                    JsonObject bc = category(c.getAsString());
                    if (c.getAsString().equals(id) || bc.has("parent") && bc.get("parent").getAsString().equals(id)) {
                        found.add(b);
                        break;
                    }
                }
            }
        }
        // Any other type, or an unknown id, has no title and gives null.
        if (title == null) return null;
        // hot sorts by sales, highest first; new sorts by publication_date text, latest first,
        // which follows the dates when they are written yyyy-MM-dd. Both sorts are stable, so ties
        // keep data order; any other sort keeps data order.
        if ("hot".equals(sort)) found.sort(Comparator.comparingInt((JsonObject b) -> -b.get("sales").getAsInt()));
        if ("new".equals(sort)) found.sort(Comparator.comparing((JsonObject b) -> b.get("publication_date").getAsString()).reversed());
        return new Object[]{title, found};
    }

    /**
     * Null for an unknown category id.
     */
    private static JsonObject category(String id) {
        for (JsonObject c : list(catalog, "categories")) if (c.get("id").getAsString().equals(id)) return c;
        return null;
    }

    private static JsonArray storeFront() {
        JsonArray out = new JsonArray();
        for (JsonElement pe : store.getAsJsonArray("partials")) {
            // deepCopy keeps the store data unchanged, so the absolute URLs and book lists added
            // below go only into this reply and every request starts again from the file's values.
            JsonObject partial = pe.getAsJsonObject().deepCopy();
            String name = partial.get("partial").getAsString();
            untimed(partial);
            for (JsonElement de : partial.getAsJsonArray("data")) {
                JsonObject d = de.getAsJsonObject();
                // Each section, and each item of a banner section, gets null start_time and
                // end_time where the data sets none.
                if (name.startsWith("banner")) untimed(d);
                // Image paths in the data are relative and are made absolute against this server.
                if (d.has("image")) d.addProperty("image", base + "/" + d.get("image").getAsString());
                // Sections named data_* or rank hold a page reference, which is filled in with
                // that page's title, total and all of its books, unpaged.
                if (name.startsWith("data_") || name.equals("rank")) {
                    JsonObject page = d.getAsJsonObject("page");
                    Object[] l = listing(page.get("type").getAsString(), page.get("id").getAsString(), null);
                    @SuppressWarnings("unchecked") List<JsonObject> books = (List<JsonObject>) l[1];
                    d.addProperty("title", (String) l[0]);
                    d.addProperty("total", books.size());
                    d.add("books", GSON.toJsonTree(storeBooks(books)));
                }
            }
            out.add(partial);
        }
        return out;
    }

    /** a section's or banner's times as the app reads them, UTC "yyyy-MM-dd HH:mm:ss"; null where the data sets no limit */
    private static void untimed(JsonObject o) {
        for (String t : new String[]{"start_time", "end_time"}) if (!o.has(t)) o.add(t, JsonNull.INSTANCE);
    }

    private static Reply navigation(Req r, String type, String id) {
        // category/all lists each top-level category with the cover URLs of up to three of its
        // books, in listing order.
        if (type.equals("category") && id.equals("all")) {
            JsonArray out = new JsonArray();
            for (JsonObject c : list(catalog, "categories")) {
                if (c.has("parent")) continue;
                @SuppressWarnings("unchecked") List<JsonObject> books = (List<JsonObject>) listing(type, id(c), null)[1];
                JsonArray images = new JsonArray();
                for (int i = 0; i < Math.min(3, books.size()); i++) images.add(cover(id(books.get(i))));
                out.add(obj("title", c.get("title"), "id", c.get("id"), "data", images));
            }
            return json(200, out);
        }
        Object[] titleAndBooks = listing(type, id, r.query("sort"));
        if (titleAndBooks == null) return error(404, "not_found");
        @SuppressWarnings("unchecked") List<JsonObject> books = (List<JsonObject>) titleAndBooks[1];
        // Passing an empty object as last gives the final page a pagination of {} instead of none.
        JsonObject page = paged(r, "data", storeBooks(books), new JsonObject());
        page.addProperty("title", (String) titleAndBooks[0]);
        page.addProperty("total", books.size());
        // The related-category block always describes a top-level category: a subcategory page
        // climbs to its parent, then lists that parent's children.
        if (type.equals("category")) {
            JsonObject top = category(id);
            if (top.has("parent")) top = category(top.get("parent").getAsString());
            JsonArray child = new JsonArray();
            for (JsonObject c : list(catalog, "categories"))
                if (c.has("parent") && c.get("parent").getAsString().equals(id(top)))
                    child.add(obj("title", c.get("title"), "id", c.get("id")));
            page.add("relateive_categorys", obj("parent", obj("title", top.get("title"), "id", top.get("id")), "child", child));
        }
        return json(200, page);
    }

    /**
     * One page of `all` under `key`; pagination.next is this request with the following page number, and when there
     * is no next page the pagination is `last` (left out when null).
     */
    private static JsonObject paged(Req r, String key, List<JsonElement> all, JsonElement last) {
        // Pages count from 1: with 5 items, page=2 gives indexes 2 and 3 plus a link to page 3,
        // and page 3 gives index 4 and no link. A page of 0 or less starts below index 0 and so
        // gives an empty list.
        int page = r.queryParams.containsKey("page") ? Integer.parseInt(r.query("page")) : 1;
        JsonArray part = new JsonArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(page * PAGE, all.size()); i++) part.add(all.get(i));
        JsonObject o = new JsonObject();
        o.add(key, part);
        if (page * PAGE < all.size()) {
            // Drops every existing page parameter and any & left at the front, keeping the rest of
            // the raw query: q=x&page=2 becomes q=x, and the link ends ?q=x&page=3.
            String query = r.rawQuery.replaceAll("(^|&)page=[^&]*", "").replaceAll("^&", "");
            o.add("pagination", obj("next", base + r.path + "?" + query + (query.isEmpty() ? "" : "&") + "page=" + (page + 1)));
        } else if (last != null) {
            o.add("pagination", last);
        }
        return o;
    }

    /**
     * Title, author name, publisher name and tags are joined with spaces and lowercased, so q must
     * already be lowercase, and a phrase can span two fields, such as a title followed by its
     * author.
     */
    private static boolean matches(JsonObject b, String q) {
        StringBuilder text = new StringBuilder(b.get("title").getAsString()).append(' ').append(author(b))
                .append(' ').append(publisher(b));
        for (JsonElement tag : b.getAsJsonArray("tags")) text.append(' ').append(tag.getAsString());
        return text.toString().toLowerCase().contains(q);
    }

    private static JsonObject search(Req r) {
        // An absent or blank q matches nothing.
        String q = r.query("q") == null ? "" : r.query("q").trim().toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : books()) if (!q.isEmpty() && matches(b, q)) found.add(b);
        // Only a first-page request that finds books adds to the keyword count, under its trimmed
        // lowercase form, so paging through results does not count again.
        if (!found.isEmpty() && !r.queryParams.containsKey("page")) keywordCounts.merge(q, 1, Integer::sum);
        return paged(r, "data", storeBooks(found), null);
    }

    /**
     * Book titles first, then contributor names, then publisher names, each matched as a
     * substring; for names the id is the catalogue key.
     */
    private static JsonArray suggest(String text) {
        String q = text == null ? "" : text.trim().toLowerCase();
        JsonArray out = new JsonArray();
        if (q.isEmpty()) return out;
        for (JsonObject b : books())
            if (b.get("title").getAsString().toLowerCase().contains(q))
                out.add(obj("id", b.get("id"), "type", "book", "value", b.get("title")));
        for (String kind : new String[]{"contributor", "publisher"}) {
            for (Map.Entry<String, JsonElement> e : catalog.getAsJsonObject(kind + "s").entrySet())
                if (e.getValue().getAsString().toLowerCase().contains(q))
                    out.add(obj("id", e.getKey(), "type", kind, "value", e.getValue()));
        }
        return out;
    }

    private static JsonArray topKeywords() {
        List<String> words = new ArrayList<>(keywordCounts.keySet());
        // Highest count first, ties in alphabetical order, with nothing cut off: counts {a=2, b=5,
        // c=2} give b, a, c.
        words.sort(Comparator.comparingInt((String w) -> -keywordCounts.get(w)).thenComparing(w -> w));
        JsonArray out = new JsonArray();
        for (String w : words) out.add(w);
        return out;
    }

    private static int fileSize(JsonObject b) {
        // The full epub is built with no key once per book id and only its length is kept; epub
        // throws checked exceptions, which the lambda has to wrap.
        return fileSizes.computeIfAbsent(id(b), k -> {
            try {
                return epub(b, b.getAsJsonArray("chapters").size(), null, null).length;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static byte[] epub(JsonObject b, int chapters, PublicKey key, String userId) throws Exception {
        // The cover PNG bytes, or null when the book has no cover file, go to Epubs.build along
        // with the author's name.
        return Epubs.build(b, author(b), bytes("covers/" + id(b) + ".png"), chapters, key, userId);
    }

    // ---- users

    private static List<JsonObject> users() {
        // The live users array, which facebook() appends to.
        return list(people, "users");
    }

    private static String id(JsonObject o) {
        return o.get("id").getAsString();
    }

    /**
     * A null or unknown token gives a null id, and no user's id equals null, so the result is
     * null.
     */
    private static JsonObject user(String token) {
        String id = token == null ? null : tokens.get(token);
        for (JsonObject u : users()) if (id(u).equals(id)) return u;
        return null;
    }

    /**
     * 32 hex characters from a random UUID with its dashes removed; each call adds a mapping and
     * none is removed until reset.
     */
    private static JsonObject token(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id(user));
        return obj("access_token", token, "token_type", "bearer");
    }

    /**
     * A known fb_token signs in at once. Otherwise only the newcomer token from users.json is
     * accepted: /oauth/facebook returns the terms, and /agreements, with accepted=true and the
     * matching terms version, creates the user with empty lists and signs them in. After that the
     * token matches the new user, so signing in again takes the first branch.
     */
    private static Reply facebook(Req r) {
        String fbToken = r.formField("fb_token");
        for (JsonObject u : users()) if (u.has("fb_token") && u.get("fb_token").getAsString().equals(fbToken)) return json(200, token(u));
        JsonObject newcomer = people.getAsJsonObject("facebook_new");
        JsonObject agreements = people.getAsJsonObject("agreements");
        if (!newcomer.get("fb_token").getAsString().equals(fbToken))
            return json(401, obj("error", "invalid_token", "error_description", "Facebook sign-in failed."));
        if (r.path.endsWith("/facebook")) return json(200, obj("agreements", agreements));
        if (!r.formField("accepted").equals("true") || !r.formField("version").equals(agreements.get("version").getAsString()))
            return json(401, obj("error", "access_denied", "error_description", "The terms must be accepted to sign in."));
        // deepCopy leaves the facebook_new template in the data untouched.
        JsonObject user = newcomer.getAsJsonObject("user").deepCopy();
        user.addProperty("fb_token", fbToken);
        for (String key : new String[]{"library", "readings", "tags", "documents"}) user.add(key, new JsonArray());
        people.getAsJsonArray("users").add(user);
        return json(200, token(user));
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }

    /**
     * Counts readings by state, where a missing state counts as interesting through reading(), and
     * reports five counts, 0 for any state with none; other states are not reported.
     */
    private static JsonObject me(JsonObject u) {
        Map<String, Integer> states = new HashMap<>();
        for (JsonElement e : u.getAsJsonArray("readings")) states.merge(reading(e.getAsJsonObject()).get("state").getAsString(), 1, Integer::sum);
        // fullname is trimmed so a missing first or last name leaves no stray space; nickname
        // falls back to username, then to "".
        String first = str(u, "firstname", ""), last = str(u, "lastname", "");
        JsonObject o = obj("id", u.get("id"), "username", u.get("username"), "firstname", first, "lastname", last,
                "fullname", (first + " " + last).trim(), "nickname", str(u, "nickname", str(u, "username", "")),
                "country", str(u, "country", ""), "city", str(u, "city", ""), "website", "", "created_at", u.get("created_at"),
                "avatar_url", "", "email", u.get("email"), "permalink_url", base + "/users/" + id(u),
                "followings_count", u.has("followings_count") ? u.get("followings_count") : 0,
                "followers_count", u.has("followers_count") ? u.get("followers_count") : 0);
        for (String state : new String[]{"open", "finished", "reading", "interesting", "abandoned"})
            o.addProperty("books_" + state + "_count", states.getOrDefault(state, 0));
        return o;
    }

    private static int balance(JsonObject user) {
        return points.getOrDefault(id(user), 0);
    }

    /**
     * ISO-8601 UTC with a trailing Z and no fraction of a second, a form time() parses back.
     */
    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** accepts yyyy-MM-ddTHH:mm:ssZ and yyyy-MM-dd HH:mm:ss, both UTC */
    private static Instant time(String text) {
        // The space form gains a T and a Z, so yyyy-MM-dd HH:mm:ss becomes yyyy-MM-ddTHH:mm:ssZ;
        // text that still fails throws DateTimeParseException, which handle reports as 500.
        String t = text.trim().replace(' ', 'T');
        return Instant.parse(t.endsWith("Z") ? t : t + "Z");
    }

    /**
     * Returns the live item, so fields set on it change the user's data.
     */
    private static JsonObject libraryItem(JsonObject user, String bookId) {
        for (JsonElement e : user.getAsJsonArray("library"))
            if (e.getAsJsonObject().get("book").getAsString().equals(bookId)) return e.getAsJsonObject();
        return null;
    }

    /**
     * An item without the flag counts as not archived.
     */
    private static boolean archived(JsonObject item) {
        return item.has("archived") && item.get("archived").getAsBoolean();
    }

    /**
     * end_time must parse through time(); a time strictly before now counts as expired.
     */
    private static boolean expired(JsonObject set) {
        return time(set.get("end_time").getAsString()).isBefore(Instant.now());
    }

    /**
     * Owned through an unarchived library item, or through an unexpired set the user subscribes to
     * that includes the book.
     */
    private static boolean owns(JsonObject user, String bookId) {
        JsonObject item = libraryItem(user, bookId);
        if (item != null && !archived(item)) return true;
        for (JsonObject set : list(store, "forever")) {
            if (!subscribed(user, set) || expired(set)) continue;
            // a set's book is the user's until its item's own end_time ("null": none) has passed
            for (JsonObject i : list(set, "items"))
                if (i.get("book").getAsString().equals(bookId) && (i.get("end_time").getAsString().equals("null") || !expired(i))) return true;
        }
        return false;
    }

    /** puts a book into the user's library with a new reading, both dated now */
    private static void addToLibrary(JsonObject user, String bookId) {
        // An archived item is reused and unarchived, keeping its id; a new item takes the next
        // shared id. added_at and updated_at both become now, so the next library sync reports it
        // as download.
        JsonObject item = libraryItem(user, bookId);
        if (item == null) {
            item = obj("id", nextId++, "book", bookId);
            user.getAsJsonArray("library").add(item);
        }
        item.addProperty("archived", false);
        item.addProperty("added_at", now());
        item.addProperty("updated_at", now());
        // A reading is added only if the book has none, so an earlier reading and its progress
        // survive archiving and buying again.
        if (readingOfBook(user, bookId) == null)
            user.getAsJsonArray("readings").add(obj("id", nextId++, "book", bookId, "started_at", now(), "touched_at", now()));
    }

    /**
     * Comma-joined ids of the user's tags that list this book, in tag order; "" when none do.
     */
    private static String tagsOf(JsonObject user, String bookId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject tag : list(user, "tags"))
            if (tag.getAsJsonArray("books").contains(GSON.toJsonTree(bookId))) ids.add(id(tag));
        return String.join(",", ids);
    }

    /**
     * Without since, every item is listed, archived ones as archive and the rest as download. With
     * since, items updated before it are skipped, and an unarchived item added before it but
     * updated after it is reported as update.
     */
    private static JsonObject library(JsonObject user, String since) {
        JsonArray items = new JsonArray();
        for (JsonObject item : list(user, "library")) {
            String action = archived(item) ? "archive" : "download";
            if (since != null) {
                Instant after = time(since);
                if (time(item.get("updated_at").getAsString()).isBefore(after)) continue;
                // An item with no added_at falls back to updated_at, which has already passed the
                // check above, so it stays download.
                if (!archived(item) && time(str(item, "added_at", item.get("updated_at").getAsString())).isBefore(after))
                    action = "update";
            }
            String bookId = item.get("book").getAsString();
            JsonObject b = book(bookId);
            JsonObject libraryItem = obj("id", item.get("id"), "file_size", fileSize(b), "book", libraryBook(b));
            JsonObject reading = readingOfBook(user, bookId);
            if (reading != null) libraryItem.add("reading", reading(reading));
            items.add(obj("action", action, "tags", tagsOf(user, bookId), "library_item", libraryItem));
        }
        return obj("status", 200, "items", items);
    }

    /**
     * A built-in All tag holding the unarchived books comes first, then the user's own tags as
     * stored, then an Archive tag only when something is archived; both built-in tags use the
     * user's created_at.
     */
    private static JsonObject tags(JsonObject user) {
        JsonArray all = new JsonArray(), archive = new JsonArray(), items = new JsonArray();
        for (JsonObject item : list(user, "library")) (archived(item) ? archive : all).add(item.get("book"));
        items.add(obj("tag", obj("id", "all", "name", "All", "create_time", user.get("created_at"), "count", all.size(), "books", all)));
        for (JsonObject tag : list(user, "tags")) {
            items.add(obj("tag", obj("id", tag.get("id"), "name", tag.get("name"), "create_time", tag.get("create_time"),
                    "count", tag.getAsJsonArray("books").size(), "books", tag.get("books"))));
        }
        if (archive.size() > 0)
            items.add(obj("tag", obj("id", "archive", "name", "Archive", "create_time", user.get("created_at"),
                    "count", archive.size(), "books", archive)));
        return obj("status", 200, "items", items);
    }

    /**
     * Documents are reported as library items with a blank reading; the author is the user's own
     * full name, computed again through me() for each document.
     */
    private static JsonObject documents(JsonObject user) {
        JsonArray items = new JsonArray();
        for (JsonObject d : list(user, "documents")) {
            JsonObject book = obj("id", d.get("id").getAsString(), "title", d.get("title"), "author", me(user).get("fullname"),
                    "publisher", "", "permalink", d.get("id").getAsString(), "permalink_url", base + "/documents/" + id(d),
                    "cover_url", "", "publication_date", "", "18x", false);
            JsonObject reading = obj("id", d.get("id").getAsString(), "position", 0, "location", "", "progress", 0,
                    "state", "", "highlights_count", 0, "comments_count", 0, "private", true, "touched_at", "",
                    "permalink_url", "", "created_at", "", "rating", 0, "duration", "0", "ended_at", "", "started_at", "",
                    "position_updated_at", "");
            items.add(obj("tags", "", "action", "download", "library_item", obj("id", d.get("id"), "archive", false,
                    "file_size", d.get("file_size"), "source_extension", d.get("source_extension"),
                    "rendition", obj("layout", "reflowable"), "book", book, "reading", reading)));
        }
        return obj("status", 200, "items", items);
    }

    // ---- readings, highlights, bookmarks, pings

    private static JsonObject readingOfBook(JsonObject user, String bookId) {
        // First reading for the book, or null.
        for (JsonObject r : list(user, "readings")) if (r.get("book").getAsString().equals(bookId)) return r;
        return null;
    }

    /** a stored reading in the shape the parsers read, missing fields at their defaults */
    private static JsonObject reading(JsonObject r) {
        JsonObject o = obj("id", r.get("id"));
        for (int i = 0; i < READING_DEFAULTS.length; i += 2) {
            String key = READING_DEFAULTS[i];
            // Empty defaults are parsed from "" so they come out as empty strings; the others
            // parse to their JSON types.
            o.add(key, r.has(key) ? r.get(key) : new JsonParser().parse(READING_DEFAULTS[i + 1].isEmpty() ? "\"\"" : READING_DEFAULTS[i + 1]));
        }
        o.addProperty("permalink_url", base + "/readings/" + id(r));
        // Counts the highlights stored on the reading.
        o.addProperty("highlights_count", r.has("highlights") ? r.getAsJsonArray("highlights").size() : 0);
        return o;
    }

    private static JsonObject readingWithBook(JsonObject r) {
        JsonObject o = reading(r);
        o.add("book", obj("id", r.get("book")));
        return o;
    }

    /** a reading changed: it and its library item are dated now, so the next incremental sync carries it */
    private static void touch(JsonObject user, JsonObject reading) {
        // touched_at changes even when the book has no library item, as for a book held only
        // through a set.
        reading.addProperty("touched_at", now());
        JsonObject item = libraryItem(user, reading.get("book").getAsString());
        if (item == null) return;
        // added_at is pinned to the old updated_at before that moves on, so library(since) can
        // tell that the item already existed and report it as update rather than download.
        if (!item.has("added_at")) item.add("added_at", item.get("updated_at"));
        item.addProperty("updated_at", now());
    }

    /**
     * An empty annotation makes a plain highlight with a null annotation, and any text makes it a
     * note; permalink is the entry's id.
     */
    private static JsonObject highlight(JsonObject h) {
        String annotation = str(h, "annotation", "");
        return obj("id", h.get("id"), "position", h.get("position"), "content", h.get("content"),
                "highlighted_at", h.get("highlighted_at"), "permalink", id(h), "permalink_url", base + "/highlights/" + id(h),
                "type", annotation.isEmpty() ? "highlight" : "note", "annotation", annotation.isEmpty() ? JsonNull.INSTANCE : annotation, "comments_count", 0,
                "likes_count", 0, "locators", obj("mid", h.get("content"), "location", h.get("location"),
                        "spineItemIndex", h.get("spine_index")));
    }

    /**
     * device is the User-Agent recorded when the bookmark was posted, or "".
     */
    private static JsonObject bookmark(JsonObject b) {
        return obj("id", b.get("id"), "position", b.get("position"), "content", b.get("content"),
                "bookmarked_at", b.get("bookmarked_at"), "device", str(b, "device", ""), "permalink", id(b), "likes_count", 0,
                "locators", obj("title", b.get("title"), "location", b.get("location"), "mid", b.get("content"),
                        "position", b.get("position"), "spineItemIndex", b.get("spine_index")));
    }

    private static Reply readings(Req r, JsonObject user) {
        // Matches /readings/{id}, optionally followed by /highlights, /bookmarks or /pings and
        // then an item id; passing r.method as the method means only the path decides here.
        if (!r.is(r.method, "/readings/(\\d+)(?:/(highlights|bookmarks|pings)(?:/(\\d+))?)?")) return error(404, "not_found");
        JsonObject reading = null;
        // Only the user's own readings are searched, so another user's reading id gives 404.
        for (JsonObject each : list(user, "readings")) if (id(each).equals(r.group(1))) reading = each;
        if (reading == null) return error(404, "not_found");
        String kind = r.group(2);
        if (kind == null) {
            // Each non-empty field is applied; closing_remark is applied whenever it is present,
            // even empty, so it can be cleared, and finished_at is stored as ended_at.
            if (!r.method.equals("PUT")) return error(405, "method_not_allowed");
            if (!r.formField("reading[state]").isEmpty()) reading.addProperty("state", r.formField("reading[state]"));
            if (!r.formField("reading[finished_at]").isEmpty()) reading.addProperty("ended_at", r.formField("reading[finished_at]"));
            if (!r.formField("reading[rating]").isEmpty()) reading.addProperty("rating", Integer.parseInt(r.formField("reading[rating]")));
            if (r.form.containsKey("reading[closing_remark]")) reading.addProperty("closing_remark", r.formField("reading[closing_remark]"));
            touch(user, reading);
            return json(200, obj("status", 200, "reading", readingWithBook(reading)));
        }
        if (kind.equals("pings")) {
            if (!r.method.equals("POST")) return error(405, "method_not_allowed");
            // progress and duration must parse, else 422; progress is written as both progress and
            // position, and duration adds to the running total, so a stored 120 plus a ping of 30
            // gives 150.
            double progress = Double.parseDouble(r.formField("ping[progress]"));
            int duration = Integer.parseInt(r.formField("ping[duration]"));
            reading.addProperty("progress", progress);
            reading.addProperty("position", progress);
            reading.addProperty("location", r.formField("ping[location]"));
            // reading() supplies 0 when no duration is stored yet.
            reading.addProperty("duration", reading(reading).get("duration").getAsInt() + duration);
            reading.addProperty("position_updated_at", now());
            // started_at comes from the ping only while the reading has none.
            if (str(reading, "started_at", "").isEmpty()) reading.addProperty("started_at", r.formField("ping[started_at]"));
            String state = reading(reading).get("state").getAsString();
            // The first ping moves an interesting or open reading to reading; other states stay as
            // they are.
            if (state.equals("interesting") || state.equals("open")) reading.addProperty("state", "reading");
            if (!reading.has("pings")) reading.add("pings", new JsonArray());
            // The ping's whole form is kept on the reading.
            reading.getAsJsonArray("pings").add(GSON.toJsonTree(r.form));
            touch(user, reading);
            return json(201, obj("status", 201));
        }
        // highlights gives highlight and bookmarks gives bookmark, used as the form-field prefix
        // and as the reply key.
        String one = kind.substring(0, kind.length() - 1);
        // The empty array is added even for a GET, so from then on the reading carries it.
        if (!reading.has(kind)) reading.add(kind, new JsonArray());
        JsonArray stored = reading.getAsJsonArray(kind);
        if (r.group(3) != null) {
            // An item id allows only DELETE; ids are compared as strings.
            if (!r.method.equals("DELETE")) return error(405, "method_not_allowed");
            for (int i = 0; i < stored.size(); i++) {
                if (id(stored.get(i).getAsJsonObject()).equals(r.group(3))) {
                    stored.remove(i);
                    touch(user, reading);
                    return json(200, obj("status", 200));
                }
            }
            return error(404, "not_found");
        }
        if (r.method.equals("POST")) {
            // The timestamp key is one + "ed_at", that is highlighted_at or bookmarked_at;
            // spine_index and position must parse, else 422.
            JsonObject entry = obj("id", nextId++, "location", r.formField(one + "[location]"), "content", r.formField(one + "[content]"),
                    "spine_index", Integer.parseInt(r.formField(one + "[spine_index]")),
                    "position", Double.parseDouble(r.formField(one + "[position]")), one + "ed_at", now());
            if (one.equals("highlight")) entry.addProperty("annotation", r.formField("highlight[annotation]"));
            else {
                entry.addProperty("title", r.formField("bookmark[title]"));
                // A bookmark records the request's User-Agent as its device.
                entry.addProperty("device", r.agent == null ? "" : r.agent);
            }
            stored.add(entry);
            touch(user, reading);
            return json(201, obj("status", 201, one, one.equals("highlight") ? highlight(entry) : bookmark(entry)));
        }
        if (!r.method.equals("GET")) return error(405, "method_not_allowed");
        List<JsonElement> items = new ArrayList<>();
        for (JsonElement e : stored) {
            JsonObject entry = e.getAsJsonObject();
            items.add(obj(one, one.equals("highlight") ? highlight(entry) : bookmark(entry)));
        }
        // An empty list ends with pagination false, a non-empty one with {} on its last page.
        JsonObject page = paged(r, "items", items, items.isEmpty() ? GSON.toJsonTree(false) : new JsonObject());
        page.addProperty("status", 200);
        return json(200, page);
    }

    // ---- forever sets, points, purchases, redeem codes

    private static boolean subscribed(JsonObject user, JsonObject set) {
        // The user's forever array holds set ids and contains compares JSON values, so a string id
        // does not match a numeric one.
        return user.has("forever") && user.getAsJsonArray("forever").contains(set.get("id"));
    }

    /**
     * The short form gives each set with its sales plans; the full form gives each set item with
     * its book, file size and, when there is one, the user's reading. Expired sets are listed too,
     * every item is marked download, and a null banner stays null.
     */
    private static JsonObject forever(JsonObject user, boolean full) {
        JsonArray items = new JsonArray();
        for (JsonObject set : list(store, "forever")) {
            JsonObject o = obj("id", set.get("id"), "title", set.get("title"), "content", set.get("content"),
                    "end_time", set.get("end_time"), "subscribed", subscribed(user, set),
                    "banner", set.get("banner").isJsonNull() ? JsonNull.INSTANCE : base + "/" + set.get("banner").getAsString());
            if (!full) o.add("sales_plans", set.get("plans"));
            else {
                JsonArray books = new JsonArray();
                for (JsonObject i : list(set, "items")) {
                    String bookId = i.get("book").getAsString();
                    JsonObject b = book(bookId);
                    JsonObject item = obj("id", i.get("id"), "sort", i.get("sort"), "tag", i.get("tag"),
                            "new_arrive", i.get("new_arrive"), "popular", i.get("popular"), "start_time", i.get("start_time"),
                            "end_time", i.get("end_time"), "file_size", fileSize(b), "book", libraryBook(b));
                    JsonObject reading = readingOfBook(user, bookId);
                    if (reading != null) item.add("reading", reading(reading));
                    books.add(obj("action", "download", "tags", i.get("tag"), "set_item", item));
                }
                o.add("items", books);
            }
            items.add(obj("set", o));
        }
        return obj("status", 200, "items", items);
    }

    /** the forever set and plan selling `saleId`, or null */
    private static JsonObject[] plan(String saleId) {
        // The first plan, across all sets, whose id equals saleId.
        for (JsonObject set : list(store, "forever"))
            for (JsonObject plan : list(set, "plans"))
                if (plan.get("bratatro_id").getAsString().equals(saleId)) return new JsonObject[]{set, plan};
        return null;
    }

    /**
     * Subscribing twice adds the set id only once.
     */
    private static void subscribe(JsonObject user, JsonObject set) {
        if (!user.has("forever")) user.add("forever", new JsonArray());
        if (!subscribed(user, set)) user.getAsJsonArray("forever").add(set.get("id"));
    }

    /**
     * Only an unexpired plan priced 0 subscribes, and it costs no points; refusals come back
     * inside an HTTP 200 body.
     */
    private static JsonObject freePlan(JsonObject user, String saleId) {
        JsonObject[] found = plan(saleId);
        if (found == null) return obj("status", 404, "error", "not_found");
        if (expired(found[0])) return obj("status", 400, "error", "expired");
        if (found[1].get("sell_price").getAsInt() != 0) return obj("status", 400, "error", "price");
        subscribe(user, found[0]);
        return obj("status", 200);
    }

    /**
     * saleId may be a book id or a plan id, and a book wins when both match. Price 0 is refused
     * here, so free plans go through /forever/free. With a balance of 300 and a price of 120, the
     * balance becomes 180 and the book is added; with 100, the reply is moo_point with total 100.
     */
    private static JsonObject purchase(JsonObject user, String saleId) {
        JsonObject b = book(saleId);
        JsonObject[] found = plan(saleId);
        if (b == null && found == null) return obj("status", 404, "error", "not_found");
        if (found != null && expired(found[0])) return obj("status", 400, "error", "expired");
        int price = b != null ? b.get("price").getAsInt() : found[1].get("sell_price").getAsInt();
        if (price == 0) return obj("status", 400, "error", "price");
        JsonObject item = b == null ? null : libraryItem(user, saleId);
        // A book counts as owned only through its own unarchived library item, so one held only
        // through a set can still be bought; a plan counts as owned once subscribed.
        if (b != null ? item != null && !archived(item) : subscribed(user, found[0]))
            return obj("status", 400, "error", "owned_book");
        if (balance(user) < price) return obj("status", 400, "error", "moo_point", "total", balance(user));
        points.put(id(user), balance(user) - price);
        if (b != null) addToLibrary(user, saleId);
        else subscribe(user, found[0]);
        return obj("status", 200, "total", balance(user));
    }

    /**
     * The code must list the chosen book, and a book already held unarchived is refused without
     * using up the code. Success removes the whole code, so its other books can no longer be
     * redeemed; an archived book can be redeemed back.
     */
    private static Reply redeem(JsonObject user, String code, String bookId) {
        List<String> ids = redeemCodes.get(code);
        if (ids == null || !ids.contains(bookId)) return json(404, obj("status", 404, "description", "This redeem code is not valid."));
        JsonObject item = libraryItem(user, bookId);
        if (item != null && !archived(item)) return json(404, obj("status", 404, "description", "This book is already in your library."));
        redeemCodes.remove(code);
        addToLibrary(user, bookId);
        return json(200, obj("status", 200));
    }
}
