package com.beltatix.app;

import android.content.Context;

import com.lorbenor.app.LlamaBrain;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class IdeServer {

    private List<String[]> symCacheDefs = null;
    private Map<String, List<String[]>> symCacheRefs = null;
    private int symCacheFiles = 0;

    // Reference docs: entry metadata and bodies, filled by rdLoad().
    private final List<String[]> rdMeta = new ArrayList<String[]>(); // id,lang,title,summary
    private final List<String> rdBodies = new ArrayList<String>();

    private final Context ctx;
    private final LlamaBrain brain;
    private volatile String modelName;
    private final File workspace;
    private BackupService backupService;

    // Outcome of a finished subprocess.
    private static class ProcResult {
        int code;
        String stdout;
        String stderr;
        long ms;
    }

    private void route(Socket sock, OutputStream out, String method, String path, byte[] body) throws IOException {
        String target = path;
        String query = "";
        int qi = path.indexOf('?');
        if (qi >= 0) { target = path.substring(0, qi); query = path.substring(qi + 1); }

        if (target.equals("/api/health")) {
            sendJson(out, "{\"model\":\"" + (brain.isLoaded() ? "up" : "down") + "\"," +
                "\"modelName\":" + Json.quote(modelName) + "," +
                "\"version\":" + Json.quote("3.27.0") + "," +
                "\"versionCode\":" + installedVersionCode() + "," +
                "\"pairRequired\":true," +
                "\"backupFormats\":[1,2],\"targetSdk\":36,\"workspace\":\"on-device\"}");
            return;
        }
        if (target.equals("/api/update/check")) {
            // No self-update on the phone.
            sendJson(out, "{\"ok\":false,\"current\":" + Json.quote("3.27.0") +
                ",\"note\":\"On the phone, updates arrive as new APK builds.\"}");
            return;
        }
        if (target.equals("/api/model/download")) {
            if (method.equals("POST")) sendJson(out, 400, "{\"error\":\"On the phone, models live in the native Models store.\"}");
            else sendJson(out, "{\"state\":\"phone\",\"downloaded\":false,\"note\":\"On the phone, models live in the native Models store.\"}");
            return;
        }
        if (target.equals("/api/model/start")) {
            sendJson(out, "{\"model\":\"" + (brain.isLoaded() ? "up" : "down") + "\",\"started\":false}");
            return;
        }
        if (target.equals("/api/symbols")) {
            ensureSymbolIndex();
            sendJson(out, "{\"symbols\":" + symbolsJson(symCacheDefs) + ",\"files\":" + symCacheFiles + "}");
            return;
        }
        if (target.equals("/api/symbols/search")) {
            ensureSymbolIndex();
            String name = queryParam(query, "name");
            List<String[]> hits = new ArrayList<String[]>();
            for (String[] s : symCacheDefs) if (s[0].equals(name)) hits.add(s);
            sendJson(out, "{\"symbols\":" + symbolsJson(hits) + "}");
            return;
        }
        if (target.equals("/api/references")) {
            ensureSymbolIndex();
            String name = queryParam(query, "name");
            List<String[]> refs = symCacheRefs.get(name);
            if (refs == null) refs = new ArrayList<String[]>();
            StringBuilder sb = new StringBuilder("{\"references\":[");
            int cap = Math.min(300, refs.size());
            for (int i = 0; i < cap; i++) {
                String[] r = refs.get(i);
                if (i > 0) sb.append(',');
                sb.append("{\"path\":").append(Json.quote(r[0])).append(",\"line\":").append(r[1])
                    .append(",\"text\":").append(Json.quote(r[2])).append('}');
            }
            sb.append("],\"total\":").append(refs.size()).append(",\"truncated\":").append(refs.size() > 300).append('}');
            sendJson(out, sb.toString());
            return;
        }
        if (target.equals("/api/refdocs/search")) {
            String q = queryParam(query, "q");
            sendJson(out, "{\"results\":" + rdSearchJson(q == null ? "" : q) + "}");
            return;
        }
        if (target.equals("/api/refdocs/get")) {
            String id = queryParam(query, "id");
            rdLoad();
            if (id != null) for (int i = 0; i < rdMeta.size(); i++) {
                if (rdMeta.get(i)[0].equals(id)) {
                    String[] m = rdMeta.get(i);
                    sendJson(out, "{\"entry\":{\"id\":" + Json.quote(m[0]) + ",\"lang\":" + Json.quote(m[1]) +
                        ",\"title\":" + Json.quote(m[2]) + ",\"summary\":" + Json.quote(m[3]) +
                        ",\"body\":" + Json.quote(rdBodies.get(i)) + "}}");
                    return;
                }
            }
            sendJson(out, "{\"error\":\"No such reference entry.\"}");
            return;
        }
        if (target.equals("/api/context/stats")) {
            sendJson(out, buildContextStats());
            return;
        }
        if (target.equals("/api/repomap")) {
            ensureSymbolIndex();
            String b = queryParam(query, "budget");
            int budget = 6000;
            try { if (b != null) budget = Integer.parseInt(b); } catch (Exception ignore) {}
            budget = Math.max(1000, Math.min(20000, budget));
            sendJson(out, "{\"map\":" + Json.quote(buildRepoMap(budget)) + "}");
            return;
        }
        if (target.equals("/api/files")) {
            List<String> files = new ArrayList<String>();
            walk(workspace, workspace, files);
            Collections.sort(files);
            StringBuilder sb = new StringBuilder("{\"files\":[");
            for (int i = 0; i < files.size(); i++) {
                String rel = files.get(i);
                boolean isDir = rel.endsWith("/");
                if (isDir) rel = rel.substring(0, rel.length() - 1);
                File f = new File(workspace, rel);
                if (i > 0) sb.append(',');
                sb.append("{\"path\":").append(Json.quote(rel)).append(",\"type\":\"").append(isDir ? "dir" : "file").append("\"");
                if (!isDir) sb.append(",\"size\":").append(f.length()).append(",\"mtime\":").append(f.lastModified());
                sb.append("}");
            }
            sendJson(out, sb.append("]}").toString());
            return;
        }
        if (target.equals("/api/history")) {
            try {
                String rel = queryParam(query, "path");
                safe(rel);
                File parent = new File(rel).getParentFile();
                File dir = new File(new File(workspace, ".beltatix-history"), parent == null ? "." : parent.getPath());
                String prefix = new File(rel).getName() + ".";
                List<String> stamps = new ArrayList<String>();
                File[] arr = dir.listFiles();
                if (arr != null) for (File f : arr) {
                    String n = f.getName();
                    if (n.startsWith(prefix) && n.endsWith(".snap")) stamps.add(n);
                }
                Collections.sort(stamps, Collections.reverseOrder());
                StringBuilder sb = new StringBuilder("{\"entries\":[");
                for (int i = 0; i < stamps.size(); i++) {
                    String n = stamps.get(i);
                    String ts = n.substring(prefix.length(), n.length() - 5);
                    if (i > 0) sb.append(',');
                    sb.append("{\"ts\":").append(Json.quote(ts)).append(",\"size\":").append(new File(dir, n).length()).append('}');
                }
                sendJson(out, sb.append("]}").toString());
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/history/file")) {
            try {
                String rel = queryParam(query, "path");
                String ts = queryParam(query, "ts");
                safe(rel);
                if (ts == null || !ts.matches("[0-9-]+")) throw new IOException("bad snapshot id");
                File parent = new File(rel).getParentFile();
                File dir = new File(new File(workspace, ".beltatix-history"), parent == null ? "." : parent.getPath());
                File snap = new File(dir, new File(rel).getName() + "." + ts + ".snap");
                if (!snap.isFile()) throw new IOException("snapshot not found");
                sendJson(out, "{\"content\":" + Json.quote(readFile(snap)) + "}");
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/check-all")) {
            sendJson(out, 400, "{\"error\":\"Project-wide checking runs on the desktop build.\"}");
            return;
        }
        if (target.equals("/api/file") && method.equals("GET")) {
            String rel = queryParam(query, "path");
            try {
                File f = safe(rel);
                sendJson(out, "{\"path\":" + Json.quote(rel) + ",\"content\":" + Json.quote(readFile(f)) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/file") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String rel = Json.str(req, "path", "");
                File f = safe(rel);
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                String content = Json.str(req, "content", "");
                snapshotHistory(f, content);
                writeFile(f, content);
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(rel) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/tasks")) {
            // Task records. POST creates a new record (409 if the id exists -
            // overwriting goes through /api/tasks/update); GET with ?id=<id>
            // returns one record, bare GET lists the records. Bodies are capped
            // at 256 KiB.
            try {
                if (method.equals("POST")) {
                    if (body.length > 256 * 1024) {
                        sendJson(out, 413, "{\"error\":" + Json.quote("task record too large (limit 262144 bytes)") + "}");
                        return;
                    }
                    Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
                    String err = TaskStore.validate(parsed, body.length);
                    if (err != null) { sendJson(out, 400, "{\"error\":" + Json.quote(err) + "}"); return; }
                    Map<String, Object> rec = Json.obj(parsed);
                    String id = Json.str(rec, "id", "");
                    File f = taskFile(id);
                    if (f.isFile()) {
                        sendJson(out, 409, "{\"error\":" + Json.quote("a task record with this id already exists; update it instead") + "}");
                        return;
                    }
                    if (f.getParentFile() != null) f.getParentFile().mkdirs();
                    writeFile(f, TaskStore.toJson(rec));
                    sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(".beltatix/tasks/" + id + ".json") + ",\"record\":" + TaskStore.toJson(rec) + "}");
                    return;
                }
                //   GET /api/tasks?id=<id> -> {"record": <envelope>}
                //   GET /api/tasks         -> {"tasks": [ ... ]}
                String id = queryParam(query, "id");
                if (id != null && !id.isEmpty()) {
                    if (!TaskStore.isTaskId(id)) { sendJson(out, 400, "{\"error\":\"bad task id\"}"); return; }
                    File f = taskFile(id);
                    if (!f.isFile()) { sendJson(out, 404, "{\"error\":\"no such task record\"}"); return; }
                    Object parsed = Json.parse(readFile(f));
                    String err = TaskStore.validate(parsed, 0);
                    if (err != null) { sendJson(out, 400, "{\"error\":" + Json.quote(err) + "}"); return; }
                    sendJson(out, "{\"record\":" + TaskStore.toJson(Json.obj(parsed)) + "}");
                    return;
                }
                sendJson(out, "{\"tasks\":" + taskListJson() + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/tasks/update") && method.equals("POST")) {
            // Overwrite an existing record; the id must already exist.
            try {
                if (body.length > 256 * 1024) {
                    sendJson(out, 413, "{\"error\":" + Json.quote("task record too large (limit 262144 bytes)") + "}");
                    return;
                }
                Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
                String err = TaskStore.validate(parsed, body.length);
                if (err != null) { sendJson(out, 400, "{\"error\":" + Json.quote(err) + "}"); return; }
                Map<String, Object> rec = Json.obj(parsed);
                String id = Json.str(rec, "id", "");
                File f = taskFile(id);
                if (!f.isFile()) { sendJson(out, 404, "{\"error\":\"no such task record\"}"); return; }
                writeFile(f, TaskStore.toJson(rec));
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(".beltatix/tasks/" + id + ".json") + ",\"record\":" + TaskStore.toJson(rec) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/dir") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String rel = Json.str(req, "path", "");
                File d = safe(rel);
                if (d.getPath().equals(workspace.getCanonicalPath())) throw new IOException("workspace root already exists");
                d.mkdirs();
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(rel) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/file/rename") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String from = Json.str(req, "from", ""), to = Json.str(req, "to", "");
                File src = safe(from), dst = safe(to);
                if (!src.exists()) throw new IOException("no such file: " + from);
                if (dst.exists()) throw new IOException("already exists: " + to);
                if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
                if (!src.renameTo(dst)) throw new IOException("rename failed");
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(to) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/http") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String m = Json.str(req, "method", "GET").toUpperCase(Locale.US);
                String u = Json.str(req, "url", "");
                if (!u.startsWith("http://") && !u.startsWith("https://")) throw new Exception("URL must start with http:// or https://");
                String sendBody = Json.str(req, "body", "");
                HttpURLConnection hc = (HttpURLConnection) new URL(u).openConnection();
                hc.setRequestMethod(m);
                hc.setConnectTimeout(15000); hc.setReadTimeout(15000);
                Object hdrs = req.get("headers");
                if (hdrs instanceof Map) for (Map.Entry<String, Object> e2 : Json.obj(hdrs).entrySet())
                    hc.setRequestProperty(e2.getKey(), String.valueOf(e2.getValue()));
                long t0 = System.currentTimeMillis();
                if (!sendBody.isEmpty() && !m.equals("GET") && !m.equals("HEAD")) {
                    hc.setDoOutput(true);
                    OutputStream os = hc.getOutputStream();
                    os.write(sendBody.getBytes(StandardCharsets.UTF_8)); os.close();
                }
                int code = hc.getResponseCode();
                java.io.InputStream is = code >= 400 ? hc.getErrorStream() : hc.getInputStream();
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                if (is != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    // Read one byte past the 512 KiB cap so truncation can be detected.
                    while ((n = is.read(buf)) != -1 && bo.size() < 524289) bo.write(buf, 0, Math.min(n, 524289 - bo.size()));
                    is.close();
                }
                byte[] data = bo.toByteArray();
                boolean truncated = data.length > 524288;
                int cut = Math.min(data.length, 524288);
                StringBuilder sb = new StringBuilder("{\"ok\":true,\"status\":").append(code).append(",\"headers\":[");
                boolean hf = true;
                for (Map.Entry<String, java.util.List<String>> he : hc.getHeaderFields().entrySet()) {
                    if (he.getKey() == null) continue;
                    for (String v : he.getValue()) { if (!hf) sb.append(","); hf = false;
                        sb.append("[").append(Json.quote(he.getKey())).append(",").append(Json.quote(v)).append("]"); }
                }
                sb.append("],\"body\":").append(Json.quote(new String(data, 0, cut, StandardCharsets.UTF_8)))
                    .append(",\"size\":").append(data.length).append(",\"truncated\":").append(truncated)
                    .append(",\"ms\":").append(System.currentTimeMillis() - t0).append("}");
                hc.disconnect();
                sendJson(out, sb.toString());
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote("request failed: " + msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/file64") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                File f = safe(Json.str(req, "path", ""));
                byte[] bytes = android.util.Base64.decode(Json.str(req, "base64", ""), android.util.Base64.DEFAULT);
                if (bytes.length > 8 * 1024 * 1024) throw new Exception("file too large (8 MB cap)");
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                java.io.FileOutputStream fos = new java.io.FileOutputStream(f); fos.write(bytes); fos.close();
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(Json.str(req, "path", "")) + ",\"size\":" + bytes.length + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/db/info") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                File f = safe(Json.str(req, "path", ""));
                if (!f.isFile()) throw new Exception("file not found");
                android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
                try {
                    StringBuilder sb = new StringBuilder("{\"ok\":true,\"tables\":[");
                    List<String> tables = new ArrayList<String>();
                    android.database.Cursor tc = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name", null);
                    while (tc.moveToNext()) tables.add(tc.getString(0)); tc.close();
                    boolean firstT = true;
                    for (String t : tables) {
                        if (!firstT) sb.append(","); firstT = false;
                        String qt = t.replace("\"", "\"\"");
                        sb.append("{\"name\":").append(Json.quote(t)).append(",\"columns\":[");
                        android.database.Cursor ci = db.rawQuery("PRAGMA table_info(\"" + qt + "\")", null);
                        boolean firstC = true;
                        while (ci.moveToNext()) { if (!firstC) sb.append(","); firstC = false;
                            String type = ci.getString(2);
                            sb.append("{\"name\":").append(Json.quote(ci.getString(1))).append(",\"type\":").append(Json.quote(type == null ? "" : type)).append(",\"pk\":").append(ci.getInt(5) != 0).append("}"); }
                        ci.close();
                        android.database.Cursor cc = db.rawQuery("SELECT COUNT(*) FROM \"" + qt + "\"", null);
                        long count = 0; if (cc.moveToFirst()) count = cc.getLong(0); cc.close();
                        sb.append("],\"count\":").append(count).append("}");
                    }
                    sendJson(out, sb.append("]}").toString());
                } finally { db.close(); }
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/db/query") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                File f = safe(Json.str(req, "path", ""));
                if (!f.isFile()) throw new Exception("file not found");
                String sql = Json.str(req, "sql", "").trim();
                if (sql.isEmpty()) throw new Exception("empty query");
                boolean write = Boolean.TRUE.equals(req.get("write"));
                android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, write ? android.database.sqlite.SQLiteDatabase.OPEN_READWRITE : android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
                long t0 = System.currentTimeMillis();
                try {
                    String head = sql.toLowerCase(Locale.US);
                    boolean returnsRows = head.startsWith("select") || head.startsWith("with") || head.startsWith("pragma") || head.startsWith("explain");
                    if (returnsRows) {
                        android.database.Cursor cur = db.rawQuery(sql, null);
                        StringBuilder sb = new StringBuilder("{\"ok\":true,\"columns\":[");
                        String[] cols = cur.getColumnNames();
                        for (int i = 0; i < cols.length; i++) { if (i > 0) sb.append(","); sb.append(Json.quote(cols[i])); }
                        sb.append("],\"rows\":[");
                        int rows = 0;
                        while (cur.moveToNext() && rows < 501) {
                            if (rows > 0) sb.append(","); rows++;
                            sb.append("[");
                            for (int i = 0; i < cols.length; i++) {
                                if (i > 0) sb.append(",");
                                int type = cur.getType(i);
                                if (type == android.database.Cursor.FIELD_TYPE_NULL) sb.append("null");
                                else if (type == android.database.Cursor.FIELD_TYPE_INTEGER) sb.append(cur.getLong(i));
                                else if (type == android.database.Cursor.FIELD_TYPE_FLOAT) sb.append(cur.getDouble(i));
                                else if (type == android.database.Cursor.FIELD_TYPE_BLOB) sb.append(Json.quote("<blob " + cur.getBlob(i).length + " bytes>"));
                                else { String s = cur.getString(i); if (s != null && s.length() > 500) s = s.substring(0, 500); sb.append(Json.quote(s == null ? "" : s)); }
                            }
                            sb.append("]");
                        }
                        boolean trunc = rows > 500;
                        cur.close();
                        sb.append("],\"truncated\":").append(trunc).append(",\"ms\":").append(System.currentTimeMillis() - t0).append("}");
                        sendJson(out, sb.toString());
                    } else {
                        db.execSQL(sql);
                        android.database.Cursor cc = db.rawQuery("SELECT changes()", null);
                        long changed = -1; if (cc.moveToFirst()) changed = cc.getLong(0); cc.close();
                        sendJson(out, "{\"ok\":true,\"columns\":[],\"rows\":[],\"rowcount\":" + changed + ",\"ms\":" + (System.currentTimeMillis() - t0) + "}");
                    }
                } finally { db.close(); }
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/backup/create") && method.equals("POST")) {
            backupService.create(out, body);
            return;
        }
        if (target.equals("/api/backup/restore") && method.equals("POST")) {
            backupService.restore(out, body);
            return;
        }
        if (target.equals("/api/backup/inspect") && method.equals("POST")) {
            backupService.inspect(out, body);
            return;
        }
        if (target.equals("/api/pair/join") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String ip = sock.getInetAddress() != null ? sock.getInetAddress().getHostAddress() : "?";
                long now = System.currentTimeMillis();
                if (PairHub.joinLocked(ip, now)) {
                    sendJson(out, 429, "{\"error\":\"too many attempts, try again later\"}");
                    return;
                }
                String code = Json.str(req, "code", "").trim();
                if (!PairHub.CODE.equals(code)) {
                    PairHub.joinRecord(ip, false, now);
                    sendJson(out, 401, "{\"error\":\"wrong pairing code\"}");
                    return;
                }
                PairHub.joinRecord(ip, true, now);
                String token = PairHub.issueToken();
                sendJson(out, "{\"ok\":true,\"token\":" + Json.quote(token) + ",\"role\":" + Json.quote(PairHub.roleOf(token)) + "}");
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/pair/heartbeat") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String id = Json.str(req, "id", "");
                if (!id.isEmpty()) PairHub.beat(id, Json.str(req, "name", "device"), Json.str(req, "file", ""),
                    req.get("dirty") != null && "true".equals(String.valueOf(req.get("dirty"))));
                // Reply with the fresh peer list: every heartbeat IS the poll.
                sendJson(out, PairHub.peersJson());
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/file/delete") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String rel = Json.str(req, "path", "");
                File target2 = safe(rel);
                if (target2.getPath().equals(workspace.getCanonicalPath())) throw new IOException("cannot delete the workspace root");
                if (!target2.exists()) throw new IOException("no such file: " + rel);
                deleteRecursive(target2);
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(rel) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/workspace")) {
            if (method.equals("GET")) sendJson(out, "{\"workspace\":\"on-device\"}");
            else sendJson(out, 400, "{\"error\":\"The workspace is fixed in the phone build - use Import/Export.\"}");
            return;
        }
        if (target.equals("/api/semsearch") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                sendJson(out, "{\"results\":" + semSearchJson(Json.str(req, "query", "")) + "}");
            } catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.equals("/api/search") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String q = Json.str(req, "query", "");
                if (q.isEmpty()) throw new IOException("empty search");
                if (q.length() > 200) throw new IOException("search pattern too long (200 max)");
                boolean ci = Boolean.TRUE.equals(req.get("ignoreCase"));
                java.util.regex.Pattern rx = null;
                if (Boolean.TRUE.equals(req.get("regex"))) {
                    try { rx = java.util.regex.Pattern.compile(q, ci ? java.util.regex.Pattern.CASE_INSENSITIVE : 0); }
                    catch (Exception e) { throw new IOException("bad regex: " + trimTo(String.valueOf(e.getMessage()), 120)); }
                }
                String lq = q.toLowerCase();
                List<File> files = new ArrayList<File>();
                collectTextFiles(workspace, files);
                StringBuilder sb = new StringBuilder("{\"matches\":[");
                int count = 0, cap = 200;
                outer:
                for (File f : files) {
                    if (count >= cap) break;
                    String content; try { content = readFile(f); } catch (Exception e) { continue; }
                    String rel = workspace.toURI().relativize(f.toURI()).getPath();
                    String[] lines = content.split("\n", -1);
                    for (int i = 0; i < lines.length; i++) {
                        boolean hit = rx != null ? rx.matcher(lines[i]).find()
                            : (ci ? lines[i].toLowerCase().contains(lq) : lines[i].contains(q));
                        if (hit) {
                            if (count > 0) sb.append(',');
                            String text = lines[i].trim();
                            if (text.length() > 200) text = text.substring(0, 200);
                            sb.append("{\"path\":").append(Json.quote(rel)).append(",\"line\":").append(i + 1)
                                .append(",\"text\":").append(Json.quote(text)).append("}");
                            count++;
                            if (count >= cap) break outer;
                        }
                    }
                }
                sb.append("],\"truncated\":").append(count >= cap).append("}");
                sendJson(out, sb.toString());
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/replace") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String q = Json.str(req, "query", "");
                String rep = Json.str(req, "replacement", "");
                if (q.isEmpty()) throw new IOException("empty search");
                boolean dry = Boolean.TRUE.equals(req.get("dryRun"));
                List<File> files = new ArrayList<File>();
                collectTextFiles(workspace, files);
                int changedFiles = 0, replaced = 0;
                for (File f : files) {
                    String content; try { content = readFile(f); } catch (Exception e) { continue; }
                    int n = 0, from = 0, idx;
                    while ((idx = content.indexOf(q, from)) >= 0) { n++; from = idx + q.length(); }
                    if (n <= 0) continue;
                    if (!dry) writeFile(f, content.replace(q, rep));
                    changedFiles++; replaced += n;
                }
                sendJson(out, "{\"filesChanged\":" + changedFiles + ",\"replacements\":" + replaced + ",\"dryRun\":" + dry + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/diff-text") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String rel = Json.str(req, "path", "");
                File f = safe(rel);
                String disk = f.isFile() ? readFile(f) : "";
                sendJson(out, "{\"diff\":" + Json.quote(simpleDiff(rel, disk, Json.str(req, "content", ""))) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.startsWith("/api/debug/")) {
            sendJson(out, 400, "{\"error\":\"The debugger runs on the desktop build (it needs a Python runtime with pdb).\"}");
            return;
        }
        if (target.startsWith("/api/classroom/")) {
            try { handleClassroom(target, method, query, body, out); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.startsWith("/api/rea/") || target.equals("/api/ghostre/run")) {
            try { handleRea(target, method, body, out); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.startsWith("/api/mcp/") || target.startsWith("/api/approve/")
                || target.equals("/api/git/review") || target.equals("/api/git/scope")
                || target.startsWith("/api/git/worktree")) {
            try { handleMcpGit(target, method, body, out); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.startsWith("/api/eco/")) {
            try { handleEco(target, method, body, out); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.equals("/api/verify/run") && method.equals("POST")) {
            try { sendJson(out, buildVerify()); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.startsWith("/api/tests/")) {
            // The test-runner panel is desktop-only.
            sendJson(out, 400, "{\"error\":\"The test runner panel is desktop-only for now. Python files themselves run on this phone - use Run.\"}");
            return;
        }
        if (target.equals("/api/check-content") && method.equals("POST")) {
            // Same syntax check, but on the in-memory content (live squiggles).
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String p = Json.str(req, "path", "");
                String content = Json.str(req, "content", null);
                if (p.endsWith(".py") && content != null) {
                    File tmp = new File(ctx.getCacheDir(), "ghost-check-content.py");
                    writeFile(tmp, content);
                    Object[] res = pySyntaxCheck(tmp);
                    if (res != null) {
                        sendJson(out, "{\"ok\":" + (Boolean) res[0] + ",\"line\":" + res[1] + ",\"message\":" + Json.quote((String) res[2]) + "}");
                        return;
                    }
                }
            } catch (Exception ignore) {}
            sendJson(out, "{\"ok\":null,\"note\":\"no checker for this file type on the phone; skipped\"}");
            return;
        }
        if (target.equals("/api/refactor") && method.equals("POST")) {
            // Preview (default) or apply. Applied edits are snapshotted to history first.
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String op = Json.str(req, "op", "");
                Map<String, Object> r;
                if (op.equals("extract-function")) throw new IOException("Extract function runs on the desktop build (it needs a real Python AST). Inline, extract variable, and move work here.");
                else if (op.equals("inline")) r = refactorInline(Json.str(req, "name", ""));
                else if (op.equals("extract-variable")) r = refactorExtractVar(req);
                else if (op.equals("move")) r = refactorMove(Json.str(req, "from", ""), Json.str(req, "to", ""));
                else throw new IOException("unknown refactor: " + op);
                @SuppressWarnings("unchecked")
                List<String[]> changes = (List<String[]>) r.get("changes");
                StringBuilder diffBuf = new StringBuilder();
                StringBuilder filesArr = new StringBuilder("[");
                for (int i = 0; i < changes.size(); i++) {
                    String[] ch = changes.get(i);
                    if (i > 0) { diffBuf.append('\n'); filesArr.append(','); }
                    diffBuf.append(simpleDiff(ch[0], ch[1], ch[2]));
                    filesArr.append(Json.quote(ch[0]));
                }
                filesArr.append(']');
                boolean apply = Boolean.TRUE.equals(req.get("apply"));
                String moveJson = "null";
                if (op.equals("move")) moveJson = "{\"from\":" + Json.quote(Json.str(req, "from", "")) + ",\"to\":" + Json.quote(Json.str(req, "to", "")) + "}";
                if (apply) {
                    for (String[] ch : changes) {
                        File f = safe(ch[0]);
                        if (f.getParentFile() != null) f.getParentFile().mkdirs();
                        snapshotHistory(f, ch[2]);
                        writeFile(f, ch[2]);
                    }
                    if (op.equals("move")) {
                        File src = safe(Json.str(req, "from", ""));
                        File dst = safe(Json.str(req, "to", ""));
                        if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
                        if (!src.renameTo(dst)) throw new IOException("could not move the file");
                    }
                }
                StringBuilder info = new StringBuilder("{");
                boolean first = true;
                for (String k : new String[]{"expr", "replaced", "filesFixed", "replacements"}) {
                    if (r.containsKey(k)) {
                        if (!first) info.append(',');
                        first = false;
                        info.append(Json.quote(k)).append(':');
                        Object v = r.get(k);
                        if (v instanceof String) info.append(Json.quote((String) v));
                        else info.append(v);
                    }
                }
                info.append('}');
                sendJson(out, "{\"diff\":" + Json.quote(diffBuf.toString()) + ",\"applied\":" + apply +
                    ",\"info\":" + info + ",\"files\":" + filesArr + ",\"move\":" + moveJson + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/rename-symbol") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String word = Json.str(req, "word", "");
                String repl = Json.str(req, "replacement", "");
                if (!word.matches("[A-Za-z_$][A-Za-z0-9_$]*") || !repl.matches("[A-Za-z_$][A-Za-z0-9_$]*"))
                    throw new IOException("not an identifier");
                java.util.regex.Pattern rx = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(word) + "\\b");
                List<File> files = new ArrayList<File>();
                collectTextFiles(workspace, files);
                int changedFiles = 0, replaced = 0;
                for (File f : files) {
                    String content; try { content = readFile(f); } catch (Exception e) { continue; }
                    java.util.regex.Matcher m = rx.matcher(content);
                    int n = 0; while (m.find()) n++;
                    if (n <= 0) continue;
                    m.reset();
                    writeFile(f, m.replaceAll(java.util.regex.Matcher.quoteReplacement(repl)));
                    changedFiles++; replaced += n;
                }
                sendJson(out, "{\"filesChanged\":" + changedFiles + ",\"replacements\":" + replaced + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/git/status")) {
            // No on-device git: report honestly, keep the panel quiet.
            sendJson(out, "{\"repo\":false,\"error\":\"git isn't available in the phone build\"}");
            return;
        }
        if (target.equals("/api/context") && method.equals("POST")) {
            // Smart mode is assembled here; any other mode falls through to the
            // not-available reply below.
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                if ("smart".equals(Json.str(req, "mode", ""))) {
                    sendJson(out, smartContextJson(Json.str(req, "seed", ""), Json.num(req, "budget", 6000)));
                    return;
                }
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); return; }
        }
        if (target.equals("/api/run") && method.equals("POST")) {
            // Python files run here with the bundled interpreter, in the
            // workspace, with tail-clipped output.
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String p = Json.str(req, "path", "");
                if (p.endsWith(".py")) {
                    File script = safe(p);
                    if (!script.isFile()) throw new IOException("no such file: " + p);
                    if (!ensurePythonHome()) throw new IOException("the bundled Python runtime could not be unpacked");
                    List<String> cmd = new ArrayList<String>();
                    cmd.add(pythonBin());
                    cmd.add(script.getAbsolutePath());
                    ProcResult r;
                    try { r = runProcess(cmd, workspace, 20, pythonEnv()); }
                    catch (IOException e) { throw new IOException("bundled Python failed to start on this device: " + msg(e)); }
                    String so = r.stdout, se = r.stderr;
                    if (so.length() > 32768) so = so.substring(so.length() - 32768);
                    if (se.length() > 8192) se = se.substring(se.length() - 8192);
                    sendJson(out, "{\"ok\":true,\"code\":" + r.code + ",\"stdout\":" + Json.quote(so) +
                        ",\"stderr\":" + Json.quote(se) + ",\"ms\":" + r.ms + ",\"cmd\":" + Json.quote("python3 " + p) + "}");
                    return;
                }
                // Not a .py file: falls through to the not-available reply below.
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); return; }
        }
        if (target.startsWith("/api/git/")) {
            // Git endpoints for the source-control panel. For status, a failure
            // to run git (not a repo, no binary) is a normal, quiet state.
            try {
                if (!target.equals("/api/git/status")) {
                    if (target.equals("/api/git/remote")) {
                        ProcResult r = gitRun(gitArgs("remote"));
                        if (r.code != 0) { sendJson(out, "{\"repo\":false,\"error\":" + Json.quote(trimTo(r.stderr, 200)) + "}"); return; }
                        StringBuilder rem = new StringBuilder();
                        for (String ln : r.stdout.split("\n")) {
                            ln = ln.trim();
                            if (ln.isEmpty()) continue;
                            if (rem.length() > 0) rem.append(",");
                            ProcResult g = gitRun(gitArgs("remote", "get-url", ln));
                            rem.append("{\"name\":").append(Json.quote(ln)).append(",\"url\":")
                                .append(Json.quote(g.code == 0 ? g.stdout.trim() : "")).append("}");
                        }
                        sendJson(out, "{\"repo\":true,\"remotes\":[" + rem + "]}");
                        return;
                    }
                    if (target.equals("/api/git/diff")) {
                        String rel = queryParam(query, "path");
                        safe(rel);
                        ProcResult r = gitRun(gitArgs("diff", "HEAD", "--", rel));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"path\":" + Json.quote(rel) + ",\"diff\":" + Json.quote(r.stdout) + "}");
                        return;
                    }
                    if (target.equals("/api/git/log")) {
                        ProcResult r = gitRun(gitArgs("log", "--oneline", "-20"));
                        StringBuilder lg = new StringBuilder();
                        if (r.code == 0) {
                            for (String ln : r.stdout.split("\n")) {
                                if (ln.trim().isEmpty()) continue;
                                int sp = ln.indexOf(' ');
                                if (lg.length() > 0) lg.append(",");
                                lg.append("{\"hash\":").append(Json.quote(sp >= 0 ? ln.substring(0, sp) : ln))
                                    .append(",\"subject\":").append(Json.quote(sp >= 0 ? ln.substring(sp + 1) : "")).append("}");
                            }
                        }
                        sendJson(out, "{\"commits\":[" + lg + "]}");
                        return;
                    }
                    if (target.equals("/api/git/conflict")) {
                        // Three-way view for the merge editor: the versions from the
                        // merge base (stage 1), ours (stage 2) and theirs (stage 3),
                        // plus the working copy (which still has the <<<<<<< markers).
                        // A missing stage comes back null (an add/delete conflict).
                        String rel = queryParam(query, "path");
                        File wf = safe(rel);
                        ProcResult lu = gitRun(gitArgs("ls-files", "-u", "--", rel));
                        if (lu.code != 0) throw new IOException(trimTo(lu.stderr, 300));
                        java.util.Set<Integer> stages = new java.util.TreeSet<Integer>();
                        for (String ln : lu.stdout.split("\n")) {
                            String[] sf = ln.trim().split("\\s+");
                            if (sf.length >= 3) { try { stages.add(Integer.parseInt(sf[2])); } catch (Exception ig) {} }
                        }
                        if (stages.isEmpty()) throw new IOException("no conflict recorded for " + rel);
                        StringBuilder co = new StringBuilder();
                        co.append("{\"path\":").append(Json.quote(rel));
                        co.append(",\"stages\":[");
                        boolean first = true;
                        for (int s : stages) { if (!first) co.append(","); first = false; co.append(s); }
                        co.append("]");
                        String[] names = {"base", "ours", "theirs"};
                        for (int s = 1; s <= 3; s++) {
                            co.append(",\"").append(names[s - 1]).append("\":");
                            if (!stages.contains(s)) { co.append("null"); continue; }
                            ProcResult sh = gitRun(gitArgs("show", ":" + s + ":" + rel));
                            co.append(sh.code == 0 ? Json.quote(sh.stdout) : "null");
                        }
                        co.append(",\"working\":");
                        if (wf.isFile()) co.append(Json.quote(readFile(wf))); else co.append("null");
                        sendJson(out, co.append("}").toString());
                        return;
                    }
                    if (target.equals("/api/git/show")) {
                        // One commit's stat + patch.
                        String h = queryParam(query, "hash");
                        if (h == null || !h.matches("[0-9a-f]{7,40}")) {
                            sendJson(out, 400, "{\"error\":\"bad commit hash\"}");
                            return;
                        }
                        ProcResult r = gitRun(gitArgs("show", "--stat", "--patch", "--no-color", h));
                        if (r.code != 0) {
                            sendJson(out, 400, "{\"error\":" + Json.quote(trimTo(r.stderr, 200)) + "}");
                            return;
                        }
                        String txt = r.stdout;
                        if (txt.length() > 20000) txt = txt.substring(0, 20000);
                        sendJson(out, "{\"output\":" + Json.quote(txt) + "}");
                        return;
                    }
                    if (target.equals("/api/git/stash") && !method.equals("POST")) {
                        ProcResult r = gitRun(gitArgs("stash", "list", "--format=%gd%x09%s"));
                        StringBuilder st = new StringBuilder("{\"entries\":[");
                        if (r.code == 0) {
                            boolean firstE = true;
                            for (String ln : r.stdout.split("\n")) {
                                if (ln.trim().isEmpty()) continue;
                                int tab = ln.indexOf('\t');
                                String ref = tab >= 0 ? ln.substring(0, tab) : ln;
                                String msg = tab >= 0 ? ln.substring(tab + 1) : "";
                                int idx = 0;
                                int lb = ref.indexOf('{'), rb = ref.indexOf('}');
                                if (lb >= 0 && rb > lb) { try { idx = Integer.parseInt(ref.substring(lb + 1, rb)); } catch (Exception ig) {} }
                                if (!firstE) st.append(",");
                                firstE = false;
                                st.append("{\"index\":").append(idx)
                                    .append(",\"ref\":").append(Json.quote(ref))
                                    .append(",\"message\":").append(Json.quote(msg)).append("}");
                            }
                        }
                        sendJson(out, st.append("]}").toString());
                        return;
                    }
                    if (target.equals("/api/git/tags")) {
                        ProcResult r = gitRun(gitArgs("tag", "--list", "--format=%(refname:short)%09%(objectname:short)"));
                        StringBuilder tg = new StringBuilder("{\"tags\":[");
                        if (r.code == 0) {
                            boolean firstT = true;
                            for (String ln : r.stdout.split("\n")) {
                                if (ln.trim().isEmpty()) continue;
                                int tab = ln.indexOf('\t');
                                String name = tab >= 0 ? ln.substring(0, tab) : ln;
                                String obj = tab >= 0 ? ln.substring(tab + 1) : "";
                                if (!firstT) tg.append(",");
                                firstT = false;
                                tg.append("{\"name\":").append(Json.quote(name)).append(",\"target\":").append(Json.quote(obj)).append("}");
                            }
                        }
                        sendJson(out, tg.append("]}").toString());
                        return;
                    }
                    if (target.equals("/api/git/branches")) {
                        ProcResult r = gitRun(gitArgs("branch", "--format=%(refname:short)\t%(HEAD)"));
                        StringBuilder br = new StringBuilder("{\"branches\":[");
                        if (r.code == 0) {
                            boolean firstB = true;
                            for (String ln : r.stdout.split("\n")) {
                                if (ln.trim().isEmpty()) continue;
                                int tab = ln.indexOf('\t');
                                String name = tab >= 0 ? ln.substring(0, tab) : ln;
                                boolean cur = tab >= 0 && ln.substring(tab + 1).trim().equals("*");
                                if (!firstB) br.append(",");
                                firstB = false;
                                br.append("{\"name\":").append(Json.quote(name)).append(",\"current\":").append(cur).append("}");
                            }
                        }
                        sendJson(out, br.append("]}").toString());
                        return;
                    }
                    if (target.equals("/api/git/diff-all")) {
                        ProcResult r = gitRun(gitArgs("diff", "HEAD", "--no-color"));
                        if (r.code != 0) r = gitRun(gitArgs("diff", "--cached", "--no-color")); // pre-initial-commit
                        if (r.code != 0) { sendJson(out, "{\"repo\":false}"); return; }
                        String txt = r.stdout;
                        if (txt.length() > 60000) txt = txt.substring(0, 60000);
                        sendJson(out, "{\"diff\":" + Json.quote(txt) + "}");
                        return;
                    }
                    if (target.equals("/api/git/blame")) {
                        String rel = queryParam(query, "path");
                        String liStr = queryParam(query, "line");
                        int li; try { li = Integer.parseInt(liStr); } catch (Exception e) { li = 1; }
                        ProcResult r = gitRun(gitArgs("blame", "--porcelain", "-L", li + "," + li, "--", rel));
                        if (r.code != 0) { sendJson(out, "{\"ok\":false}"); return; }
                        String author = "", summary = ""; long time = 0;
                        for (String bl : r.stdout.split("\n")) {
                            if (bl.startsWith("author ")) author = bl.substring(7);
                            else if (bl.startsWith("author-time ")) { try { time = Long.parseLong(bl.substring(12).trim()); } catch (Exception ig) {} }
                            else if (bl.startsWith("summary ")) summary = bl.substring(8);
                        }
                        sendJson(out, "{\"ok\":true,\"author\":" + Json.quote(author) + ",\"time\":" + time +
                            ",\"summary\":" + Json.quote(summary) + "}");
                        return;
                    }
                    if (target.equals("/api/git/init") && method.equals("POST")) {
                        ProcResult r = gitRun(gitArgs("init"));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(r.stdout.trim()) + "}");
                        return;
                    }
                    if (target.equals("/api/git/tag") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String tact = Json.str(req, "action", "");
                        String tname = Json.str(req, "name", "").trim();
                        boolean ok = tname.matches("[A-Za-z0-9][A-Za-z0-9._/-]*") && !tname.contains("..") && !tname.endsWith("/") && !tname.endsWith(".lock");
                        if (!ok) throw new IOException("bad tag name");
                        List<String> cmd;
                        if (tact.equals("create")) {
                            cmd = gitArgs("tag", tname);
                            String h = Json.str(req, "hash", "").trim();
                            if (!h.isEmpty()) {
                                if (!h.matches("[0-9a-f]{7,40}")) throw new IOException("bad commit hash");
                                cmd.add(h);
                            }
                        } else if (tact.equals("delete")) cmd = gitArgs("tag", "-d", tname);
                        else throw new IOException("unknown tag action");
                        ProcResult r = gitRun(cmd);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr.isEmpty() ? r.stdout : r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/amend") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String msg = Json.str(req, "message", "").trim();
                        List<String> cmd = gitArgs("commit", "--amend");
                        if (!msg.isEmpty()) { cmd.add("-m"); cmd.add(msg.length() > 200 ? msg.substring(0, 200) : msg); }
                        else cmd.add("--no-edit");
                        ProcResult r = gitRun(cmd);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr.isEmpty() ? r.stdout : r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/stash") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String sact = Json.str(req, "action", "");
                        List<String> cmd;
                        if (sact.equals("push")) {
                            String m = Json.str(req, "message", "").trim();
                            if (m.length() > 120) m = m.substring(0, 120);
                            cmd = gitArgs("stash", "push", "-m", m.isEmpty() ? "BeltaTix stash" : m);
                            if (Boolean.TRUE.equals(req.get("untracked"))) cmd.add("-u");
                        } else if (sact.equals("apply") || sact.equals("pop") || sact.equals("drop")) {
                            Object iv = req.get("index");
                            if (!(iv instanceof Number)) throw new IOException("bad stash index");
                            double dv = ((Number) iv).doubleValue();
                            if (dv != Math.floor(dv) || dv < 0 || dv > 99) throw new IOException("bad stash index");
                            cmd = gitArgs("stash", sact, "stash@{" + (int) dv + "}");
                        } else {
                            throw new IOException("unknown stash action");
                        }
                        ProcResult r = gitRun(cmd);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr.isEmpty() ? r.stdout : r.stderr, 300));
                        if (sact.equals("push") && r.stdout.contains("No local changes")) {
                            throw new IOException("nothing to stash: no tracked changes (tick 'include untracked' for new files)");
                        }
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/branch") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String bact = Json.str(req, "action", "");
                        String bname = Json.str(req, "name", "").trim();
                        // Conservative ref-name check: no spaces, no leading '-', no '..'.
                        boolean ok = bname.matches("[A-Za-z0-9][A-Za-z0-9._/-]*") && !bname.contains("..") && !bname.endsWith("/") && !bname.endsWith(".lock");
                        if (!ok) throw new IOException("bad branch name");
                        List<String> cmd;
                        if (bact.equals("create")) {
                            cmd = Boolean.TRUE.equals(req.get("switch")) ? gitArgs("switch", "-c", bname) : gitArgs("branch", bname);
                        } else if (bact.equals("delete")) {
                            ProcResult cur = gitRun(gitArgs("branch", "--show-current"));
                            if (cur.stdout.trim().equals(bname)) throw new IOException("cannot delete the current branch");
                            cmd = gitArgs("branch", "-d", bname);
                        } else if (bact.equals("switch")) {
                            cmd = gitArgs("switch", bname);
                        } else {
                            throw new IOException("unknown branch action");
                        }
                        ProcResult r = gitRun(cmd);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr.isEmpty() ? r.stdout : r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/stage") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String rel = Json.str(req, "path", "");
                        if (!rel.equals(".")) safe(rel);
                        ProcResult r = gitRun(gitArgs("add", "--", rel));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/checkout") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String rel = Json.str(req, "path", "");
                        safe(rel);
                        ProcResult r = gitRun(gitArgs("checkout", "HEAD", "--", rel));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/commit") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String msg = Json.str(req, "message", "").trim();
                        if (msg.isEmpty()) throw new IOException("commit message is empty");
                        ProcResult id = gitRun(gitArgs("config", "user.name"));
                        Map<String, String> env = null;
                        if (id.code != 0 || id.stdout.trim().isEmpty()) {
                            // No identity configured: pass one in the environment instead of writing the git config.
                            env = new HashMap<String, String>();
                            env.put("GIT_AUTHOR_NAME", "BeltaTix");
                            env.put("GIT_AUTHOR_EMAIL", "beltatix@localhost");
                            env.put("GIT_COMMITTER_NAME", "BeltaTix");
                            env.put("GIT_COMMITTER_EMAIL", "beltatix@localhost");
                        }
                        ProcResult r = gitRun(gitArgs("commit", "-m", msg), env);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(r.stdout.trim()) + "}");
                        return;
                    }
                    if (target.equals("/api/git/remote-set") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String rname = Json.str(req, "name", "origin").trim();
                        String rurl = Json.str(req, "url", "").trim();
                        if (rname.isEmpty() || rname.startsWith("-")) throw new IOException("bad remote name");
                        if (rurl.isEmpty() || rurl.startsWith("-")) throw new IOException("bad remote url");
                        ProcResult lr = gitRun(gitArgs("remote"));
                        if (lr.code != 0) throw new IOException(trimTo(lr.stderr, 300));
                        boolean exists = false;
                        for (String ln : lr.stdout.split("\n")) if (ln.trim().equals(rname)) exists = true;
                        ProcResult r = exists ? gitRun(gitArgs("remote", "set-url", rname, rurl)) : gitRun(gitArgs("remote", "add", rname, rurl));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/clone") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String repoUrl = Json.str(req, "url", "").trim();
                        if (repoUrl.isEmpty() || repoUrl.startsWith("-")) throw new IOException("bad clone url");
                        String target2 = Json.str(req, "dir", "").trim();
                        if (target2.isEmpty()) target2 = GitSupport.repoNameFromUrl(repoUrl);
                        if (target2.isEmpty()) throw new IOException("cannot name the ctarget folder");
                        safe(target2); // workspace jail: no escapes, no writes outside it
                        File dest = new File(workspace, target2);
                        if (dest.exists() && dest.isDirectory()) {
                            String[] kids = dest.list();
                            if (kids != null && kids.length > 0) throw new IOException("ctarget folder exists and is not empty: " + target2);
                        }
                        ProcResult r = gitNetRun(GitSupport.cloneArgs(repoUrl, target2,
                            truthy(req.get("full")), Json.num(req, "depth", 0)),
                            storedTokenForUrl(repoUrl), 300);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"dir\":" + Json.quote(target2) +
                            ",\"output\":" + Json.quote(trimTo(r.stdout, 300)) + "}");
                        return;
                    }
                    if (target.equals("/api/git/fetch") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        List<String> cmd = gitArgs("fetch");
                        String rremote = Json.str(req, "remote", "").trim();
                        if (!rremote.isEmpty()) {
                            if (rremote.startsWith("-")) throw new IOException("bad remote name");
                            cmd.add(rremote);
                        }
                        ProcResult r = gitNetRun(cmd, storedTokenForRemote(rremote.isEmpty() ? "origin" : rremote), 180);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(trimTo(r.stdout + "\n" + r.stderr, 300)) + "}");
                        return;
                    }
                    if (target.equals("/api/git/pull") && method.equals("POST")) {
                        Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        ProcResult r = gitNetRun(gitArgs("pull"), storedTokenForRemote("origin"), 180);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(trimTo(r.stdout + "\n" + r.stderr, 300)) + "}");
                        return;
                    }
                    if (target.equals("/api/git/push") && method.equals("POST")) {
                        Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        // Set upstream on first push; plain push otherwise.
                        ProcResult u = gitRun(gitArgs("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{u}"));
                        List<String> cmd = u.code == 0 ? gitArgs("push") : gitArgs("push", "-u", "origin", "HEAD");
                        ProcResult r = gitNetRun(cmd, storedTokenForRemote("origin"), 180);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(trimTo(r.stdout + "\n" + r.stderr, 300)) + "}");
                        return;
                    }
                    if (target.equals("/api/git/conflict/resolve") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String rel = Json.str(req, "path", "");
                        String content = Json.str(req, "content", "");
                        File wf = safe(rel);
                        if (wf.getParentFile() != null) wf.getParentFile().mkdirs();
                        writeFile(wf, content);
                        ProcResult r = gitRun(gitArgs("add", "--", rel));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        // Report how many conflicted files remain and the merge state.
                        String ms = gitMergeState();
                        sendJson(out, "{\"ok\":true,\"remaining\":" + gitConflictPaths().size() +
                            ",\"mergeState\":" + (ms == null ? "null" : Json.quote(ms)) + "}");
                        return;
                    }
                    sendJson(out, 400, "{\"error\":\"unknown git endpoint\"}");
                    return;
                }
                ProcResult r = gitRun(gitArgs("status", "--porcelain=v1", "--branch"));
                if (r.code != 0) {
                    // Not a git repo (or git unavailable) - quiet, non-error.
                    sendJson(out, "{\"repo\":false,\"error\":" + Json.quote(trimTo(r.stderr, 200)) + "}");
                    return;
                }
                String branch = "";
                int ahead = 0, behind = 0;
                StringBuilder ch = new StringBuilder();
                StringBuilder cf = new StringBuilder();
                for (String ln : r.stdout.split("\n")) {
                    if (ln.startsWith("## ")) {
                        String bb = ln.substring(3);
                        int dots = bb.indexOf("...");
                        if (dots >= 0) bb = bb.substring(0, dots);
                        branch = bb.trim();
                        ahead = headerCount(ln, "ahead ");
                        behind = headerCount(ln, "behind ");
                    } else if (ln.length() > 3) {
                        if (ch.length() > 0) ch.append(",");
                        ch.append("{\"index\":").append(Json.quote(ln.substring(0, 1))).append(",")
                          .append("\"worktree\":").append(Json.quote(ln.substring(1, 2))).append(",")
                          .append("\"path\":").append(Json.quote(ln.substring(3).trim())).append("}");
                        char x = ln.charAt(0), y = ln.charAt(1);
                        if (isConflictXY(x, y)) {
                            if (cf.length() > 0) cf.append(",");
                            cf.append(Json.quote(ln.substring(3).trim()));
                        }
                    }
                }
                // First non-empty line of the scope pack's review, if present.
                String scopeLine = "";
                File rv = new File(new File(new File(workspace, ".beltatix"), "scope-pack"), "REVIEW.md");
                if (rv.isFile()) {
                    try {
                        for (String rl : readFile(rv).split("\n")) {
                            String t = rl.trim().replaceFirst("^#+\\s*", "");
                            if (!t.isEmpty()) { scopeLine = t.length() > 160 ? t.substring(0, 160) : t; break; }
                        }
                    } catch (Exception ig) {}
                }
                // Count stash entries.
                int stash = 0;
                try { ProcResult s = gitRun(gitArgs("stash", "list")); if (s.code == 0) for (String sl : s.stdout.split("\n")) if (!sl.trim().isEmpty()) stash++; } catch (Exception ig) {}
                String ms = gitMergeState();
                sendJson(out, "{\"repo\":true,\"branch\":" + Json.quote(branch) +
                    ",\"ahead\":" + ahead + ",\"behind\":" + behind +
                    ",\"changes\":[" + ch + "],\"stash\":" + stash +
                    ",\"conflicts\":[" + cf + "],\"mergeState\":" + (ms == null ? "null" : Json.quote(ms)) +
                    ",\"scope_line\":" + Json.quote(scopeLine) + "}");
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/run") || target.equals("/api/context")) {
            // Non-Python runs and non-smart context requests aren't available on the phone.
            sendJson(out, 400, "{\"error\":" + Json.quote(target.equals("/api/run") ? "Running this file type isn't available in the phone build (Python files run on-device)." : target.equals("/api/context") ? "Project slices run on the desktop build (GhostSlice). Use current-file context on the phone." : "git isn't available in the phone build") + "}");
            return;
        }
        if (target.equals("/api/format")) {
            sendJson(out, "{\"formatted\":false,\"reason\":\"formatters aren't available in the phone build\"}");
            return;
        }
        if (target.equals("/api/pair/peers")) {
            sendJson(out, PairHub.peersJson());
            return;
        }
        // Paired devices: role, issue time and expiry of each.
        if (target.equals("/api/pair/devices")) {
            StringBuilder dv = new StringBuilder("{\"devices\":[");
            int di = 0;
            for (String[] d : PairHub.deviceMeta()) {
                if (di++ > 0) dv.append(',');
                dv.append("{\"role\":").append(Json.quote(d[0]))
                  .append(",\"issued\":").append(d[1])
                  .append(",\"expires\":").append(d[2]).append("}");
            }
            sendJson(out, dv.append("]}").toString());
            return;
        }
        if (target.equals("/api/todos")) {
            String[] markers = {"TODO", "FIXME", "XXX", "HACK"};
            List<File> files = new ArrayList<File>();
            collectTextFiles(workspace, files);
            StringBuilder sb = new StringBuilder("{\"todos\":[");
            int count = 0, cap = 300;
            outer:
            for (File f : files) {
                if (count >= cap) break;
                String content; try { content = readFile(f); } catch (Exception e) { continue; }
                String rel = workspace.toURI().relativize(f.toURI()).getPath();
                String[] lines = content.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    String hit = null;
                    for (String m : markers) if (lines[i].contains(m)) { hit = m; break; }
                    if (hit == null) continue;
                    if (count > 0) sb.append(',');
                    String text = lines[i].trim();
                    if (text.length() > 200) text = text.substring(0, 200);
                    sb.append("{\"path\":").append(Json.quote(rel)).append(",\"line\":").append(i + 1)
                        .append(",\"kind\":\"").append(hit).append("\"")
                        .append(",\"text\":").append(Json.quote(text)).append("}");
                    count++;
                    if (count >= cap) break outer;
                }
            }
            sendJson(out, sb.append("]}").toString());
            return;
        }
        if (target.equals("/api/stats")) {
            List<File> files = new ArrayList<File>();
            collectAllFiles(workspace, files);
            java.util.TreeMap<String, long[]> byExt = new java.util.TreeMap<String, long[]>();
            long totalBytes = 0, totalLines = 0;
            for (File f : files) {
                totalBytes += f.length();
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                String ext = dot > 0 ? name.substring(dot).toLowerCase(Locale.US) : "(none)";
                long[] acc = byExt.get(ext);
                if (acc == null) { acc = new long[]{0, 0}; byExt.put(ext, acc); }
                acc[0]++;
                if (f.length() <= 2L * 1024 * 1024) {
                    try {
                        byte[] bb = readBytes(f);
                        long nl = 0;
                        for (byte b : bb) if (b == '\n') nl++;
                        acc[1] += nl;
                        totalLines += nl;
                    } catch (Exception ignore) {}
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{\"files\":").append(files.size())
              .append(",\"bytes\":").append(totalBytes)
              .append(",\"lines\":").append(totalLines)
              .append(",\"byExt\":{");
            boolean first = true;
            for (java.util.Map.Entry<String, long[]> e : byExt.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(Json.quote(e.getKey())).append(":{\"files\":").append(e.getValue()[0])
                  .append(",\"lines\":").append(e.getValue()[1]).append("}");
            }
            sendJson(out, sb.append("}}").toString());
            return;
        }
        if (target.equals("/api/raw")) {
            // Serve a workspace file's raw bytes with a type guessed from its extension.
            try {
                String rel = queryParam(query, "path");
                File f = safe(rel);
                if (!f.isFile()) throw new IOException("not found");
                byte[] bytes = readBytes(f);
                String name = f.getName().toLowerCase(Locale.US);
                String type = "application/octet-stream";
                if (name.endsWith(".png")) type = "image/png";
                else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) type = "image/jpeg";
                else if (name.endsWith(".gif")) type = "image/gif";
                else if (name.endsWith(".svg")) type = "image/svg+xml";
                else if (name.endsWith(".webp")) type = "image/webp";
                else if (name.endsWith(".bmp")) type = "image/bmp";
                writeHead(out, 200, type, bytes.length);
                synchronized (out) { out.write(bytes); out.flush(); }
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/export-zip")) {
            sendJson(out, 400, "{\"error\":\"On the phone, use the app menu: Export file for one file, or Share file to send one to another app.\"}");
            return;
        }
        if (target.equals("/api/terminal")) {
            sendJson(out, 400, "{\"error\":\"The terminal runs on the desktop build - the phone has no shell for the IDE.\"}");
            return;
        }
        if (target.equals("/api/repl/reset")) {
            killRepl();
            sendJson(out, "{\"ok\":true}");
            return;
        }
        if (target.equals("/api/repl") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String output = replExchange(Json.str(req, "input", ""));
                if (output == null) sendJson(out, 400, "{\"error\":\"The Python REPL could not start on this device.\"}");
                else sendJson(out, "{\"output\":" + Json.quote(output) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/check")) {
            String rel = queryParam(query, "path");
            // .py files get an on-device syntax check.
            if (rel != null && rel.endsWith(".py")) {
                try {
                    File f = safe(rel);
                    if (f.isFile()) {
                        Object[] res = pySyntaxCheck(f);
                        if (res != null) {
                            boolean clean = (Boolean) res[0];
                            sendJson(out, "{\"ok\":" + clean + ",\"output\":" + Json.quote(clean
                                ? "Python syntax OK (on-device)"
                                : (String) res[2] + " (line " + res[1] + ")") + "}");
                            return;
                        }
                    }
                } catch (Exception ignore) {}
            }
            // .json files get a parse check.
            if (rel != null && rel.endsWith(".json")) {
                try {
                    File f = safe(rel);
                    if (f.isFile()) {
                        String txt = readFile(f).trim();
                        try {
                            if (txt.startsWith("[")) new org.json.JSONArray(txt);
                            else new org.json.JSONObject(txt);
                            sendJson(out, "{\"ok\":true,\"output\":" + Json.quote("JSON OK (on-device): " + rel) + "}");
                            return;
                        } catch (Exception je) {
                            sendJson(out, "{\"ok\":false,\"output\":" + Json.quote("JSON error: " + je.getMessage()) + "}");
                            return;
                        }
                    }
                } catch (Exception ignore) {}
            }
            sendJson(out, "{\"ok\":null,\"output\":\"No syntax checker for this file type on the phone.\"}");
            return;
        }
        if (target.equals("/api/model/switch")) {
            sendJson(out, 400, "{\"error\":\"On the phone, switch models from the app menu (Models) instead.\"}");
            return;
        }
        if (target.equals("/api/chat")) {
            handleChat(out, body);
            return;
        }
        if (target.equals("/api/infill")) {
            handleInfill(out, body);
            return;
        }
        if (target.startsWith("/api/")) {
            sendJson(out, 404, "{\"error\":\"no such route\"}");
            return;
        }

        // Static assets of the IDE shell.
        String assetPath;
        if (target.equals("/")) assetPath = "www/index.html";
        else if (target.startsWith("/")) assetPath = "www" + target;
        else assetPath = "www/" + target;
        if (assetPath.contains("..")) { sendText(out, 400, "bad path"); return; }
        serveAsset(out, assetPath);
    }
}
