package com.beltatix.app;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EcoTest {

    private File ws;

    @Before
    public void start() {
        Host.startApp();
        ws = Host.workspace();
    }

    @Test
    public void catalogueReportsTheBundleAndToolStates() throws Exception {
        // What the build's manifest must hold: each stubs/eco folder and its bytes.
        int tools = 0;
        long bytes = 0;
        for (File t : new File("stubs/eco").listFiles()) {
            if (!t.isDirectory()) continue;
            tools++;
            try (Stream<Path> s = Files.walk(t.toPath())) {
                bytes += s.filter(p -> Files.isRegularFile(p) && !p.toString().contains("__pycache__"))
                        .mapToLong(p -> p.toFile().length()).sum();
            }
        }
        JSONObject info = ok(Host.get("/api/eco/info"));
        assertEquals("e13", info.getString("generation"));
        assertEquals(tools, info.getInt("tools"));
        assertEquals(bytes, info.getLong("bytes"));
        JSONArray list = ok(Host.get("/api/eco/tools")).getJSONArray("tools");
        String states = "";
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            states += t.getString("id") + "=" + t.getString("state") + "/" + t.getBoolean("runnable") + " ";
        }
        assertTrue(states, states.contains("ghostindex=bundled/true ") && states.contains("ghostdeps=bundled/true "));
        assertTrue(states, states.contains("ghostenv=bundled/false ") && states.contains("ghostverify=listed/false "));
    }

    @Test
    public void runsIndexThenStatsAndDepsAndRefuseOtherTools() throws Exception {
        Host.write("t6run/requirements.txt", "t6-unusedpkg==1.0\n");
        Host.write("t6run/t6app.py", "import os\nimport t6quux_mod\n");
        String out = ok(Host.post("/api/eco/run", "{\"tool\":\"ghostindex\"}")).getString("output");
        Matcher indexed = Pattern.compile("indexed (\\d+) files").matcher(out);
        Matcher stats = Pattern.compile("\n(\\d+) files, ").matcher(out);
        assertTrue(out, indexed.find() && stats.find() && out.contains("from " + ws.getAbsolutePath()));
        // stats reads the index that the first step built
        assertEquals(out, indexed.group(1), stats.group(1));
        out = ok(Host.post("/api/eco/run", "{\"tool\":\"ghostdeps\"}")).getString("output");
        assertTrue(out, out.contains("t6-unusedpkg  (declared in t6run/requirements.txt)"));
        assertTrue(out, out.contains("t6quux_mod  (imported at t6run/t6app.py:2)"));
        assertEquals("that tool has no in-IDE runner yet - it lands with its roadmap goal",
                err(Host.post("/api/eco/run", "{\"tool\":\"ghostenv\"}")));
        assertEquals("unknown tool", err(Host.post("/api/eco/run", "{\"tool\":\"t6nosuch\"}")));
    }

    @Test
    public void toolRunsAnswerFromTheirInput() throws Exception {
        Host.write("t6tools/.env", "T6_ALPHA=value-t6-hidden\n");
        Host.write("t6tools/.env.example", "T6_ALPHA=\nT6_BETA=\n");
        Host.write("t6tools/t6.log", "tick 1\ntick 2\nERROR t6quasar failed 7\ntick 3\ntick 4\n----\n"
                + "tick 5\ntick 6\nERROR t6quasar failed 8\ntick 7\ntick 8\n");
        Host.write("t6tools/t6sales.csv", "region,units\nnorth,3\nsouth,\n");
        Host.write("t6tools/t6schema.json", "{\"type\":\"object\",\"required\":[\"t6name\"],"
                + "\"properties\":{\"t6name\":{\"type\":\"string\"},\"t6size\":{\"type\":\"integer\"}}}");
        Host.write(".beltatix/t6-ledger.jsonl", "{\"session\":\"a\",\"t6_tokens\":120}\n{\"session\":\"b\",\"t6_tokens\":30}\n");
        Host.write(".beltatix/t6console/a.txt", "a");
        Host.write(".beltatix/t6console/b.txt", "b");
        Host.write(".beltatix/replay/run-19990101-000001.json", "{\"task\":\"t6replay-a\",\"trail\":[1]}");
        Host.write(".beltatix/replay/run-19990101-000002.json", "{\"task\":\"t6replay-b\",\"trail\":[1,2,3]}");
        Host.write("t6tools/t6server.js", "app.listen(47613)\nconst T6_API_TOKEN = 1;\nget('https://t6.example.org/v1?key=abc')\n");
        // The doctor reads .mcp.json, else mcp.json: a config another test left wins.
        File mcp = new File(ws, new File(ws, ".mcp.json").isFile() ? ".mcp.json" : "mcp.json");
        boolean ownMcp = !mcp.isFile();
        if (ownMcp) Host.write("mcp.json", "{\"mcpServers\":{\"t6doctor\":{\"command\":\"t6-no-such-cmd\"}}}");
        String[][] runs = {
                {"ghostenv", "", "t6tools/.env.example: 1 names missing from t6tools/.env\n  T6_BETA"},
                {"ghostlogs", "t6tools/t6.log", "error windows: 2 (1 distinct)", "lines 1-5 - seen 2 times", "t6quasar failed 7"},
                {"ghostdata", "t6tools/t6sales.csv", "rows: 2", "units: int (nullable)"},
                {"ghostschema", "t6tools/t6schema.json", "required: t6name", "t6size: integer"},
                {"ghostledger", "", "t6_tokens: 150"},
                {"ghostmcpdoctor", "", ownMcp ? "t6doctor: t6-no-such-cmd - NOT FOUND" : mcp.getName() + ": "},
                {"ghostconsole", "", "t6console (2 files)"},
                {"ghostreplay", "", "  1 steps  t6replay-a", "  3 steps  t6replay-b"},
                {"ghostexposure", "", "t6tools/t6server.js:1  47613", "t6tools/t6server.js:2  T6_API_TOKEN",
                        "t6tools/t6server.js:3  https://t6.example.org\n"}};
        try {
            for (String[] r : runs) {
                String out = ok(Host.post("/api/eco/toolrun", new JSONObject().put("tool", r[0]).put("path", r[1]).toString()))
                        .getString("output");
                for (int i = 2; i < r.length; i++) assertTrue(r[0] + ": " + out, out.contains(r[i]));
                assertFalse(out, out.contains("value-t6-hidden") || out.contains("key=abc"));
            }
        } finally {
            if (ownMcp) mcp.delete();
            new File(ws, ".beltatix/t6-ledger.jsonl").delete();
            new File(ws, ".beltatix/replay/run-19990101-000001.json").delete();
            new File(ws, ".beltatix/replay/run-19990101-000002.json").delete();
        }
        for (String t : new String[]{"ghostlogs", "ghostdata", "ghostschema"}) {
            assertEquals(t + " inspects one file - pass the workspace path of the file to inspect",
                    err(Host.post("/api/eco/toolrun", "{\"tool\":\"" + t + "\"}")));
        }
        assertEquals("file not found in the workspace: t6tools/none.csv",
                err(Host.post("/api/eco/toolrun", "{\"tool\":\"ghostdata\",\"path\":\"t6tools/none.csv\"}")));
        assertEquals("unknown tool", err(Host.post("/api/eco/toolrun", "{\"tool\":\"t6nosuch\"}")));
    }

    @Test
    public void searchFindsAWordOfTheWorkspace() throws Exception {
        Host.write("t6search/notes.txt", "first line\nthe t6zephyr word\nlast line\n");
        JSONObject res = ok(Host.post("/api/eco/search", "{\"query\":\"t6zephyr\"}"));
        assertTrue(res.getBoolean("ok"));
        JSONArray hits = res.getJSONArray("hits");
        assertEquals(res.toString(), 1, hits.length());
        assertEquals("t6search/notes.txt", hits.getJSONObject(0).getString("path"));
        assertEquals(2, hits.getJSONObject(0).getInt("line"));
        assertTrue(hits.toString(), hits.getJSONObject(0).getString("snippet").contains("last line"));
        assertEquals("type something to search for", err(Host.post("/api/eco/search", "{\"query\":\"  \"}")));
    }

    @Test
    public void dataPackIsBuiltListedViewedAndDeleted() throws Exception {
        Host.write("t6pack/t6 pack.csv", "name,qty\nwidget-t6,4\n");
        String out = ok(Host.post("/api/eco/datapack", "{\"path\":\"t6pack/t6 pack.csv\"}")).getString("output");
        assertTrue(out, out.startsWith("Pack built at .beltatix/data-pack-t6_pack\n\n# Data: t6 pack.csv"));
        assertTrue(out, out.contains("rows: 1") && out.contains("{\"name\": \"<string>\", \"qty\": \"4\"}"));
        assertFalse(out, out.contains("widget-t6"));
        String packs = ok(Host.post("/api/eco/datapacks", "{}")).getJSONArray("packs").toString();
        assertTrue(packs, packs.contains("{\"name\":\"data-pack-t6_pack\",\"files\":1,"));
        String view = ok(Host.post("/api/eco/datapack/view", "{\"name\":\"data-pack-t6_pack\"}")).getString("output");
        assertTrue(view, out.endsWith(view));
        assertEquals("not a pack name", err(Host.post("/api/eco/datapack/delete", "{\"name\":\"data-pack-..\"}")));
        assertEquals("not a pack name", err(Host.post("/api/eco/datapack/view", "{\"name\":\"../t6pack\"}")));
        assertTrue(ok(Host.post("/api/eco/datapack/delete", "{\"name\":\"data-pack-t6_pack\"}")).getBoolean("ok"));
        assertFalse(new File(ws, ".beltatix/data-pack-t6_pack").exists());
        assertEquals("no such pack", err(Host.post("/api/eco/datapack/delete", "{\"name\":\"data-pack-t6_pack\"}")));
    }

    @Test
    public void boardIsTheConsoleJson() throws Exception {
        Host.write(".beltatix/t6board/x.txt", "x");
        JSONObject board = ok(Host.post("/api/eco/board", "{}"));
        assertEquals(ws.getAbsolutePath(), board.getString("root"));
        assertTrue(board.toString(), board.getJSONArray("packs").toString().contains("{\"name\":\"t6board\",\"files\":1}"));
    }

    @Test
    public void sliceLogPacksPostedOutput() throws Exception {
        String out = ok(Host.post("/api/eco/slicelog", "{\"text\":\"boot\\nFATAL t6nebula crashed\\nbye\\n\"}")).getString("output");
        assertTrue(out, out.startsWith("# Incident: run-output.log") && out.contains("error lines: 1"));
        assertTrue(out, out.contains("## Window 1: lines 1-3\n\n```\nboot\nFATAL t6nebula crashed\nbye\n```"));
        assertEquals("nothing to slice - run something first", err(Host.post("/api/eco/slicelog", "{\"text\":\" \\n\"}")));
    }

    @Test
    public void ghostReInspectsAWorkspaceFile() throws Exception {
        byte[] blob = "\u007fELF\u0000\u0000t6marker-str\u0000".getBytes(StandardCharsets.ISO_8859_1);
        File f = new File(ws, "t6re/blob.bin");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), blob);
        String out = ok(Host.post("/api/ghostre/run", "{\"path\":\"t6re/blob.bin\"}")).getString("output");
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(blob)) sha.append(String.format("%02x", b));
        assertTrue(out, out.contains("size: " + blob.length + " bytes\nsha256: " + sha + "\nkind: ELF executable/library"));
        assertTrue(out, out.contains("\n  t6marker-str"));
        assertEquals("target not found in the workspace: ../t6out.txt",
                err(Host.post("/api/ghostre/run", "{\"path\":\"../t6out.txt\"}")));
    }

    private static JSONObject ok(String resp) throws Exception {
        assertTrue(resp, resp.startsWith("200\n"));
        return new JSONObject(resp.substring(4));
    }

    private static String err(String resp) throws Exception {
        assertTrue(resp, resp.startsWith("400\n"));
        return new JSONObject(resp.substring(4)).getString("error");
    }
}
