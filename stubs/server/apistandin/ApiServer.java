/*
 * API stand-in: the app's API server can't be had here, so this small HTTP server on a loopback
 * port serves every endpoint the app requests, with only what the app sends and reads.
 * Its state lives in memory, loaded from seed.json beside it; sessions, orders, restaurants,
 * couriers and dishes change as the app's requests ask. Tests and the start command run it
 * in-process.
 */
package apistandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
    public static final String SEED = "stubs/server/seed.json";
    private static final List<String> STATUSES = Arrays.asList(
            "draft", "pending", "confirm", "preparing", "prepared", "delivery", "complete");
    /** The text of a message of each category the app sends. */
    private static final Map<String, String> MESSAGE_TEXTS =
            Collections.singletonMap("courier_restaurant_arriving", "Курьер у ресторана");

    private final HttpServer server;
    private final String seedPath;
    private JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<Long, byte[]> signs = new HashMap<>();
    private long nextId = 1000;

    /** Serves on 127.0.0.1:port (0 takes any free port), with the state of the seed file. */
    public ApiServer(int port, String seedPath) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.seedPath = seedPath;
        reset();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Back to the seed's state, with no sessions. */
    public synchronized void reset() throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        data = JsonParser.parseString(seed.replace("{base}", baseUrl())).getAsJsonObject();
        sessions.clear();
        signs.clear();
    }

    public String host() {
        return "http://127.0.0.1";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return host() + ":" + port();
    }

    /** What the app has changed can be read back: "orders", "restaurants", "couriers", ... */
    public synchronized JsonObject find(String collection, long id) {
        return byId(collection, id);
    }

    /** Forgets every session, as an expired token on the real server. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    private static class Reply extends Exception {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(status, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/") || path.startsWith("/signs/")) {
                body = image(path);
                type = "image/png";
                status = 200;
            } else {
                JsonElement reply;
                synchronized (this) {
                    reply = route(exchange, path);
                }
                status = reply == null ? 204 : 200;
                body = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply r) {
            status = r.status;
            body = r.body.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement route(HttpExchange exchange, String path) throws Reply, IOException {
        String method = exchange.getRequestMethod();
        byte[] raw = readAll(exchange.getRequestBody());
        Map<String, List<String>> query = params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/api/session") && method.equals("POST")) {
            return login(exchange, raw);
        }
        JsonObject user = sessions.get(token(exchange));
        if (user == null) {
            throw error(401, "Требуется вход");
        }
        String[] p = path.replaceAll("/+$", "").split("/");
        String resource = p.length > 2 ? p[2] : "";
        Long id = p.length > 3 ? Long.parseLong(p[3]) : null;
        String action = p.length > 4 ? p[4] : null;
        switch (method + " " + resource + (id == null ? "" : "/id") + (action == null ? "" : "/" + action)) {
            case "DELETE session":
                sessions.remove(token(exchange));
                return null;
            case "PUT api_user":
                JsonElement gcm = json(raw).getAsJsonObject("api_user").get("gcm_token");
                user.add("gcm_token", gcm);
                return null;
            case "GET orders":
                return wrap("orders", visibleOrders(user, query.get("status[]")));
            case "GET orders/id":
                return wrap("order", order(user, id));
            case "PUT orders/id":
                return assignCourier(user, order(user, id), json(raw));
            case "GET orders/id/buddies":
                order(user, id);
                JsonObject buddies = new JsonObject();
                buddies.add("order_buddies", where("order_buddies", "order_id", id));
                buddies.add("order_items", where("order_items", "order_id", id));
                return buddies;
            case "PUT orders/id/confirm":
                return wrap("order", confirm(user, order(user, id)));
            case "PUT orders/id/status":
                return wrap("order", changeStatus(order(user, id), first(query, "status"),
                        first(query, "cancel_reason"), first(query, "cancel_reason_comment")));
            case "POST orders/id/dispose":
                return wrap("order", dispose(order(user, id)));
            case "PUT orders/id/place_outsource":
                return wrap("order", outsource(order(user, id), true));
            case "PUT orders/id/cancel_outsource":
                return wrap("order", outsource(order(user, id), false));
            case "POST orders/id/message":
                return wrap("order", message(user, order(user, id), json(raw)));
            case "POST orders/id/client_sign":
                return wrap("order", clientSign(order(user, id), exchange, raw));
            case "GET restaurants":
                return wrap("restaurants", visible(user, data.getAsJsonArray("restaurants")));
            case "PUT restaurants/id":
                return wrap("restaurant", updateRestaurant(visibleById(user, "restaurants", id), json(raw)));
            case "GET couriers":
                return wrap("couriers", visible(user, data.getAsJsonArray("couriers")));
            case "PUT couriers/id/on_duty":
            case "PUT couriers/id/off_duty":
                JsonObject courier = ownCourier(user, id);
                courier.addProperty("is_working", action.equals("on_duty"));
                return wrap("courier", courier);
            case "POST couriers/id/position":
                JsonObject position = json(raw).getAsJsonObject("courier");
                JsonObject moved = ownCourier(user, id);
                moved.add("lat", position.get("lat"));
                moved.add("lon", position.get("lon"));
                return wrap("courier", moved);
            case "GET organizations":
                return wrap("organizations", visible(user, data.getAsJsonArray("organizations")));
            case "GET draft_categories":
                return wrap("draft_categories", filter(data.getAsJsonArray("draft_categories"),
                        "organization_id", first(query, "organization_id")));
            case "GET draft_dishes":
                return wrap("draft_dishes", filter(data.getAsJsonArray("draft_dishes"),
                        "draft_category_id", first(query, "draft_category_id")));
            case "PUT draft_dishes/id":
                return wrap("draft_dish", updateAvailability(existing("draft_dishes", id), json(raw)));
            default:
                throw error(404, "Нет такого адреса: " + method + " " + path);
        }
    }

    // ---- sessions ----------------------------------------------------------------------------

    private JsonElement login(HttpExchange exchange, byte[] raw) throws Reply {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String login;
        String password;
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            Map<String, List<String>> form = params(new String(raw, StandardCharsets.UTF_8));
            login = first(form, "login");
            password = first(form, "password");
        } else {
            JsonObject body = json(raw);
            login = decode(string(body, "login"));
            password = decode(string(body, "password"));
        }
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (string(user, "login").equals(login) && string(user, "password").equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                JsonObject apiUser = user.deepCopy();
                apiUser.remove("password");
                JsonObject reply = new JsonObject();
                reply.add("api_user", apiUser);
                reply.add("staff_members", data.get("staff_members"));
                reply.add("logistics_staffs", data.get("logistics_staffs"));
                JsonObject meta = new JsonObject();
                meta.addProperty("token", token);
                reply.add("meta", meta);
                return reply;
            }
        }
        throw error(401, "Неверный логин или пароль");
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("Token token=\"([^\"]*)\"").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : null;
    }

    /** The staff_member or logistics_staff entry of the user, or null for other accounts. */
    private JsonObject staff(JsonObject user) {
        JsonObject account = user.getAsJsonObject("account");
        String type = string(account, "type");
        String list = type.equals("staff_member") ? "staff_members"
                : type.equals("logistics_staff") ? "logistics_staffs" : null;
        if (list == null) return null;
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (longOf(e.getAsJsonObject(), "id") == longOf(account, "id")) return e.getAsJsonObject();
        }
        return null;
    }

    private boolean isCourier(JsonObject user) {
        return string(user.getAsJsonObject("account"), "type").equals("courier");
    }

    private long accountId(JsonObject user) {
        return longOf(user.getAsJsonObject("account"), "id");
    }

    /** The organization the user works for, or null when the user sees every organization. */
    private Long organizationOf(JsonObject user) {
        if (isCourier(user)) {
            return longOf(byId("couriers", accountId(user)), "organization_id");
        }
        JsonObject staff = staff(user);
        if (staff == null || !staff.has("organization_id") || staff.get("organization_id").isJsonNull()) {
            return null;
        }
        return longOf(staff, "organization_id");
    }

    // ---- orders --------------------------------------------------------------------------------

    private JsonArray visibleOrders(JsonObject user, List<String> statuses) {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            if (canSee(user, order) && (statuses == null || statuses.contains(string(order, "status")))) {
                result.add(order);
            }
        }
        return result;
    }

    private boolean canSee(JsonObject user, JsonObject order) {
        if (isCourier(user)) {
            return order.has("courier_id") && !order.get("courier_id").isJsonNull()
                    && longOf(order, "courier_id") == accountId(user);
        }
        Long organization = organizationOf(user);
        return organization == null || longOf(order, "organization_id") == organization;
    }

    private JsonObject order(JsonObject user, long id) throws Reply {
        JsonObject order = byId("orders", id);
        if (order == null || !canSee(user, order)) {
            throw error(404, "Заказ не найден");
        }
        return order;
    }

    private JsonElement assignCourier(JsonObject user, JsonObject order, JsonObject body) throws Reply {
        if (isCourier(user)) throw error(403, "Нет прав");
        long courierId = longOf(body.getAsJsonObject("order"), "courier_id");
        JsonObject courier = byId("couriers", courierId);
        if (courier == null || !courier.get("is_running").getAsBoolean()) {
            throw error(422, "Курьер недоступен");
        }
        order.addProperty("courier_id", courierId);
        order.add("courier_confirmed_at", JsonNull.INSTANCE);
        return wrap("order", order);
    }

    private JsonObject confirm(JsonObject user, JsonObject order) throws Reply {
        String field = isCourier(user) ? "courier_confirmed_at" : "restaurant_confirmed_at";
        if (order.has(field) && !order.get(field).isJsonNull()) {
            throw error(422, "Заказ уже принят");
        }
        order.addProperty(field, now());
        return order;
    }

    private JsonObject changeStatus(JsonObject order, String status, String reason, String comment) throws Reply {
        String current = string(order, "status");
        if (current.equals("complete") || current.equals("undo")) {
            throw error(422, "Заказ уже закрыт");
        }
        if (status.equals("undo")) {
            order.addProperty("cancel_reason", reason == null || reason.isEmpty() ? null : reason);
            order.addProperty("cancel_reason_comment", comment == null || comment.isEmpty() ? null : comment);
        } else if (!STATUSES.contains(status) || STATUSES.indexOf(status) <= STATUSES.indexOf(current)) {
            throw error(422, "Нельзя перевести заказ из статуса " + current + " в " + status);
        } else if (status.equals("complete") && signNeeded(order) && isNull(order, "client_sign")) {
            throw error(422, "Нужна подпись клиента");
        }
        order.addProperty("status", status);
        return order;
    }

    private boolean signNeeded(JsonObject order) {
        JsonObject organization = byId("organizations", longOf(order, "organization_id"));
        JsonObject features = organization == null ? null : organization.getAsJsonObject("features");
        return features != null && features.has("client_sign_needed") && features.get("client_sign_needed").getAsBoolean();
    }

    private JsonObject dispose(JsonObject order) throws Reply {
        if (!string(order, "status").equals("prepared")) {
            throw error(422, "Списать можно только готовый заказ");
        }
        order.addProperty("disposal_count", intOf(order, "disposal_count") + 1);
        order.addProperty("disposal_at", now());
        return order;
    }

    private JsonObject outsource(JsonObject order, boolean place) throws Reply {
        JsonObject delivery = order.has("external_delivery") && order.get("external_delivery").isJsonObject()
                ? order.getAsJsonObject("external_delivery") : null;
        if (delivery == null || !isNull(order, "courier_id") || delivery.get("active").getAsBoolean() == place) {
            throw error(422, place ? "Заявку нельзя разместить" : "Заявки нет");
        }
        delivery.addProperty("active", place);
        delivery.addProperty("status", place ? "pending" : "cancelled");
        return order;
    }

    private JsonObject message(JsonObject user, JsonObject order, JsonObject body) throws Reply {
        String text = MESSAGE_TEXTS.get(string(body, "category"));
        if (text == null) throw error(422, "Неизвестная категория сообщения");
        JsonObject message = new JsonObject();
        message.addProperty("id", nextId++);
        message.addProperty("api_user_id", longOf(user, "id"));
        message.add("category", body.get("category"));
        message.addProperty("text", text);
        message.addProperty("created_at", now());
        if (!order.has("messages")) order.add("messages", new JsonArray());
        order.getAsJsonArray("messages").add(message);
        return order;
    }

    private JsonObject clientSign(JsonObject order, HttpExchange exchange, byte[] raw) throws Reply {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=(.+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) throw error(422, "Нужна форма multipart");
        byte[] png = part(raw, m.group(1), "order[client_sign]");
        if (png == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            throw error(422, "Подпись должна быть картинкой PNG");
        }
        long id = longOf(order, "id");
        signs.put(id, png);
        order.addProperty("client_sign", baseUrl() + "/signs/" + id + ".png");
        return order;
    }

    /** The bytes of the named part of a multipart/form-data body. */
    public static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String piece : text.split(Pattern.quote(delimiter))) {
            int headersEnd = piece.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !piece.substring(0, headersEnd).contains("name=\"" + name + "\"")) continue;
            String content = piece.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    // ---- restaurants, couriers, dishes ---------------------------------------------------------

    private JsonArray visible(JsonObject user, JsonArray all) {
        Long organization = organizationOf(user);
        if (organization == null) return all;
        JsonArray result = new JsonArray();
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            long owner = o.has("organization_id") ? longOf(o, "organization_id") : longOf(o, "id");
            if (owner == organization) result.add(o);
        }
        return result;
    }

    private JsonObject visibleById(JsonObject user, String collection, long id) throws Reply {
        for (JsonElement e : visible(user, data.getAsJsonArray(collection))) {
            if (longOf(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        throw error(404, "Не найдено");
    }

    private JsonObject updateRestaurant(JsonObject restaurant, JsonObject body) throws Reply {
        JsonObject changes = body.getAsJsonObject("restaurant");
        boolean running = changes.get("is_running").getAsBoolean();
        if (!running && (isNull(changes, "closed_message") || string(changes, "closed_message").trim().isEmpty())) {
            throw error(422, "Укажите причину закрытия");
        }
        restaurant.addProperty("is_running", running);
        restaurant.add("closed_till", running ? JsonNull.INSTANCE : changes.get("closed_till"));
        restaurant.add("closed_message", running ? JsonNull.INSTANCE : changes.get("closed_message"));
        return restaurant;
    }

    private JsonObject ownCourier(JsonObject user, long id) throws Reply {
        JsonObject courier = byId("couriers", id);
        if (courier == null || (isCourier(user) && accountId(user) != id)) {
            throw error(403, "Нет прав");
        }
        return courier;
    }

    private JsonObject updateAvailability(JsonObject dish, JsonObject body) throws Reply {
        if (!body.has("draft_dish")) throw error(422, "Нет изменений");
        JsonArray stored = dish.getAsJsonArray("availability");
        for (JsonElement e : body.getAsJsonObject("draft_dish").getAsJsonArray("availability")) {
            JsonObject change = e.getAsJsonObject();
            JsonObject target = null;
            for (JsonElement s : stored) {
                JsonObject a = s.getAsJsonObject();
                if (change.has("id") ? longOf(a, "id") == longOf(change, "id")
                        : longOf(a, "restaurant_id") == longOf(change, "restaurant_id")) {
                    target = a;
                }
            }
            if (target == null) {
                target = new JsonObject();
                target.addProperty("id", nextId++);
                target.add("restaurant_id", change.get("restaurant_id"));
                stored.add(target);
            }
            target.add("status", change.get("status"));
        }
        return dish;
    }

    private byte[] image(String path) throws Reply, IOException {
        if (path.startsWith("/signs/")) {
            byte[] sign = signs.get(Long.parseLong(path.replaceAll("\\D", "")));
            if (sign == null) throw error(404, "Нет подписи");
            return sign;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int color = path.hashCode() | 0x404040;
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers -------------------------------------------------------------------------------

    private JsonObject byId(String collection, long id) {
        for (JsonElement e : data.getAsJsonArray(collection)) {
            if (longOf(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject existing(String collection, long id) throws Reply {
        JsonObject found = byId(collection, id);
        if (found == null) throw error(404, "Не найдено");
        return found;
    }

    private JsonArray where(String collection, String field, long value) {
        return filter(data.getAsJsonArray(collection), field, String.valueOf(value));
    }

    private static JsonArray filter(JsonArray all, String field, String value) {
        if (value == null) return all;
        JsonArray result = new JsonArray();
        for (JsonElement e : all) {
            if (String.valueOf(longOf(e.getAsJsonObject(), field)).equals(value)) result.add(e);
        }
        return result;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject json(byte[] raw) throws Reply {
        try {
            return JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw error(400, "Тело запроса не JSON");
        }
    }

    private static boolean isNull(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull();
    }

    private static String string(JsonObject o, String key) {
        return isNull(o, key) ? "" : o.get(key).getAsString();
    }

    private static long longOf(JsonObject o, String key) {
        return isNull(o, key) ? -1 : o.get(key).getAsLong();
    }

    private static int intOf(JsonObject o, String key) {
        return isNull(o, key) ? 0 : o.get(key).getAsInt();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static Map<String, List<String>> params(String query) {
        Map<String, List<String>> result = new HashMap<>();
        if (query == null || query.isEmpty()) return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
