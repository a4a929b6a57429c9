// Stand-in for the room service's servers (master, room and chat WebSocket servers), which can't be had.
package com.baijiayun.brtm.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One WebSocket server; the handshake path (/master, /room, /chat) decides the role of a connection. */
final class RoomService extends WebSocketServer {
    private static final Gson GSON = new Gson();
    /** Per-room state, shared with the web API. */
    static final class Room {
        final String id, token, title;
        String partnerId;
        final long endTs = System.currentTimeMillis() / 1000 + 24 * 3600;
        final Map<String, String> userIds = new HashMap<>();
        final List<Member> members = new ArrayList<>();
        final List<JsonObject> docs = new ArrayList<>();
        final Map<String, List<JsonObject>> shapes = new HashMap<>();
        final Map<String, JsonElement> broadcasts = new HashMap<>(), customcasts = new HashMap<>();
        String docId = "0";
        int nextDoc = 1, page, pageId, step, rtm = 1;

        Room(String id, String token, String whiteboardUrl) {
            this.id = id;
            this.token = token;
            this.title = "Room " + id;
            JsonObject wb = JsonParser.parseString("{id: '0', name: whiteboard, page_info: {is_doc: false, total_pages: 1, page_ids: [0]}}").getAsJsonObject();
            with(wb.getAsJsonObject("page_info"), "url", whiteboardUrl, "url_prefix", whiteboardUrl);
            docs.add(wb);
        }

        JsonObject doc(String id) {
            for (JsonObject d : docs) if (id != null && id.equals(str(d, "id"))) return d;
            return null;
        }

        JsonArray pageIds() {
            return doc("0").getAsJsonObject("page_info").getAsJsonArray("page_ids");
        }
    }

    static final class Member {
        final Room room;
        final String userId, number;
        final JsonObject user, sender;
        final WebSocket conn;

        Member(Room room, String userId, String number, JsonObject user, JsonObject sender, WebSocket conn) {
            this.room = room;
            this.userId = userId;
            this.number = number;
            this.user = user;
            this.sender = sender;
            this.conn = conn;
        }
    }

    private final StubServers s;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private RoomService(StubServers s, InetSocketAddress address) {
        super(address);
        this.s = s;
        setReuseAddr(true);
    }

    static RoomService open(StubServers s, InetSocketAddress address) throws IOException {
        RoomService ws = new RoomService(s, address);
        ws.start();
        try {
            if (!ws.started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (ws.startError != null) throw new IOException("WebSocket server failed to start", ws.startError);
        return ws;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (role(conn) == null) conn.close(1008, "unknown path");
    }

    private static String role(WebSocket conn) {
        String p = conn.getResourceDescriptor();
        p = p == null ? "" : p.replaceAll("[?#].*", "").replaceAll("/+$", "");
        p = p.substring(p.lastIndexOf('/') + 1);
        return p.equals("master") || p.equals("room") || p.equals("chat") ? p : null;
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject q;
        try {
            q = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = str(q, "message_type"), role = role(conn);
        if (type == null || type.equals("heart_beat")) return;
        synchronized (s) {
            if ("room".equals(role)) room(conn, q, type);
            else if (type.equals("login_req") && "chat".equals(role)) send(conn, with(frame("login_res", q), "code", 0));
            else if (type.equals("login_req") && "master".equals(role)) master(conn, q);
        }
    }

    private void master(WebSocket conn, JsonObject q) {
        JsonObject o = frame("login_res", q);
        String roomId = str(q, "class_id");
        if (roomId == null || roomId.isEmpty()) {
            o.addProperty("code", 1);
            o.addProperty("msg", "class_id missing");
        } else {
            Room r = s.room(roomId);
            String number = String.valueOf(str(q, "user_number"));
            String userId = r.userIds.get(number);
            if (userId == null) r.userIds.put(number, userId = s.nextId());
            with(o, "code", 0, "user_id", userId, "room_server", with(new JsonObject(), "url", s.wsUrl("/room")),
                    "room_server_proxy_list", new JsonArray(), "chat_server", with(new JsonObject(), "url", s.wsUrl("/chat")),
                    "chat_server_proxy_list", new JsonArray(), "webrtc_info", new JsonObject());
        }
        send(conn, o);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Object a = conn.getAttachment();
        if (!(a instanceof Member)) return;
        Member m = (Member) a;
        synchronized (s) {
            if (m.room.members.remove(m)) {
                JsonObject o = with(new JsonObject(), "message_type", "user_out", "user_id", m.userId, "signal_send_by", m.sender);
                toAll(m.room, o, null);
                active(m.room, o);
            }
        }
    }

    /** Tells every member of the room who is in it now. */
    private static void active(Room r, JsonObject q) {
        List<JsonObject> users = new ArrayList<>();
        for (Member m : r.members) users.add(m.user);
        toAll(r, with(frame("user_active_res", q), "user_list", users), null);
    }

    private void login(WebSocket conn, Room r, JsonObject q) {
        JsonObject o = frame("login_res", q);
        if (r == null || !r.token.equals(str(q, "token"))) {
            send(conn, with(o, "code", 1, "msg", r == null ? "no such room" : "wrong room token"));
            return;
        }
        JsonObject user = obj(q, "user").deepCopy();
        String userId = str(q, "user_id") != null ? str(q, "user_id") : str(user, "user_id");
        String number = str(user, "number");
        user.addProperty("user_id", userId);
        for (Iterator<Member> it = r.members.iterator(); it.hasNext(); ) {
            Member m = it.next();
            if (m.conn == conn || (number != null && number.equals(m.number))) {
                it.remove();
                if (m.conn != conn) send(m.conn, frame("login_conflict", q));
            }
        }
        Member me = new Member(r, userId, number, user, obj(q, "signal_send_by"), conn);
        r.members.add(me);
        conn.setAttachment(me);
        send(conn, with(o, "code", 0, "auth", s.randomToken(), "rtm_abilities", r.rtm));
        toAll(r, with(frame("user_in", q), "user", user), conn);
        active(r, q);
    }

    private void room(WebSocket conn, JsonObject q, String type) {
        Room r = s.rooms.get(str(q, "class_id"));
        if (type.equals("login_req")) {
            login(conn, r, q);
            return;
        }
        Object a = conn.getAttachment();
        if (r == null || !(a instanceof Member) || ((Member) a).room != r || !r.members.contains(a)) return;
        Member me = (Member) a;
        String prefix = type.startsWith("s_shape_") ? "s_" : "", base = type.substring(prefix.length());
        String docId = str(q, "doc_id");
        int page = num(q, "page");
        switch (base) {
            case "command_send": {
                String to = str(q, "to");
                for (Member m : r.members) {
                    if (to != null && (to.equals(m.userId) || to.equals(m.number))) {
                        send(m.conn, copy(frame("command_receive", q), q, "data", "from", "to"));
                        break;
                    }
                }
                return;
            }
            case "broadcast_send":
            case "customcast_send": {
                String kind = base.substring(0, base.indexOf('_'));
                JsonObject opt = obj(q, "options");
                if (bool(opt.get("cache")) && str(q, "key") != null)
                    (kind.equals("broadcast") ? r.broadcasts : r.customcasts).put(str(q, "key"), q.get("value"));
                toAll(r, copy(frame(kind + "_receive", q), q, "key", "value"), bool(opt.get("all")) ? null : conn);
                return;
            }
            case "broadcast_cache_req":
            case "customcast_cache_req": {
                String kind = base.substring(0, base.indexOf('_'));
                send(conn, with(frame(kind + "_cache_res", q), "key", q.get("key"),
                        "value", (kind.equals("broadcast") ? r.broadcasts : r.customcasts).get(str(q, "key"))));
                return;
            }
            case "page_add_trigger": {
                JsonArray ids = r.pageIds();
                int id = -1;
                for (JsonElement e : ids) id = Math.max(id, e.getAsInt());
                ids.add(++id);
                r.doc("0").getAsJsonObject("page_info").addProperty("total_pages", ids.size());
                toAll(r, with(frame("page_add", q), "doc_id", "0", "page_id", id, "user_id", me.userId), null);
                return;
            }
            case "page_del_trigger": {
                JsonArray ids = r.pageIds();
                int id = num(q, "page_id"), at = indexOf(ids, id);
                if (!q.has("page_id") || at < 0 || ids.size() <= 1) return;
                ids.remove(at);
                r.doc("0").getAsJsonObject("page_info").addProperty("total_pages", ids.size());
                r.shapes.remove(key("0", id));
                if (r.docId.equals("0")) {
                    int i = indexOf(ids, r.pageId);
                    if (i < 0) r.pageId = ids.get(i = Math.min(at, ids.size() - 1)).getAsInt();
                    r.page = i;
                }
                toAll(r, with(frame("page_del", q), "doc_id", "0", "page_id", id, "user_id", me.userId), null);
                return;
            }
            case "doc_all_req":
                send(conn, with(frame("doc_all_res", q), "doc_list", r.docs, "doc_id", r.docId, "page", r.page, "page_id", r.pageId, "step", r.step));
                return;
            case "doc_add_trigger": {
                if (!(q.get("doc") instanceof JsonObject)) return;
                JsonObject doc = with(q.getAsJsonObject("doc").deepCopy(), "id", String.valueOf(r.nextDoc++));
                r.docs.add(doc);
                toAll(r, with(frame("doc_add", q), "doc", doc), null);
                return;
            }
            case "doc_del_trigger": {
                JsonObject doc = r.doc(docId);
                if (doc == null || docId.equals("0")) return;
                r.docs.remove(doc);
                r.shapes.keySet().removeIf(k -> k.startsWith(docId + "/"));
                if (r.docId.equals(docId)) {
                    r.docId = "0";
                    r.page = r.step = 0;
                    r.pageId = r.pageIds().get(0).getAsInt();
                }
                toAll(r, copy(frame("doc_del", q), q, "doc_id"), null);
                return;
            }
            case "doc_update_trigger": {
                JsonObject doc = r.doc(docId);
                if (doc == null) return;
                if (q.get("extra") != null) doc.add("extra", q.get("extra").deepCopy());
                toAll(r, copy(frame("doc_update", q), q, "doc_id", "extra"), null);
                return;
            }
            case "page_change_trigger": {
                if (r.doc(docId) == null) return;
                int pageId = q.has("page_id") ? num(q, "page_id") : page;
                if (docId.equals("0") && (page = indexOf(r.pageIds(), pageId)) < 0) return;
                r.docId = docId;
                r.page = page;
                r.pageId = pageId;
                r.step = 0;
                toAll(r, with(frame("page_change", q), "doc_id", docId, "page", page, "page_id", pageId, "step", 0, "user_id", me.userId), null);
                return;
            }
            case "rtm_abilities_change_trigger":
                r.rtm = num(q, "rtm_abilities");
                toAll(r, with(frame("rtm_abilities_change", q), "rtm_abilities", r.rtm), null);
                return;
            case "user_search_req": {
                String field = str(q, "field"), query = str(q, "query");
                List<JsonObject> result = new ArrayList<>();
                for (Member m : r.members) if (field != null && query != null && query.equals(str(m.user, field))) result.add(m.user);
                send(conn, with(frame("user_search_res", q), "seq", q.get("seq"), "result", result));
                return;
            }
            case "user_update_trigger": {
                String number = str(q, "user_number");
                JsonObject values = obj(q, "user");
                for (Member m : r.members) {
                    if (number != null && (number.equals(m.number) || number.equals(m.userId))) {
                        if (q.get("update_keys") instanceof JsonArray)
                            for (JsonElement k : q.getAsJsonArray("update_keys"))
                                if (values.has(k.getAsString())) m.user.add(k.getAsString(), values.get(k.getAsString()).deepCopy());
                        toAll(r, copy(frame("user_update", q), q, "user_number", "update_keys", "user"), null);
                        return;
                    }
                }
                return;
            }
            case "user_more_req": {
                List<JsonObject> list = new ArrayList<>();
                for (int i = 0; i < Math.min(num(q, "count"), r.members.size()); i++) list.add(r.members.get(i).user);
                send(conn, with(frame("user_more_res", q), "user_list", list));
                return;
            }
            default:
                if (base.startsWith("shape_") && docId != null) shape(r, conn, q, prefix, base, docId, page);
        }
    }

    private void shape(Room r, WebSocket conn, JsonObject q, String prefix, String base, String docId, int page) {
        List<JsonObject> list = r.shapes.get(key(docId, page));
        if (list == null) r.shapes.put(key(docId, page), list = new ArrayList<>());
        JsonObject shape = q.get("shape") instanceof JsonObject ? q.getAsJsonObject("shape") : null;
        JsonObject o = with(frame(prefix + base.replaceAll("_(trigger|req)$", base.endsWith("_req") ? "_res" : ""), q), "doc_id", docId, "page", page);
        switch (base) {
            case "shape_all_req":
                send(conn, copy(with(o, "shapes", list), q, "layer"));
                return;
            case "shape_add_trigger":
                if (shape == null) return;
                put(list, shape.deepCopy());
                o.add("shape", shape);
                toAll(r, o, null);
                return;
            case "shape_append_trigger": {
                if (shape == null) return;
                int at = find(list, str(shape, "id"));
                if (at < 0) list.add(shape.deepCopy());
                else if (shape.get("points") instanceof JsonArray) {
                    JsonObject old = list.get(at);
                    if (!(old.get("points") instanceof JsonArray)) old.add("points", new JsonArray());
                    old.getAsJsonArray("points").addAll(shape.getAsJsonArray("points"));
                }
                o.add("shape", shape);
                toAll(r, o, conn);
                return;
            }
            case "shape_update_trigger": {
                JsonArray shapes = new JsonArray();
                if (q.get("shapes") instanceof JsonArray) shapes = q.getAsJsonArray("shapes");
                else if (shape != null) shapes.add(shape);
                for (JsonElement e : shapes) if (e instanceof JsonObject) put(list, e.getAsJsonObject().deepCopy());
                o.add("shapes", shapes);
                toAll(r, o, null);
                return;
            }
            case "shape_del_trigger": {
                String id = str(q, "shape_id");
                if (id == null || id.isEmpty()) list.clear();
                else if (find(list, id) >= 0) list.remove(find(list, id));
                if (id != null) o.addProperty("shape_id", id);
                toAll(r, o, null);
                return;
            }
            case "shape_laser_trigger":
                if (shape != null) o.add("shape", shape);
                toAll(r, o, conn);
                return;
            default:
        }
    }

    private static String key(String docId, int page) {
        return docId + "/" + page;
    }

    private static int find(List<JsonObject> list, String id) {
        for (int i = 0; id != null && i < list.size(); i++) if (id.equals(str(list.get(i), "id"))) return i;
        return -1;
    }

    private static void put(List<JsonObject> list, JsonObject shape) {
        int at = find(list, str(shape, "id"));
        if (at < 0) list.add(shape);
        else list.set(at, shape);
    }

    private static int indexOf(JsonArray ids, int id) {
        for (int i = 0; i < ids.size(); i++) if (ids.get(i).getAsInt() == id) return i;
        return -1;
    }

    /** Adds key/value pairs; values become JSON (deep copies) through Gson. */
    static JsonObject with(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject obj(JsonObject o, String k) {
        return o.get(k) instanceof JsonObject ? o.getAsJsonObject(k) : new JsonObject();
    }

    /** A reply or relay of this type, carrying the request's signal_send_by. */
    private static JsonObject frame(String type, JsonObject q) {
        JsonObject o = new JsonObject();
        o.addProperty("message_type", type);
        if (q.get("signal_send_by") != null) o.add("signal_send_by", q.get("signal_send_by"));
        return o;
    }

    private static JsonObject copy(JsonObject o, JsonObject q, String... keys) {
        for (String k : keys) if (q.has(k)) o.add(k, q.get(k));
        return o;
    }

    private static void send(WebSocket conn, JsonObject o) {
        try {
            if (conn.isOpen()) conn.send(o.toString());
        } catch (RuntimeException ignored) {
        }
    }

    private static void toAll(Room r, JsonObject o, WebSocket except) {
        for (Member m : r.members) if (m.conn != except) send(m.conn, o);
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e instanceof JsonPrimitive ? e.getAsString() : null;
    }

    static int num(JsonObject o, String k) {
        try {
            return o.get(k).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean bool(JsonElement e) {
        if (!(e instanceof JsonPrimitive)) return false;
        JsonPrimitive p = (JsonPrimitive) e;
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        return p.getAsString().equals("true") || p.getAsString().equals("1");
    }
}
