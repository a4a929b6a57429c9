// Stand-in for the room service's web API (enter room, document upload and conversion, files), which can't be had.
package com.baijiayun.brtm.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import static com.baijiayun.brtm.stubserver.RoomService.with;

/** The HTTP side: every reply is {code, msg, data}; /files/ serves uploads or a plain white page. */
final class WebApi {
    static final int PAGE_WIDTH = 1024, PAGE_HEIGHT = 768;
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp");
    private static final Pattern PPTX_PART = Pattern.compile("ppt/(slides/slide|notesSlides/notesSlide|slides/_rels/slide)(\\d+)\\.xml(\\.rels)?");
    private static final Pattern TEXT_RUN = Pattern.compile("(?s)<a:t(?:\\s[^>]*)?>(.*?)</a:t>");
    private static final Pattern NOTES_REF = Pattern.compile("notesSlides/notesSlide(\\d+)\\.xml");

    static final class StoredFile {
        String id, name, fext;
        byte[] bytes;
        boolean image;
        int width, height, pages = 1;
        final List<String> remarks = new ArrayList<>();
    }

    private final StubServers s;
    private final Map<String, StoredFile> files = new HashMap<>();
    private byte[] whitePage;

    WebApi(StubServers s) {
        this.s = s;
    }

    void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(x, path.substring(7));
                return;
            }
            if (path.startsWith("/anim/")) {
                reply(x, 200, "text/html", "<html><body></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject out = new JsonObject();
            try {
                out.add("data", api(x, path));
                out.addProperty("code", 0);
                out.addProperty("msg", "ok");
            } catch (Exception e) {
                out.add("data", JsonNull.INSTANCE);
                out.addProperty("code", 1);
                out.addProperty("msg", String.valueOf(e.getMessage()));
            }
            reply(x, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private JsonElement api(HttpExchange x, String path) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        byte[] body = readAll(x.getRequestBody());
        if (path.equals("/room/enter")) return enter(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        if (path.equals("/doc/upload")) return upload(x.getRequestHeaders().getFirst("Content-Type"), body);
        synchronized (s) {
            RoomService.Room r = checkToken(q.get("room_id"), q.get("token"));
            if (path.equals("/doc/progress")) {
                StoredFile f = file(q.get("fid"));
                return with(new JsonObject(), f.id, with(new JsonObject(), "fid", f.id, "progress", 100));
            }
            if (path.equals("/doc/images")) {
                StoredFile f = file(q.get("fid"));
                JsonObject info = with(new JsonObject(), "width", f.image ? f.width : PAGE_WIDTH, "height", f.image ? f.height : PAGE_HEIGHT,
                        "total_pages", f.pages, "url_prefix", s.webUrl() + "/files/" + f.id, "is_doc", !f.image,
                        "remark_info", remarks(f), "ppt_html_url", "");
                return with(new JsonObject(), f.id, Collections.singletonList(info));
            }
            if (path.equals("/doc/remark")) {
                JsonObject doc = r.doc(q.get("doc_id"));
                if (doc == null) throw new IllegalArgumentException("no such document");
                StoredFile f = files.get(RoomService.str(doc, "number"));
                return remarks(f == null ? new StoredFile() : f);
            }
        }
        throw new IllegalArgumentException("unknown call " + path);
    }

    private JsonObject enter(JsonObject q) {
        String roomId = RoomService.str(q, "room_id");
        if (roomId == null || roomId.isEmpty()) throw new IllegalArgumentException("room_id missing");
        RoomService.Room r;
        synchronized (s) {
            r = s.room(roomId);
        }
        JsonObject user = new JsonObject();
        String[][] keys = {{"user_avatar", "avatar"}, {"user_name", "name"}, {"group_id", "group_id"}, {"user_role", "type"}, {"user_number", "number"}};
        for (String[] k : keys) if (q.get(k[0]) != null) user.add(k[1], q.get(k[0]));
        if (!user.has("group_id")) user.addProperty("group_id", 0);
        user.addProperty("auth", s.randomToken());
        return with(new JsonObject(), "token", r.token, "ut", s.randomToken(),
                "class_data", with(new JsonObject(), "room_id", r.id, "partner_id", r.partnerId, "title", r.title,
                        "end_timets", r.endTs, "link_capability", 0, "audio_codec", 0, "webrtc_type", 0),
                "partner_config", with(new JsonObject(), "ms", with(new JsonObject(), "wss_ip", s.host, "url", s.wsUrl("/master")),
                        "live_ppt_webview_url", s.webUrl() + "/anim/", "ms_config", new JsonObject()),
                "user_data", user);
    }

    private JsonObject upload(String contentType, byte[] body) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
        if (!m.find()) throw new IllegalArgumentException("multipart/form-data expected");
        Map<String, String> fields = new HashMap<>();
        StoredFile f = new StoredFile();
        String all = new String(body, StandardCharsets.ISO_8859_1), dash = "--" + m.group(1);
        for (int i = all.indexOf(dash); i >= 0 && !all.startsWith("--", i + dash.length()); ) {
            int next = all.indexOf("\r\n" + dash, i + dash.length()), head = all.indexOf("\r\n\r\n", i);
            if (next < 0 || head < 0 || head > next) break;
            String headers = all.substring(i, head), content = all.substring(head + 4, next);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                f.name = utf8(file.group(1)).replaceAll(".*[/\\\\]", "");
                f.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                fields.put(name.group(1), utf8(content));
            }
            i = next + 2;
        }
        if (f.bytes == null) throw new IllegalArgumentException("file missing");
        int dot = f.name.lastIndexOf('.');
        f.fext = dot < 0 ? "" : f.name.substring(dot + 1).toLowerCase();
        f.image = IMAGES.contains(f.fext) || "1".equals(fields.get("is_image"));
        if (f.image) imageSize(f);
        else convert(f);
        synchronized (s) {
            checkToken(fields.get("room_id"), fields.get("token"));
            f.id = s.nextId();
            files.put(f.id, f);
        }
        return with(new JsonObject(), "file_id", f.id, "fext", f.fext, "name", f.name, "width", f.width, "height", f.height,
                "url", s.webUrl() + "/files/" + f.id + (f.fext.isEmpty() ? "" : "." + f.fext));
    }

    private static void imageSize(StoredFile f) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(f.bytes));
            f.width = img == null ? 0 : img.getWidth();
            f.height = img == null ? 0 : img.getHeight();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /** Stand-in conversion: a pptx counts its slides as pages and takes each slide's notes as its remark. */
    private static void convert(StoredFile f) throws IOException {
        if (!f.fext.equals("pptx")) return;
        Map<Integer, String> notes = new HashMap<>();
        Map<Integer, Integer> notesOf = new HashMap<>();
        int slides = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(f.bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Matcher m = PPTX_PART.matcher(e.getName());
                if (!m.matches()) continue;
                int n = Integer.parseInt(m.group(2));
                String xml = new String(readAll(zip), StandardCharsets.UTF_8);
                if (m.group(3) != null) {
                    Matcher ref = NOTES_REF.matcher(xml);
                    notesOf.put(n, ref.find() ? Integer.parseInt(ref.group(1)) : -1);
                } else if (m.group(1).startsWith("slides")) slides++;
                else notes.put(n, noteText(xml));
            }
        } catch (IOException | RuntimeException e) {
            slides = 0;
        }
        f.pages = Math.max(1, slides);
        for (int i = 1; i <= slides; i++) {
            String text = notes.get(notesOf.containsKey(i) ? notesOf.get(i) : i);
            f.remarks.add(text == null ? "" : text);
        }
    }

    private static String noteText(String xml) {
        StringBuilder sb = new StringBuilder();
        for (String para : xml.replaceAll("(?s)<a:fld\\b.*?</a:fld>", "").split("</a:p>")) {
            StringBuilder line = new StringBuilder();
            for (Matcher m = TEXT_RUN.matcher(para); m.find(); ) line.append(m.group(1));
            if (line.length() > 0) sb.append(sb.length() > 0 ? "\n" : "").append(line);
        }
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static JsonObject remarks(StoredFile f) {
        return with(new JsonObject(), "remarks", f.remarks);
    }

    private RoomService.Room checkToken(String roomId, String token) {
        RoomService.Room r = s.rooms.get(roomId);
        if (r == null) throw new IllegalArgumentException("no such room");
        if (!r.token.equals(token)) throw new IllegalArgumentException("wrong room token");
        return r;
    }

    private StoredFile file(String fid) {
        StoredFile f = fid == null ? null : files.get(fid);
        if (f == null) throw new IllegalArgumentException("no such file");
        return f;
    }

    private void serveFile(HttpExchange x, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        StoredFile f;
        synchronized (s) {
            f = files.get(dot < 0 ? name : name.substring(0, dot));
            if (f != null && !f.fext.equals(dot < 0 ? "" : name.substring(dot + 1))) f = null;
            if (f == null && whitePage == null) whitePage = whitePng();
        }
        String ext = f == null ? "png" : f.fext;
        String type = ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg"
                : IMAGES.contains(ext) ? "image/" + ext : "application/octet-stream";
        reply(x, 200, type, f == null ? whitePage : f.bytes);
    }

    private static byte[] whitePng() throws IOException {
        BufferedImage img = new BufferedImage(PAGE_WIDTH, PAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int[] white = new int[PAGE_WIDTH * PAGE_HEIGHT];
        Arrays.fill(white, 0xFFFFFFFF);
        img.setRGB(0, 0, PAGE_WIDTH, PAGE_HEIGHT, white, 0, PAGE_WIDTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String utf8(String iso) {
        return new String(iso.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
