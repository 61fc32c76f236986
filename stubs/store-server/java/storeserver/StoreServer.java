// Stand-in for the store server (catalogue, accounts, downloads, billing and card payments), on loopback; its data is in stubs/store-server/data.
package storeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The store server the app talks to, with the paths README's "Store server stand-in" lists.
 * Purchases and payments are billing: they are refused (unpaid / declined) unless the caller of
 * setBillingPaid(true) allows them.
 */
public class StoreServer {

    public static final String DATA_DIR_PROPERTY = "bookland.store.data";
    public static final int DEFAULT_PORT = 8093;
    private static final String ROOT = "/store";
    private static final String PRICE_CURRENCY = "USD";

    private final HttpServer http;
    private final File dataDir;
    private final String base;
    private volatile boolean billingPaid;
    private volatile int tokenLifetimeSeconds = 3600;

    private final JsonObject catalogue;
    private final Map<String, JsonObject> books = new LinkedHashMap<String, JsonObject>();
    private final Map<Long, JsonObject> files = new HashMap<Long, JsonObject>();
    private final Map<Long, String> fileBook = new HashMap<Long, String>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
    private final AtomicInteger counter = new AtomicInteger(1);

    private static class User {
        String email, password, username, currency;
        double balance;
        Set<String> owned = new HashSet<String>();
        JsonArray cards;
    }

    private static class Session {
        String email;
        long expires;
    }

    private static class Order {
        String id, email, currency, card, status = "pending";
        double amount;
        boolean remember, threeDsDone;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) with the data in stubs/store-server/data or the bookland.store.data property. */
    public static StoreServer start(int port) throws IOException {
        File dir = new File(System.getProperty(DATA_DIR_PROPERTY, "stubs/store-server/data"));
        StoreServer server = new StoreServer(dir, port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Store server stand-in at " + server.getBaseUrl());
    }

    private StoreServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        catalogue = read("catalogue.json").getAsJsonObject();
        for (JsonElement e : catalogue.getAsJsonArray("books")) {
            addBook(e.getAsJsonObject());
        }
        JsonObject pd = catalogue.getAsJsonObject("public_domain");
        for (int i = 1; i <= pd.get("count").getAsInt(); i++) {
            JsonObject b = new JsonObject();
            b.addProperty("id", "pd" + i);
            b.add("lang", pd.get("lang"));
            b.addProperty("title", String.format(Locale.US, pd.get("title").getAsString(), i));
            JsonArray authors = new JsonArray();
            authors.add(pd.get("author"));
            b.add("authors", authors);
            b.addProperty("price", 0);
            JsonArray cats = new JsonArray();
            cats.add(pd.get("category"));
            b.add("categories", cats);
            b.addProperty("popularity", 0);
            b.addProperty("date", LocalDate.of(2001, 1, 1).plusDays(i).toString());
            JsonObject f = new JsonObject();
            f.addProperty("id", pd.get("first_file_id").getAsLong() + i);
            f.addProperty("format", "epub");
            f.add("file", pd.get("file"));
            JsonArray fl = new JsonArray();
            fl.add(f);
            b.add("files", fl);
            addBook(b);
        }
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            User user = new User();
            user.email = u.get("email").getAsString();
            user.password = u.get("password").getAsString();
            user.username = u.get("username").getAsString();
            user.balance = u.getAsJsonObject("balance").get("amount").getAsDouble();
            user.currency = u.getAsJsonObject("balance").get("currency").getAsString();
            for (JsonElement id : u.getAsJsonArray("owned")) {
                user.owned.add(id.getAsString());
            }
            user.cards = u.getAsJsonArray("cards");
            users.put(user.email, user);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext(ROOT, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (RuntimeException e) {
                    send(ex, 500, status(e.toString()));
                } finally {
                    ex.close();
                }
            }
        });
        base = "http://127.0.0.1:" + http.getAddress().getPort() + ROOT;
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Billing stand-in: purchases and payments succeed only while this is set. */
    public void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    public void setTokenLifetimeSeconds(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private void addBook(JsonObject b) {
        String id = b.get("id").getAsString();
        books.put(id, b);
        for (JsonElement f : b.getAsJsonArray("files")) {
            long fid = f.getAsJsonObject().get("id").getAsLong();
            files.put(fid, f.getAsJsonObject());
            fileBook.put(fid, id);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post) {
            q.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String lang = languageOf(q.get("lang"));
        String[] p = path.split("/");
        if (path.equals("/startpage")) {
            send(ex, 200, startPage(lang, user(ex)));
        } else if (path.equals("/books")) {
            send(ex, 200, category("Books", path, filter(lang, null), q, user(ex)));
        } else if (path.equals("/categories")) {
            JsonArray list = new JsonArray();
            for (JsonElement c : catalogue.getAsJsonArray("categories")) {
                list.add(categoryRef(c.getAsJsonObject().get("id").getAsString(), lang));
            }
            send(ex, 200, list);
        } else if (p.length == 3 && p[1].equals("categories")) {
            JsonObject ref = categoryRef(p[2], lang);
            send(ex, 200, category(ref.get("name").getAsString(), path, filter(lang, p[2]), q, user(ex)));
        } else if (path.equals("/my/books")) {
            User u = requireUser(ex);
            if (u != null) {
                List<JsonObject> owned = new ArrayList<JsonObject>();
                for (JsonObject b : books.values()) {
                    if (u.owned.contains(b.get("id").getAsString())) {
                        owned.add(b);
                    }
                }
                send(ex, 200, category("My books", path, owned, q, u));
            }
        } else if (p.length == 3 && p[1].equals("items") && books.containsKey(p[2])) {
            send(ex, 200, item(books.get(p[2]), user(ex), true));
        } else if (p.length == 4 && p[1].equals("items") && p[3].equals("purchase") && post) {
            purchase(ex, books.get(p[2]));
        } else if (path.equals("/auth/token") && post) {
            token(ex, q.get("username"), q.get("password"));
        } else if (path.equals("/account")) {
            User u = requireUser(ex);
            if (u != null) {
                JsonObject jo = new JsonObject();
                jo.addProperty("username", u.username);
                jo.add("balance", money(u.balance, u.currency));
                jo.addProperty("deposit_url", base + "/deposit");
                send(ex, 200, jo);
            }
        } else if (path.equals("/account/cards")) {
            User u = requireUser(ex);
            if (u != null) {
                send(ex, 200, u.cards);
            }
        } else if (path.equals("/payments/currencies")) {
            User u = requireUser(ex);
            if (u != null) {
                JsonObject c = catalogue.getAsJsonObject("currencies");
                JsonObject jo = new JsonObject();
                jo.addProperty("user_currency", u.currency);
                jo.add("fallback_currency", c.get("fallback"));
                jo.add("currencies", c.get("list"));
                send(ex, 200, jo);
            }
        } else if (path.equals("/payments") && post) {
            preparePayment(ex, q);
        } else if (p.length == 3 && p[1].equals("payments") && orders.containsKey(p[2])) {
            if (requireUser(ex) != null) {
                JsonObject jo = new JsonObject();
                jo.addProperty("status", orders.get(p[2]).status);
                send(ex, 200, jo);
            }
        } else if (p.length == 4 && p[1].equals("payments") && p[3].equals("3ds") && orders.containsKey(p[2])) {
            if (requireUser(ex) != null) {
                Order o = orders.get(p[2]);
                JsonObject jo = new JsonObject();
                jo.add("api_url", o.threeDsDone ? new Gson().toJsonTree(base + "/payonline/3ds/" + o.id) : JsonNull.INSTANCE);
                jo.addProperty("declined", "declined".equals(o.status));
                send(ex, 200, jo);
            }
        } else if (p.length == 4 && p[1].equals("payonline") && orders.containsKey(p[3]) && post) {
            pay(ex, orders.get(p[3]), p[2].equals("3ds"), q);
        } else if (path.equals("/acs")) {
            String html = "<html><body><form method=\"post\" action=\"" + ROOT + "/acs/confirm\">"
                    + "<input type=\"hidden\" name=\"MD\" value=\"" + q.get("MD") + "\"/>"
                    + "<input type=\"hidden\" name=\"TermUrl\" value=\"" + q.get("TermUrl") + "\"/>"
                    + "<p>3-D Secure check</p><button type=\"submit\">Confirm</button></form></body></html>";
            sendBytes(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
        } else if (path.equals("/acs/confirm") && post && orders.containsKey(q.get("MD"))) {
            orders.get(q.get("MD")).threeDsDone = true;
            ex.getResponseHeaders().set("Location", q.get("TermUrl") + "?MD=" + q.get("MD"));
            ex.sendResponseHeaders(302, -1);
        } else if (p.length == 3 && (p[1].equals("download") || p[1].equals("free"))) {
            download(ex, Long.parseLong(p[2]), p[1].equals("download"));
        } else if (p.length == 3 && p[1].equals("samples") && books.containsKey(p[2]) && books.get(p[2]).has("sample")) {
            String name = books.get(p[2]).get("sample").getAsString();
            sendFile(ex, name, "application/epub+zip");
        } else if (p.length == 3 && p[1].equals("covers")) {
            cover(ex, p[2], q);
        } else {
            send(ex, 404, status("Not found: " + path));
        }
    }

    private String languageOf(String lang) {
        for (JsonElement l : catalogue.getAsJsonArray("languages")) {
            if (l.getAsJsonObject().get("id").getAsString().equals(lang)) {
                return lang;
            }
        }
        return "eng";
    }

    private JsonObject categoryRef(String id, String lang) {
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsString().equals(id)) {
                JsonObject ref = new JsonObject();
                ref.add("name", c.getAsJsonObject("names").get(lang));
                ref.addProperty("path", "/categories/" + id);
                return ref;
            }
        }
        throw new IllegalArgumentException("no category " + id);
    }

    private List<JsonObject> filter(String lang, String categoryId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject b : books.values()) {
            if (b.get("lang").getAsString().equals(lang)
                    && (categoryId == null || b.getAsJsonArray("categories").contains(new Gson().toJsonTree(categoryId)))) {
                list.add(b);
            }
        }
        return list;
    }

    private static void sort(List<JsonObject> list, String sort, boolean desc) {
        Comparator<JsonObject> c = "date".equals(sort)
                ? Comparator.comparing((JsonObject b) -> b.get("date").getAsString())
                : Comparator.comparingInt((JsonObject b) -> b.get("popularity").getAsInt());
        list.sort(desc ? c.reversed() : c);
    }

    private JsonObject page(List<JsonObject> list, int offset, int limit, User u) {
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            items.add(item(list.get(i), u, false));
        }
        JsonObject page = new JsonObject();
        page.addProperty("total_count", list.size());
        page.add("items", items);
        return page;
    }

    private JsonObject category(String name, String path, List<JsonObject> list, Map<String, String> q, User u) {
        sort(list, q.get("sort"), "desc".equals(q.get("direction")));
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("path", path);
        c.add("items", page(list, intParam(q, "offset", 0), intParam(q, "limit", 50), u));
        return c;
    }

    private JsonObject startPage(String lang, User u) {
        JsonObject sp = new JsonObject();
        sp.add("content_languages", catalogue.get("languages"));
        JsonArray lists = new JsonArray();
        JsonArray titles = catalogue.getAsJsonObject("book_list_titles").getAsJsonArray(lang);
        String[] sorts = { "popular", "date" };
        for (int i = 0; i < 2; i++) {
            List<JsonObject> list = filter(lang, null);
            sort(list, sorts[i], true);
            JsonObject bl = new JsonObject();
            bl.add("title", titles.get(i));
            bl.add("items", page(list, 0, 20, u));
            lists.add(bl);
        }
        sp.add("book_lists", lists);
        if (u != null) {
            sp.add("balance", money(u.balance, u.currency));
            sp.addProperty("username", u.username);
        }
        return sp;
    }

    private JsonObject item(JsonObject b, User u, boolean details) {
        String id = b.get("id").getAsString();
        boolean owned = u != null && u.owned.contains(id);
        boolean free = b.get("price").getAsDouble() == 0;
        JsonObject it = new JsonObject();
        it.addProperty("id", id);
        it.add("title", b.get("title"));
        it.addProperty("acquired", owned);
        JsonArray contributors = new JsonArray();
        for (JsonElement a : b.getAsJsonArray("authors")) {
            JsonObject c = new JsonObject();
            c.add("name", a);
            contributors.add(c);
        }
        it.add("contributors", contributors);
        it.add("price", money(price(b, u), u != null ? u.currency : PRICE_CURRENCY));
        it.addProperty("picture_list", base + "/covers/" + id + ".png");
        JsonArray fl = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            long fid = f.get("id").getAsLong();
            JsonObject fo = new JsonObject();
            fo.addProperty("id", fid);
            fo.addProperty("size", new File(new File(dataDir, "books"), f.get("file").getAsString()).length());
            fo.add("filename", f.get("file"));
            fo.addProperty("caption", f.get("format").getAsString().toUpperCase(Locale.US));
            JsonObject format = new JsonObject();
            format.addProperty("id", f.get("format").getAsString().equals("epub") ? 1 : 2);
            format.add("short_name", f.get("format"));
            fo.add("format", format);
            if (free) {
                fo.addProperty("direct_download_url", base + "/free/" + fid);
            }
            if (owned || free) {
                fo.addProperty("url", base + "/download/" + fid);
            }
            fl.add(fo);
        }
        it.add("files", fl);
        if (details) {
            JsonArray langs = new JsonArray();
            for (JsonElement l : catalogue.getAsJsonArray("languages")) {
                if (l.getAsJsonObject().get("id").getAsString().equals(b.get("lang").getAsString())) {
                    langs.add(l);
                }
            }
            it.add("languages", langs);
            JsonArray cats = new JsonArray();
            for (JsonElement c : b.getAsJsonArray("categories")) {
                cats.add(categoryRef(c.getAsString(), b.get("lang").getAsString()));
            }
            it.add("categories", cats);
            it.addProperty("sample", b.has("sample") ? base + "/samples/" + id : "");
            it.addProperty("sellable", !free);
            it.addProperty("picture_details", base + "/covers/" + id + ".png?size=big");
            for (String[] k : new String[][] { { "description", "description" }, { "isbn", "isbn" },
                    { "publisher", "publisher" }, { "year", "publication_year" }, { "pages", "number_of_pages" } }) {
                if (b.has(k[0])) {
                    it.add(k[1], b.get(k[0]));
                }
            }
        }
        return it;
    }

    /** A book's price, which the catalogue gives in PRICE_CURRENCY, in the user's currency, to the cent. */
    private double price(JsonObject b, User u) {
        double price = b.get("price").getAsDouble();
        return u == null ? price : Math.round(price * rate(PRICE_CURRENCY) / rate(u.currency) * 100) / 100.0;
    }

    private static JsonObject money(double amount, String currency) {
        JsonObject m = new JsonObject();
        m.addProperty("amount", Math.round(amount * 100) / 100.0);
        m.addProperty("currency", currency);
        return m;
    }

    private void token(HttpExchange ex, String email, String password) throws IOException {
        User u = email != null ? users.get(email) : null;
        if (u == null) {
            send(ex, 404, status("User " + email + " not found"));
        } else if (!u.password.equals(password)) {
            send(ex, 401, status("Wrong password"));
        } else {
            Session s = new Session();
            s.email = email;
            s.expires = System.currentTimeMillis() + tokenLifetimeSeconds * 1000L;
            String token = UUID.randomUUID().toString();
            sessions.put(token, s);
            JsonObject jo = new JsonObject();
            jo.addProperty("access_token", token);
            jo.addProperty("expires_in", tokenLifetimeSeconds);
            send(ex, 200, jo);
        }
    }

    /** The signed-in user of a request with a live token, or null. */
    private User user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        Session s = sessions.get(auth.substring(7));
        return s != null && s.expires > System.currentTimeMillis() ? users.get(s.email) : null;
    }

    private User requireUser(HttpExchange ex) throws IOException {
        User u = user(ex);
        if (u == null) {
            send(ex, 401, status("Unauthorized"));
        }
        return u;
    }

    private void purchase(HttpExchange ex, JsonObject b) throws IOException {
        User u = requireUser(ex);
        if (u == null) {
            return;
        }
        if (b == null) {
            send(ex, 404, status("No such item"));
            return;
        }
        String id = b.get("id").getAsString();
        double price = price(b, u);
        if (!u.owned.contains(id) && price > 0) {
            if (!billingPaid || u.balance < price) {
                send(ex, 402, status("Insufficient funds"));
                return;
            }
            u.balance -= price;
        }
        u.owned.add(id);
        send(ex, 200, item(b, u, true));
    }

    private void download(HttpExchange ex, long fileId, boolean authorised) throws IOException {
        JsonObject f = files.get(fileId);
        if (f == null) {
            send(ex, 404, status("No such file"));
            return;
        }
        JsonObject b = books.get(fileBook.get(fileId));
        boolean free = b.get("price").getAsDouble() == 0;
        if (authorised) {
            User u = requireUser(ex);
            if (u == null) {
                return;
            }
            if (!free && !u.owned.contains(b.get("id").getAsString())) {
                send(ex, 403, status("Not purchased"));
                return;
            }
        } else if (!free) {
            send(ex, 403, status("Not free"));
            return;
        }
        String type = f.has("type") ? f.get("type").getAsString()
                : f.get("format").getAsString().equals("fb2") ? "application/x-fictionbook+xml" : "application/epub+zip";
        sendFile(ex, f.get("file").getAsString(), type);
    }

    private void preparePayment(HttpExchange ex, Map<String, String> q) throws IOException {
        User u = requireUser(ex);
        if (u == null) {
            return;
        }
        Order o = new Order();
        o.id = "order" + counter.getAndIncrement();
        o.email = u.email;
        o.amount = Double.parseDouble(q.get("amount"));
        o.currency = q.get("currency");
        o.remember = "true".equals(q.get("remember_card"));
        orders.put(o.id, o);
        JsonObject jo = new JsonObject();
        jo.addProperty("api_url", base + "/payonline/pay/" + o.id);
        jo.addProperty("order_id", o.id);
        send(ex, 200, jo);
    }

    /**
     * The payment service: a 3-D Secure card asks for its check first; otherwise it pays only when
     * billing is set paid. Unpaid, a new card is declined and a saved card's order stays unpaid.
     */
    private void pay(HttpExchange ex, Order o, boolean after3ds, Map<String, String> q) throws IOException {
        String card = q.get("card_number");
        String txn = String.valueOf(counter.getAndIncrement());
        String reply;
        if (!after3ds && card != null && catalogue.getAsJsonArray("three_ds_cards").contains(new Gson().toJsonTree(card))) {
            o.card = card;
            reply = "result=error&code=6001&status=Pending&id=" + txn + "&pareq=" + enc("PAREQ-" + o.id) + "&pd=" + enc(o.id)
                    + "&acsurl=" + enc(base + "/acs");
        } else if (billingPaid) {
            User u = users.get(o.email);
            u.balance += o.amount * rate(o.currency) / rate(u.currency);
            // The payment after a 3-D Secure check names no card: the order keeps the one checked.
            String number = card != null ? card : o.card;
            if (o.remember && number != null && number.length() >= 4) {
                JsonObject saved = new JsonObject();
                saved.addProperty("id", counter.getAndIncrement());
                saved.addProperty("label", number.substring(0, 4) + "********" + number.substring(number.length() - 4));
                u.cards.add(saved);
            }
            o.status = "paid";
            reply = "result=ok&code=0&status=PreAuthorized&id=" + txn;
        } else if (card != null) {
            o.status = "declined";
            reply = "result=error&code=5001&status=Declined&id=" + txn;
        } else {
            o.status = "not_paid";
            reply = "result=ok&code=0&status=Pending&id=" + txn;
        }
        sendBytes(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8), null);
    }

    private double rate(String currency) {
        for (JsonElement e : catalogue.getAsJsonObject("currencies").getAsJsonArray("list")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(currency)) {
                return e.getAsJsonObject().get("exchange_rate").getAsDouble();
            }
        }
        return 1;
    }

    private void cover(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        boolean big = "big".equals(q.get("size"));
        BufferedImage img = new BufferedImage(big ? 200 : 60, big ? 300 : 90, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(0x808080 | (name.hashCode() & 0x7f7f7f));
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        sendBytes(ex, 200, "image/png", out.toByteArray(), null);
    }

    private void sendFile(HttpExchange ex, String name, String type) throws IOException {
        byte[] data = Files.readAllBytes(new File(new File(dataDir, "books"), name).toPath());
        sendBytes(ex, 200, type, data, "attachment; filename=\"" + name + "\"");
    }

    private static JsonObject status(String text) {
        JsonObject jo = new JsonObject();
        jo.addProperty("status_text", text);
        return jo;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        sendBytes(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] data, String disposition) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (disposition != null) {
            ex.getResponseHeaders().set("Content-Disposition", disposition);
        }
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static int intParam(Map<String, String> q, String key, int dflt) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : dflt;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
