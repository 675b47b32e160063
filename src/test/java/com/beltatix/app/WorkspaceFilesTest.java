package com.beltatix.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceFilesTest {

    @Before
    public void start() { Host.startApp(); }

    private static void save(String path, String content) throws Exception {
        String r = Host.post("/api/file", "{\"path\":" + Json.quote(path) + ",\"content\":" + Json.quote(content) + "}");
        assertEquals("200\n{\"ok\":true,\"path\":" + Json.quote(path) + "}", r);
    }

    @Test
    public void filesAreWrittenListedRenamedAndDeleted() throws Exception {
        save("t3afiles/a.txt", "hello");
        assertEquals("200\n{\"path\":\"t3afiles/a.txt\",\"content\":\"hello\"}", Host.get("/api/file?path=t3afiles/a.txt"));
        assertEquals("200\n{\"ok\":true,\"path\":\"t3afiles/sub\"}", Host.post("/api/dir", "{\"path\":\"t3afiles/sub\"}"));
        assertTrue(new File(Host.workspace(), "t3afiles/sub").isDirectory());

        String r = Host.post("/api/file/rename", "{\"from\":\"t3afiles/a.txt\",\"to\":\"t3afiles/sub/b.txt\"}");
        assertEquals("200\n{\"ok\":true,\"path\":\"t3afiles/sub/b.txt\"}", r);
        String list = Host.get("/api/files");
        assertTrue(list, list.contains("{\"path\":\"t3afiles/sub\",\"type\":\"dir\"}"));
        assertTrue(list, list.contains("{\"path\":\"t3afiles/sub/b.txt\",\"type\":\"file\",\"size\":5,"));
        assertFalse(list, list.contains("\"t3afiles/a.txt\""));
        // renaming a missing file or onto an existing one is refused
        save("t3afiles/c.txt", "c");
        r = Host.post("/api/file/rename", "{\"from\":\"t3afiles/a.txt\",\"to\":\"t3afiles/d.txt\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("no such file"));
        r = Host.post("/api/file/rename", "{\"from\":\"t3afiles/c.txt\",\"to\":\"t3afiles/sub/b.txt\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("already exists"));

        // base64 upload, served raw with a type from its extension
        r = Host.post("/api/file64", "{\"path\":\"t3afiles/sub/p.png\",\"base64\":\"UE5HIQ==\"}");
        assertEquals("200\n{\"ok\":true,\"path\":\"t3afiles/sub/p.png\",\"size\":4}", r);
        r = Host.raw("GET /api/raw?path=t3afiles/sub/p.png HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("Content-Type: image/png\r\n") && r.endsWith("\r\n\r\nPNG!"));

        assertEquals("200\n{\"ok\":true,\"path\":\"t3afiles/sub\"}", Host.post("/api/file/delete", "{\"path\":\"t3afiles/sub\"}"));
        assertFalse(new File(Host.workspace(), "t3afiles/sub").exists());
        r = Host.post("/api/file/delete", "{\"path\":\"t3afiles/sub\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("no such file"));
    }

    @Test
    public void pathsOutsideTheWorkspaceAndTheRootAreRefused() throws Exception {
        File ws = Host.workspace();
        new File(ws, "t3afiles").mkdirs();
        // a link inside the workspace to a folder outside it
        File link = new File(ws, "t3afiles/out");
        java.nio.file.Path outside = Files.createTempDirectory("t3aout");
        Files.createSymbolicLink(link.toPath(), outside);
        String[] escapes = {"/api/file?path=../x.txt", "/api/file?path=t3afiles/out/x.txt", "/api/raw?path=../x.txt",
            "/api/history?path=../x.txt"};
        try {
            for (String e : escapes) {
                String r = Host.get(e);
                assertTrue(e + " " + r, r.startsWith("400\n") && r.contains("path escapes workspace"));
            }
        } finally {
            Files.delete(link.toPath());
            Files.delete(outside);
        }
        String r = Host.post("/api/file", "{\"path\":\"../t3aesc.txt\",\"content\":\"x\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("path escapes workspace"));
        assertFalse(new File(ws.getParentFile(), "t3aesc.txt").exists());
        r = Host.post("/api/file", "{\"path\":\"t3afiles/a\\u0001.txt\",\"content\":\"x\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("control characters in path"));
        r = Host.post("/api/file64", "{\"path\":\"\",\"base64\":\"eA==\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("no path"));
        r = Host.post("/api/file/delete", "{\"path\":\"t3afiles/..\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("cannot delete the workspace root"));
        r = Host.post("/api/dir", "{\"path\":\".\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("workspace root already exists"));
        assertTrue(ws.isDirectory());
    }

    @Test
    public void savingAChangedFileKeepsSnapshotsNewestFirst() throws Exception {
        // Twelve saves from the start of a second: its snapshots run from the plain stamp to "-10".
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        for (int v = 1; v <= 12; v++) save("t3ahist/h.py", "v" + v + "\n");
        save("t3ahist/h.py", "v12\n"); // unchanged: no snapshot
        String r = Host.get("/api/history?path=t3ahist/h.py");
        assertTrue(r, r.startsWith("200\n"));
        List<Object> entries = Json.arr(Json.obj(Json.parse(r.substring(4))).get("entries"));
        assertEquals(r, 11, entries.size());
        for (int i = 0; i < 11; i++) {
            Map<String, Object> e = Json.obj(entries.get(i));
            String ts = Json.str(e, "ts", ""), want = "v" + (11 - i) + "\n";
            assertEquals(want.length(), Json.num(e, "size", 0));
            r = Host.get("/api/history/file?path=t3ahist/h.py&ts=" + ts);
            assertEquals("200\n{\"content\":" + Json.quote(want) + "}", r);
        }
        r = Host.get("/api/history/file?path=t3ahist/h.py&ts=..%2Fx");
        assertTrue(r, r.startsWith("400\n") && r.contains("bad snapshot id"));
        r = Host.get("/api/history/file?path=t3ahist/h.py&ts=19990101-000000");
        assertTrue(r, r.startsWith("400\n") && r.contains("snapshot not found"));
        assertEquals("200\n{\"entries\":[]}", Host.get("/api/history?path=t3ahist/none.py"));
    }

    @Test
    public void historyKeepsTheNewestTwentySnapshotsWithinOneSecond() throws Exception {
        // 21 snapshots of one second, then one more save: the plain stamp and "-1" are the oldest.
        Host.write("t3aprune/p.py", "now\n");
        Host.write(".beltatix-history/t3aprune/p.py.20200101-000000.snap", "s0\n");
        for (int n = 1; n <= 20; n++) Host.write(".beltatix-history/t3aprune/p.py.20200101-000000-" + n + ".snap", "s" + n + "\n");
        save("t3aprune/p.py", "next\n");
        List<Object> entries = Json.arr(Json.obj(Json.parse(Host.get("/api/history?path=t3aprune/p.py").substring(4))).get("entries"));
        assertEquals(20, entries.size());
        assertFalse(Json.str(Json.obj(entries.get(0)), "ts", "").startsWith("20200101"));
        for (int i = 1; i < 20; i++) assertEquals("20200101-000000-" + (21 - i), Json.str(Json.obj(entries.get(i)), "ts", ""));
    }
}
