/*
 * Stand-in for the dispatch server (a server that commands the taxis is not rebuilt here): a plain
 * HTTP server on 127.0.0.1 that answers the app's requests from their input and from in-memory
 * state seeded from data.json beside this file. Bodies are {"payload", "error", "message"}.
 *
 * Run: java stubs/server/DispatchServer.java [port]   (default port 8080, base path /taxi/)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers /taxi/ calls by their q field, and /files/ with zips it builds. handle merges query and
 * form fields (the body wins on a repeated key), finds the session by its SID cookie and turns a
 * RuntimeException from answer into a 400 with error -17. check, login and techAuth need no
 * session; other calls go to tech or driver by whether the session holds a tech key. Sessions
 * shallowly copy the login entry, so driver edits change the data map. An order asked for with
 * selected=1 is listed by getOrderRequests after OFFER_DELAY_MS and becomes current on an ok
 * answer.
 */
public class DispatchServer {
    static final int EXIT = 0, ENTRANCE = 1, READY = 3;
    static final int RECEIVED = 0, GIVEN = 1, CAR_IN_PLACE = 3, EXECUTING = 6, FINISHED = 5;

    final Map<String, Object> data;
    final Map<String, Map<String, Object>> sessions = new HashMap<>();
    final Map<Object, Map<String, Object>> currentOrders = new HashMap<>();
    /** When each order was asked for; the dispatcher offers it back after OFFER_DELAY_MS. */
    final Map<Long, Long> selectedAt = new HashMap<>();
    static final long OFFER_DELAY_MS = 15000;

    DispatchServer(Map<String, Object> data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Path.of(System.getProperty("data", Path.of("stubs", "server", "data.json").toString()));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) new Json(Files.readString(file)).value();
        DispatchServer server = new DispatchServer(data);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/taxi/", server::handle);
        http.createContext("/files/", server::file);
        http.start();
        System.out.println("Dispatch stand-in on http://127.0.0.1:" + port + "/taxi/");
    }

    /** A reply: HTTP code, error code, message and payload. */
    record Reply(int code, int error, String message, Object payload) {
        static Reply ok(Object payload) {
            return new Reply(200, 0, null, payload);
        }

        static Reply fail(int code, int error, String message) {
            return new Reply(code, error, message, null);
        }
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> in = parse(exchange.getRequestURI().getRawQuery());
        in.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Map<String, Object> session = cookie == null ? null : sessions.get(cookie.replaceAll(".*SID=([^;]*).*", "$1"));
        Reply reply;
        try {
            reply = answer(String.valueOf(in.get("q")), in, session, exchange);
        } catch (RuntimeException e) {
            reply = Reply.fail(400, -17, "Неверные параметры: " + e.getMessage());
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("payload", reply.payload());
        body.put("error", reply.error());
        body.put("message", reply.message());
        System.out.println(exchange.getRequestMethod() + " " + in + " -> " + reply.code());
        send(exchange, reply.code(), Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    Reply answer(String q, Map<String, String> in, Map<String, Object> session, HttpExchange exchange) {
        switch (q) {
            case "check":
                return Integer.parseInt(in.get("version")) < num(data.get("minVersion"))
                        ? Reply.fail(403, -5, "Версия программы устарела")
                        : Reply.ok(null);
            case "login":
                for (Map<String, Object> entry : list("drivers")) {
                    if (entry.get("login").equals(in.get("login")) && entry.get("password").equals(in.get("password"))) {
                        startSession(exchange, entry);
                        return Reply.ok(entry.get("driver"));
                    }
                }
                return Reply.fail(403, -1, "Неверный логин или пароль");
            case "techAuth":
                for (Map<String, Object> entry : list("techs")) {
                    if (entry.get("passcode").equals(in.get("passcode"))) {
                        startSession(exchange, entry);
                        return Reply.ok(entry.get("tech"));
                    }
                }
                return Reply.fail(403, -1, "Неверный код техника");
        }
        if (session == null) {
            return Reply.fail(401, -1, "Нет сессии");
        }
        return session.containsKey("tech") ? tech(q, in, session) : driver(q, in, session);
    }

    Reply driver(String q, Map<String, String> in, Map<String, Object> session) {
        @SuppressWarnings("unchecked")
        Map<String, Object> driver = (Map<String, Object>) session.get("driver");
        Object driverId = driver.get("id");
        Map<String, Object> current = currentOrders.get(driverId);
        switch (q) {
            case "driver":
                return Reply.ok(driver);
            case "updateDriverState": {
                int state = Integer.parseInt(in.get("state"));
                if (current != null && !completed(current)) {
                    return Reply.fail(406, -14, "Сначала завершите заказ");
                }
                if (in.containsKey("car")) {
                    Map<String, Object> car = find(list("allowedCars"), in.get("car"));
                    if (car == null) {
                        return Reply.fail(403, -13, "Машина недоступна");
                    }
                    driver.put("car", car.get("id"));
                    driver.put("g", car.get("gov_nr"));
                    driver.put("l_exit", now());
                } else if (state == ENTRANCE) {
                    driver.remove("car");
                } else if (driver.get("car") == null) {
                    return Reply.fail(403, -3, "Вы не на выезде");
                }
                driver.put("llt", state);
                return Reply.ok(null);
            }
            case "allowedCars":
                return Reply.ok(list("allowedCars"));
            case "sectors": {
                List<Object> sectors = new ArrayList<>();
                List<String> requested = List.of(String.valueOf(driver.getOrDefault("rs", "")).split(","));
                for (Map<String, Object> sector : list("sectors")) {
                    Map<String, Object> copy = new LinkedHashMap<>(sector);
                    copy.put("selected", requested.contains(String.valueOf(sector.get("id"))) ? 1 : 0);
                    sectors.add(copy);
                }
                return Reply.ok(sectors);
            }
            case "updateRequestedSectors":
                driver.put("rs", in.get("sectors"));
                return Reply.ok(null);
            case "gps":
                driver.put("lat", Double.parseDouble(in.get("lat")));
                driver.put("lon", Double.parseDouble(in.get("long")));
                return Reply.ok(null);
            case "events":
                return Reply.ok(list("events"));
            case "event": {
                Map<String, Object> description = find(listOf(driver.get("events")), in.get("id"));
                if (description == null) {
                    return Reply.fail(400, -17, "Нет такого события");
                }
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("id", list("events").size() + 1);
                event.put("driver", driverId);
                event.put("car", driver.get("car"));
                event.put("at", now());
                event.put("lat", Double.parseDouble(in.get("lat")));
                event.put("long", Double.parseDouble(in.get("lon")));
                event.put("t", description.get("id"));
                event.put("description", description.get("name"));
                list("events").add(event);
                return Reply.ok(null);
            }
            case "callPolice":
                System.out.println("Police called to " + in.get("lat") + ", " + in.get("lon") + " by " + driverId);
                return Reply.ok(null);
            case "starsMenu":
                return Reply.ok(list("stars"));
            case "spendStars": {
                Map<String, Object> option = find(list("stars"), in.get("option"));
                int stars = num(driver.getOrDefault("st", 0));
                if (option == null || num(option.get("stars")) > stars) {
                    return Reply.fail(400, -21, "Недостаточно звёзд");
                }
                driver.put("st", stars - num(option.get("stars")));
                return Reply.ok(null);
            }
            case "changePassword":
                for (Map<String, Object> entry : list("drivers")) {
                    if (entry.get("driver") == driver) {
                        entry.put("password", in.get("pwd"));
                    }
                }
                return Reply.ok(null);
            case "outputFinishedOrders": {
                Map<String, Object> made = new LinkedHashMap<>();
                made.put("count", session.getOrDefault("finished", 0));
                made.put("from", String.valueOf(session.get("since")).substring(11, 16));
                return Reply.ok(made);
            }
            case "outputExplainOrders":
                return Reply.ok(list("explainOrders"));
            case "orderIds": {
                if (!working(driver)) {
                    return Reply.fail(403, -3, "Вы не на выезде");
                }
                List<Object> stubs = new ArrayList<>();
                for (Map<String, Object> order : list("orders")) {
                    if (num(order.get("st")) != RECEIVED && (order != current || completed(order))) {
                        continue;
                    }
                    Map<String, Object> stub = new LinkedHashMap<>();
                    stub.put("id", order.get("id"));
                    stub.put("v", order.get("v"));
                    stub.put("r", order.getOrDefault("rs", 0));
                    stub.put("p", order.getOrDefault("pro", 0));
                    stubs.add(stub);
                }
                return Reply.ok(stubs);
            }
            case "orders": {
                List<Object> orders = new ArrayList<>();
                for (String id : in.get("ids").split(",")) {
                    Map<String, Object> order = find(list("orders"), id);
                    if (order != null) {
                        orders.add(order);
                    }
                }
                return orders.isEmpty() ? new Reply(204, 0, null, null) : Reply.ok(orders);
            }
            case "requestOrder": {
                Map<String, Object> order = find(list("orders"), in.get("id"));
                if (order == null || num(order.get("st")) != RECEIVED) {
                    return Reply.fail(403, -22, "Заказ уже отдан");
                }
                if (current != null && !completed(current)) {
                    return Reply.fail(403, -6, "У вас уже есть заказ");
                }
                if (driver.get("umc") == null) {
                    return Reply.fail(403, -7, "Нужно пройти медосмотр");
                }
                long id = num(order.get("id"));
                boolean select = "1".equals(in.get("selected"));
                if (!select && offered(id)) {
                    return Reply.fail(403, -14, "Заказ уже предложен вам");
                }
                order.put("sl", select ? 1 : 0);
                order.put("eta", select ? Integer.parseInt(in.get("eta")) : null);
                order.put("v", num(order.get("v")) + 1);
                if (select) {
                    selectedAt.put(id, System.currentTimeMillis());
                } else {
                    selectedAt.remove(id);
                }
                return Reply.ok(null);
            }
            case "getOrderRequests": {
                List<Object> ids = new ArrayList<>();
                for (Long id : selectedAt.keySet()) {
                    if (offered(id)) {
                        ids.add(id);
                    }
                }
                return Reply.ok(ids);
            }
            case "serOrderRequestAnswer":
                for (Map<String, Object> answer : listOf(new Json(in.get("results")).value())) {
                    Map<String, Object> order = find(list("orders"), String.valueOf(num(answer.get("id"))));
                    selectedAt.remove((long) num(answer.get("id")));
                    if (order == null) {
                        continue;
                    }
                    if ("ok".equals(answer.get("answer")) && (current == null || completed(current))) {
                        order.put("st", GIVEN);
                        order.put("v", num(order.get("v")) + 1);
                        order.put("eta", num(answer.get("eta")));
                        order.put("trat", now());
                        order.put("data", new LinkedHashMap<>(Map.of("givenAt", now())));
                        currentOrders.put(driverId, current = order);
                    } else {
                        order.put("sl", 0);
                        order.put("v", num(order.get("v")) + 1);
                    }
                }
                return Reply.ok(null);
            case "order":
                return current == null ? Reply.fail(404, -19, "Нет текущего заказа") : Reply.ok(current);
            case "setOrderStatus": {
                int state = Integer.parseInt(in.get("state"));
                if (current == null || !String.valueOf(current.get("id")).equals(in.get("order")) || completed(current)) {
                    return Reply.fail(403, -19, "Нет такого текущего заказа");
                }
                if (state == CAR_IN_PLACE && num(current.get("st")) == CAR_IN_PLACE) {
                    return Reply.fail(403, -10, "Клиенту уже сообщили о прибытии");
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> times = (Map<String, Object>) current.get("data");
                times.put(state == CAR_IN_PLACE ? "arrivedAt" : state == EXECUTING ? "executingAt" : "finishedAt", now());
                current.put("st", state);
                current.put("v", num(current.get("v")) + 1);
                if (state == FINISHED) {
                    session.put("finished", num(session.getOrDefault("finished", 0)) + 1);
                }
                return Reply.ok(null);
            }
            case "linkCall":
                if (num(driver.getOrDefault("aphv", 0)) <= 0) {
                    return Reply.fail(403, -1, "Звонки запрещены");
                }
                System.out.println("Linking " + in.get("driver") + " with " + in.get("client"));
                return Reply.ok(null);
            case "messages": {
                List<Map<String, Object>> waiting = list("newMessages");
                if (waiting.isEmpty()) {
                    return Reply.ok(null);
                }
                Map<String, Object> message = waiting.remove(0);
                list("messages").add(message);
                return Reply.ok(message);
            }
            case "messagesFirst":
                return Reply.ok(list("messages"));
            case "cars": {
                Map<String, Object> cars = new LinkedHashMap<>();
                cars.put("cars", list("cars"));
                cars.put("events", list("events"));
                return Reply.ok(cars);
            }
            case "track":
                for (Map<String, Object> track : list("tracks")) {
                    if (String.valueOf(track.get("car")).equals(in.get("car"))) {
                        return Reply.ok(track(track, in.get("date")));
                    }
                }
                return Reply.ok(null);
            default:
                return Reply.fail(404, -17, "Неизвестный запрос " + q);
        }
    }

    Reply tech(String q, Map<String, String> in, Map<String, Object> session) {
        switch (q) {
            case "fetchChecks":
                return Reply.ok(list("techChecks"));
            case "outMedCheckTie":
                return Reply.ok(String.valueOf(data.get("medCheckTie")));
            case "setMedCheckTie":
                data.put("medCheckTie", Integer.parseInt(in.get("value")));
                return Reply.ok(null);
            case "techInfo": {
                Map<String, Object> car = find(list("carInfos"), in.get("id"));
                return car == null ? Reply.fail(404, -2, "Машина " + in.get("id") + " не найдена") : Reply.ok(car);
            }
            case "addTechCheck": {
                Map<String, Object> car = find(list("carInfos"), in.get("id"));
                if (car == null) {
                    return Reply.fail(404, -2, "Машина не найдена");
                }
                Map<String, Object> check = new LinkedHashMap<>();
                check.put("car", car.get("id"));
                check.put("gov_nr", car.get("gov_nr"));
                @SuppressWarnings("unchecked")
                Map<String, Object> tech = (Map<String, Object>) session.get("tech");
                check.put("operator", tech.get("fio"));
                check.put("at", now());
                list("techChecks").add(0, check);
                return Reply.ok(null);
            }
            default:
                return Reply.fail(401, -1, "Только для водителя");
        }
    }

    /** A track's positions a minute apart, on the asked date (yyyyMMdd) from 12:00. */
    Map<String, Object> track(Map<String, Object> track, String date) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("car", find(list("cars"), String.valueOf(track.get("car"))));
        List<Object> geo = new ArrayList<>();
        int minute = 0;
        for (Object position : listOf(track.get("positions"))) {
            List<?> latLon = (List<?>) position;
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("time", String.format("%s-%s-%s 12:%02d:00", date.substring(0, 4), date.substring(4, 6), date.substring(6, 8), minute++));
            point.put("lat", latLon.get(0));
            point.put("lon", latLon.get(1));
            geo.add(point);
        }
        result.put("geo", geo);
        return result;
    }

    /** files/point.zip: one map tile; files/sounds.zip: a street, a number and a sector sound. */
    void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replace("/files/", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (name.equals("point.zip")) {
                zip.putNextEntry(new ZipEntry("point/14/9504/5757.png"));
                zip.write(Placeholders.tile());
            } else if (name.equals("sounds.zip")) {
                for (String entry : new String[]{"streets/1.wav", "numbers/12.wav", "sectors/1.wav"}) {
                    zip.putNextEntry(new ZipEntry(entry));
                    zip.write(Placeholders.silence());
                }
            } else {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
        }
        System.out.println("GET /files/" + name + " -> 200");
        send(exchange, 200, bytes.toByteArray(), "application/zip");
    }

    void startSession(HttpExchange exchange, Map<String, Object> entry) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> session = new HashMap<>(entry);
        session.put("since", now());
        sessions.put(id, session);
        exchange.getResponseHeaders().add("Set-Cookie", "SID=" + id + "; Path=/");
    }

    static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (code != 204) {
                out.write(body);
            }
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.get(name);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> listOf(Object value) {
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    static Map<String, Object> find(List<Map<String, Object>> items, String id) {
        for (Map<String, Object> item : items) {
            Object key = item.containsKey("id") ? item.get("id") : item.get("car");
            if (String.valueOf(num(key)).equals(id)) {
                return item;
            }
        }
        return null;
    }

    boolean offered(long id) {
        Long at = selectedAt.get(id);
        return at != null && System.currentTimeMillis() - at >= OFFER_DELAY_MS;
    }

    static boolean working(Map<String, Object> driver) {
        int state = num(driver.get("llt"));
        return state == EXIT || state == READY;
    }

    static boolean completed(Map<String, Object> order) {
        int state = num(order.get("st"));
        return state < 0 || state == FINISHED;
    }

    static int num(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Plain placeholder files, made here, not drawn or recorded. */
    static final class Placeholders {
        static byte[] tile() throws IOException {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(0xE8, 0xE4, 0xD8));
            g.fillRect(0, 0, 256, 256);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        static byte[] silence() throws IOException {
            javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
            byte[] samples = new byte[1600];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(samples), format, samples.length),
                    javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
            return out.toByteArray();
        }
    }

    /** A small JSON reader and writer for the data file and the bodies. */
    static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                for (skip(); text.charAt(pos) != '}'; skip()) {
                    String key = (String) value();
                    skip();
                    pos++; // ':'
                    map.put(key, value());
                    skip();
                    if (text.charAt(pos) == ',') {
                        pos++;
                    }
                }
                pos++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                for (skip(); text.charAt(pos) != ']'; skip()) {
                    list.add(value());
                    skip();
                    if (text.charAt(pos) == ',') {
                        pos++;
                    }
                }
                pos++;
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'u' ? (char) Integer.parseInt(text.substring(pos + 1, (pos += 4) + 1), 16) : ch;
                    }
                    s.append(ch);
                }
                pos++;
                return s.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \n\r\t".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default:
                    return word.contains(".") || word.contains("e") ? (Object) Double.parseDouble(word) : (Object) Long.parseLong(word);
            }
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        static String write(Object value) {
            if (value == null || value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value);
            }
            if (value instanceof Map) {
                List<String> parts = new ArrayList<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    parts.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
                }
                return "{" + String.join(",", parts) + "}";
            }
            if (value instanceof List) {
                List<String> parts = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    parts.add(write(item));
                }
                return "[" + String.join(",", parts) + "]";
            }
            return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
    }
}
