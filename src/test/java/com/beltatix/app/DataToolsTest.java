/*
 * Exercises three data tools through the app's HTTP routes: a SQLite browser on a workspace file,
 * an HTTP client that forwards requests, and the agent replay store. The query helper always
 * targets t3data/app.db and sends the write flag, so each test step chooses read-only or writable
 * access. The HTTP test starts a local HttpServer on a free port and stops it in finally. The
 * replay test saves runs, lists them and reads one back by id.
 */
package com.beltatix.app;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataToolsTest {

    @Before
    public void start() {
        Host.startApp();
    }

    @Test
    public void sqliteBrowserReadsWritesAndTruncates() throws Exception {
        // An empty file is an empty database; the route itself builds the table.
        assertTrue(Host.post("/api/file", "{\"path\":\"t3data/app.db\",\"content\":\"\"}").startsWith("200\n"));
        // The table is created through the query route with write enabled.
        String r = query("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)", true);
        assertTrue(r, r.startsWith("200\n"));
        // The recursive CTE counts x from 1 to 501, inserting 501 rows in one statement.
        r = query("INSERT INTO t WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM c WHERE x < 501)"
                + " SELECT x, 'n' || x FROM c", true);
        assertTrue(r, r.startsWith("200\n") && r.contains("\"rowcount\":501"));

        r = Host.post("/api/db/info", "{\"path\":\"t3data/app.db\"}");
        // Info lists each table's columns with type and primary-key flag, and its row count.
        assertTrue(r, r.startsWith("200\n") && r.contains("{\"name\":\"t\",\"columns\":[{\"name\":\"id\",\"type\":\"INTEGER\","
                + "\"pk\":true},{\"name\":\"name\",\"type\":\"TEXT\",\"pk\":false}],\"count\":501}"));
        r = query("SELECT id, name FROM t WHERE id <= 2", false);
        assertTrue(r, r.startsWith("200\n") && r.contains("\"rows\":[[1,\"n1\"],[2,\"n2\"]],\"truncated\":false"));
        // All 501 rows are asked for, but 500 come back with truncated set, so results are capped
        // at 500 rows.
        JSONObject all = new JSONObject(query("SELECT * FROM t", false).substring(4));
        assertTrue(all.getBoolean("truncated"));
        assertEquals(500, all.getJSONArray("rows").length());

        // Without "write": true the database is opened read-only.
        r = query("DELETE FROM t", false);
        assertTrue(r, r.startsWith("400\n"));
        // The refused DELETE removed nothing: the count is still 501.
        assertTrue(query("SELECT COUNT(*) FROM t", false).contains("[[501]]"));
    }

    private static String query(String sql, boolean write) throws Exception {
        // JSONObject escapes the SQL, so the quotes inside it survive the request body.
        return Host.post("/api/db/query", new JSONObject().put("path", "t3data/app.db").put("sql", sql)
                .put("write", write).toString());
    }

    @Test
    public void httpClientFetchesFromALocalServer() throws Exception {
        // Port 0 lets the system pick a free port. The URL below reads it back.
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hs.createContext("/echo", ex -> {
            // The handler echoes the method, the X-Ask header and the body, so the test can see
            // exactly what the route forwarded.
            byte[] b = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Ask") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Answer", "t3");
            // A status of 201 shows that the route passes on the server's real status.
            ex.sendResponseHeaders(201, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        hs.start();
        try {
            String url = "http://127.0.0.1:" + hs.getAddress().getPort() + "/echo";
            // The method is sent in lowercase, and the echo below shows it arriving as POST.
            String r = Host.post("/api/http", new JSONObject().put("method", "post").put("url", url)
                    .put("headers", new JSONObject().put("X-Ask", "q")).put("body", "hello").toString());
            assertTrue(r, r.startsWith("200\n"));
            JSONObject o = new JSONObject(r.substring(4));
            assertEquals(201, o.getInt("status"));
            assertEquals("POST q hello", o.getString("body"));
            // Headers come back as name/value pairs. The string is lowercased because the header
            // name's case may differ.
            assertTrue(r, o.getJSONArray("headers").toString().toLowerCase().contains("[\"x-answer\",\"t3\"]"));
        } finally {
            hs.stop(0);
        }
        // A file: URL is refused before any fetch.
        String r = Host.post("/api/http", "{\"url\":\"file:///etc/hostname\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("must start with http"));
    }

    @Test
    public void agentReplaysAreSavedListedAndRead() throws Exception {
        // The trail holds one object and one plain string. Only the object counts as a step, and
        // the read-back trail below has just that one entry.
        String r = Host.post("/api/eco/replay/save", "{\"task\":\"t3 replay\",\"elapsed_s\":7,"
                + "\"trail\":[{\"step\":1,\"type\":\"edit\",\"target\":\"a.py\"},\"not a step\"]}");
        assertTrue(r, r.startsWith("200\n") && r.contains("\"steps\":1"));
        String id = new JSONObject(r.substring(4)).getString("id");
        r = Host.post("/api/eco/replay/list", "{}");
        assertTrue(r, r.contains("{\"id\":\"" + id + "\",\"task\":\"t3 replay\",") && r.contains("\"elapsed_s\":7"));
        // A second save in the same second (run-<stamp>-2.json) lists before the first.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        // The wait above starts a fresh second, so both saves get the same time stamp and the
        // second gets the -2 suffix.
        String first = new JSONObject(Host.post("/api/eco/replay/save", "{\"task\":\"t3 a\",\"trail\":[]}").substring(4)).getString("id");
        String second = new JSONObject(Host.post("/api/eco/replay/save", "{\"task\":\"t3 b\",\"trail\":[]}").substring(4)).getString("id");
        r = Host.post("/api/eco/replay/list", "{}");
        assertTrue(r, r.indexOf(second) < r.indexOf(first));
        r = Host.post("/api/eco/replay/get", "{\"id\":\"" + id + "\"}");
        JSONArray trail = new JSONObject(r.substring(4)).getJSONArray("trail");
        assertEquals("a.py", trail.getJSONObject(0).getString("target"));
        assertEquals(1, trail.length());
        // An id that climbs out of the replay folder is refused.
        r = Host.post("/api/eco/replay/get", "{\"id\":\"../replay/" + id + "\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("bad replay id"));
    }
}
