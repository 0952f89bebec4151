// Stand-in for the calendar server that ITB's 'pro' accounts sync with: HTTPS on port 443
// (api.calendar.example/apptask/default/...) and the WebSocket on port 8888 (updates.example). It keeps
// its data in memory, seeded from stubs/server/data.json, and answers only the calls the app makes.
// The side that commands devices is a plain operator's entry: POST /operator/queue?device_id=...
// queues an action for a device, POST /operator/push?user_id=... sends a message to that user's sockets.
package calendar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CalendarServer {
    static final String[] EVENT_FIELDS = {"title", "description", "start", "end", "allDay", "repeat_type", "repeat_id",
            "importance_id", "type_id", "initiator_user_id", "url", "form_id", "doc_id", "table_id", "color", "is_private",
            "status_id", "is_archive", "is_assignment"};
    static final String[] PROJECT_FIELDS = {"title", "description", "initiator_user_id", "moderator_user_id", "start", "end",
            "importance_id", "status_id", "is_deleted", "is_archive", "is_private"};

    final JSONObject data;
    final Map<String, JSONObject> events = new LinkedHashMap<>();
    final Map<String, JSONObject> projects = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> actions = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** What each user's devices sent with sync-data-from-app: notification fields and settings. */
    final Map<String, String> accountData = new HashMap<>();
    private int nextId = 1000;
    private final SSLContext ssl;
    private HttpsServer https;
    private Sockets sockets;

    public CalendarServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(factory.getKeyManagers(), null, null);
    }

    public CalendarServer start() throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        startSockets();
        return this;
    }

    public void startSockets() {
        sockets = new Sockets();
        sockets.setReuseAddr(true);
        sockets.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        sockets.start();
    }

    /** Drops every socket without a closing handshake, as a crash would, and stops listening. */
    public void stopSockets() throws InterruptedException {
        for (WebSocket socket : sockets.getConnections()) socket.closeConnection(1006, "restart");
        sockets.stop(1000);
    }

    public void stop() throws InterruptedException {
        https.stop(0);
        stopSockets();
    }

    synchronized JSONObject user(String token) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("token").equals(token)) return users.getJSONObject(i);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), query, body);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            answer = "";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String answer(String call, Map<String, String> query, byte[] body) throws JSONException {
        if (call.equals("queue")) {
            actions.computeIfAbsent(query.get("device_id"), k -> new ArrayList<>()).add(new JSONObject(utf8(body)));
            return "OK";
        }
        if (call.equals("push")) {
            for (WebSocket socket : sockets.getConnections()) {
                if (query.get("user_id").equals(socket.getAttachment())) socket.send(utf8(body));
            }
            return "OK";
        }
        JSONObject user = user(query.get("token"));
        if (user == null) {
            return "";
        }
        String userId = user.getString("id");
        switch (call) {
            case "ping":
                return "OK";
            case "sync-events": {
                JSONObject result = eventsData(userId, query.get("date"));
                JSONArray list = new JSONArray();
                for (JSONObject project : projects.values()) {
                    if (project.getString("owner_user_id").equals(userId) || contains(project.getJSONArray("users"), userId)) list.put(project);
                }
                return result.put("projects", list).toString();
            }
            case "sync-from-app":
                return storeEvents(multipart(body), userId).toString();
            case "sync-projects-from-app": {
                JSONObject ids = new JSONObject();
                JSONObject sync = new JSONObject();
                JSONArray list = new JSONArray(utf8(multipart(body).get("data")));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject app = list.getJSONObject(i);
                    String id = app.optString("itb_id", "");
                    if (id.isEmpty()) id = String.valueOf(nextId++);
                    JSONObject project = copy(app, PROJECT_FIELDS).put("id", id).put("owner_user_id", app.optString("owner_user_id", userId))
                            .put("users", keys(app.opt("rel_users"))).put("events", keys(app.opt("rel_task")));
                    projects.put(id, project);
                    ids.put(app.getString("id"), id);
                    sync.put(app.getString("id"), "1");
                }
                return new JSONObject().put("projects", ids).put("sync", sync).toString();
            }
            case "sync-data-from-app": {
                String text = utf8(body);
                int settings = text.indexOf("settings=");
                accountData.put(userId, text);
                return settings < 0 ? "1" : settings == 0 ? "2" : "3";
            }
            case "remove-events-from-app": {
                JSONArray removed = removeEvents(new JSONArray(query.get("ids")), userId);
                return removed.toString();
            }
            case "remove-account":
                return userId.equals(query.get("userId")) ? "OK" : "";
            case "send-db-to-server":
                files.put("db:" + query.get("device_id"), multipart(body).get("file"));
                return "OK";
            case "get-calendar-action": {
                List<JSONObject> queued = actions.remove(query.get("device_id"));
                return queued == null ? "[]" : new JSONArray(queued).toString();
            }
        }
        return "";
    }

    /** What a device gets for one user and month: users, that year's settings as text, crm orgs, events. */
    synchronized JSONObject eventsData(String userId, String month) throws JSONException {
        String year = month.substring(0, 4);
        JSONObject settings = data.getJSONObject("settings").optJSONObject(year);
        if (settings == null) settings = new JSONObject("{\"weekendDays\":\"[5,6]\",\"holidays\":\"{}\",\"workdays\":\"{}\",\"workingTime\":\"[]\"}");
        JSONArray list = new JSONArray();
        for (JSONObject event : events.values()) {
            boolean mine = event.getString("owner_user_id").equals(userId) || userId.equals(event.opt("initiator_user_id"))
                    || contains(event.getJSONArray("users"), userId);
            if (mine && event.getString("start").startsWith(month)) list.put(event);
        }
        JSONArray users = new JSONArray();
        for (int i = 0; i < data.getJSONArray("users").length(); i++) {
            JSONObject u = data.getJSONArray("users").getJSONObject(i);
            users.put(new JSONObject(u.toString()).put("token", JSONObject.NULL));
        }
        return new JSONObject().put("users", users).put("settings", new JSONObject(settings.toString()).put("year", year).toString())
                .put("crm_org", data.getJSONArray("crm_org")).put("events", list);
    }

    /** Stores the app's events (and the files that came with them); the answer is keyed by the app's ids. */
    synchronized JSONObject storeEvents(Map<String, byte[]> parts, String userId) throws JSONException {
        JSONArray list = new JSONArray(utf8(parts.get("data")));
        JSONObject ids = new JSONObject(), sync = new JSONObject(), attachments = new JSONObject(), comments = new JSONObject(), assignment = new JSONObject();
        for (int i = 0; i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            ids.put(app.getString("id"), app.optString("itb_id", "").isEmpty() ? String.valueOf(nextId++) : app.getString("itb_id"));
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            String local = app.getString("id");
            String id = ids.getString(local);
            JSONObject event = copy(app, EVENT_FIELDS).put("id", id).put("owner_user_id", app.optString("owner_user_id", userId));
            JSONArray statuses = new JSONArray();
            JSONObject appStatuses = app.optJSONObject("statuses");
            if (appStatuses != null) {
                for (String key : names(appStatuses)) statuses.put(copy(appStatuses.getJSONObject(key), "status_id", "user_id", "date"));
            }
            JSONArray eventComments = new JSONArray();
            JSONArray appComments = app.optJSONArray("comments");
            for (int c = 0; appComments != null && c < appComments.length(); c++) {
                JSONObject comment = appComments.getJSONObject(c);
                if (comment.isNull("user_id")) comments.put(comment.getString("id"), userId);
                eventComments.put(copy(comment, "date", "text").put("user_id", comment.optString("user_id", userId)));
            }
            JSONArray eventFiles = new JSONArray();
            JSONObject appFiles = app.optJSONObject("attachments");
            if (appFiles != null) {
                for (String key : names(appFiles)) {
                    JSONObject file = appFiles.getJSONObject(key);
                    String fileId = file.optString("attachment_id", "");
                    if (fileId.isEmpty()) {
                        fileId = String.valueOf(nextId++);
                        files.put(fileId, parts.get("file" + key));
                        attachments.put(key, new JSONObject().put("id", fileId).put("location", "https://api.calendar.example/files/" + fileId));
                    }
                    eventFiles.put(new JSONObject().put("id", fileId).put("href", "https://api.calendar.example/files/" + fileId)
                            .put("type", file.get("type")).put("title", file.get("title")));
                }
            }
            JSONObject notify = app.optJSONObject("notification");
            if (notify != null) {
                String start = notify.optString("time_start", ""), end = notify.optString("time_end", "");
                event.put("notification", new JSONObject().put("user_id", notify.optString("user_id", userId))
                        .put("notify_popup_on", notify.opt("is_notify")).put("notify_popup_before_start_on", notify.opt("time_start_on"))
                        .put("notify_popup_before_end_on", notify.opt("time_end_on"))
                        .put("notify_popup_before_start_date", start.length() < 19 ? JSONObject.NULL : start.substring(0, 10))
                        .put("notify_popup_before_start_time", start.length() < 19 ? JSONObject.NULL : start.substring(11))
                        .put("notify_popup_before_end_date", end.length() < 19 ? JSONObject.NULL : end.substring(0, 10))
                        .put("notify_popup_before_end_time", end.length() < 19 ? JSONObject.NULL : end.substring(11)));
            }
            JSONArray rel = new JSONArray(), parents = new JSONArray();
            JSONObject appRel = app.optJSONObject("rel_task");
            for (String key : appRel == null ? new ArrayList<String>() : names(appRel)) {
                JSONObject pair = appRel.getJSONObject(key);
                if (pair.getString("event_id").equals(local)) rel.put(pair.optString("rel_itb_id", ids.optString(pair.getString("rel_event_id"))));
                else parents.put(pair.optString("event_itb_id", ids.optString(pair.getString("event_id"))));
            }
            JSONArray users = keys(app.opt("rel_users"));
            event.put("statuses", statuses).put("comments", eventComments).put("attachments", eventFiles).put("users", users)
                    .put("rel_users", users).put("participants", objectOf(keys(app.opt("rel_participants"))))
                    .put("rel_task", objectOf(rel)).put("rel_task_parent", objectOf(parents));
            events.put(id, event);
            sync.put(local, "1");
            if ("1".equals(app.optString("is_assignment")) && !event.getString("owner_user_id").equals(userId)) assignment.put(local, "1");
        }
        return new JSONObject().put("events", ids).put("sync", sync).put("attachments", attachments).put("comments", comments).put("assignment", assignment);
    }

    synchronized JSONArray removeEvents(JSONArray ids, String userId) throws JSONException {
        JSONArray removed = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject event = events.get(ids.getString(i));
            if (event != null && event.getString("owner_user_id").equals(userId)) {
                events.remove(ids.getString(i));
                removed.put(ids.getString(i));
            }
        }
        return removed;
    }

    /** The WebSocket side: ping, getEventsFromServer, syncEvents, removeEventsFromApp. */
    class Sockets extends WebSocketServer {
        Sockets() {
            super(new InetSocketAddress("127.0.0.1", 8888));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            JSONObject user;
            try {
                user = user(form(handshake.getResourceDescriptor().replaceFirst("^[^?]*\\??", "")).get("token"));
            } catch (JSONException e) {
                user = null;
            }
            if (user == null) {
                conn.close(1008, "unknown token");
                return;
            }
            conn.setAttachment(user.optString("id"));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                answer(conn, new JSONObject(message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void answer(WebSocket conn, JSONObject request) throws JSONException {
            switch (request.getString("action")) {
                case "ping":
                    conn.send("{\"ping\":1}");
                    break;
                case "getEventsFromServer":
                    for (String userId : request.getString("itb_ids").split(",")) {
                        if (!userId.isEmpty()) reply(conn, userId, "afterGetEventsFromServer", eventsData(userId, request.getString("date")));
                    }
                    break;
                case "syncEvents": {
                    JSONObject byUser = request.getJSONObject("data");
                    for (String userId : names(byUser)) {
                        Map<String, byte[]> parts = new HashMap<>();
                        parts.put("data", byUser.getJSONArray(userId).toString().getBytes(StandardCharsets.UTF_8));
                        reply(conn, userId, "afterSyncEventsFromApp", storeEvents(parts, userId));
                    }
                    break;
                }
                case "removeEventsFromApp":
                    String userId = conn.getAttachment();
                    reply(conn, userId, "afterRemoveEventsFromApp", removeEvents(request.getJSONObject("data").getJSONArray("ids"), userId));
                    break;
            }
        }

        private void reply(WebSocket conn, String userId, String action, Object data) throws JSONException {
            conn.send(new JSONObject().put("userId", userId).put("items", new JSONObject().put("action", action).put("data", data)).toString());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) to.put(key, from.has(key) ? from.get(key) : JSONObject.NULL);
        return to;
    }

    /** The keys of an object such as rel_users ({"101":"Ann Lee"}), or none. */
    static JSONArray keys(Object value) {
        return value instanceof JSONObject ? new JSONArray(names((JSONObject) value)) : new JSONArray();
    }

    static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) names.add(keys.next());
        return names;
    }

    static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (array.getString(i).equals(value)) return true;
        return false;
    }

    /** {"id":""} for each id, or the "[]" the app reads as none. */
    static Object objectOf(JSONArray ids) throws JSONException {
        if (ids.length() == 0) return "[]";
        JSONObject object = new JSONObject();
        for (int i = 0; i < ids.length(); i++) if (!ids.getString(i).isEmpty()) object.put(ids.getString(i), "");
        return object;
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The parts of the app's multipart body (boundary "*****"), by field name; the body ends at "--*****--". */
    static Map<String, byte[]> multipart(byte[] body) throws JSONException {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("--*****--");
        if (end < 0) throw new JSONException("multipart body without its closing boundary");
        Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher("");
        for (String part : text.substring(0, end).split("--\\*\\*\\*\\*\\*")) {
            int start = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || start < 0 || !name.reset(part.substring(0, start)).find()) continue;
            String content = part.substring(start + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
