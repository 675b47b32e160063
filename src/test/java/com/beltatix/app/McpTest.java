package com.beltatix.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class McpTest {

    /** Asserts a "status\nbody" answer's status and that it holds each part. */
    static void has(String resp, String status, String... parts) {
        // The status is matched together with its newline, so "200" cannot match a longer first
        // line. Each part is a plain substring, so its spacing must match the server's JSON
        // exactly: the servers route writes "\"name\": \"ev\"" with a space after the colon, while
        // the tools route has none.
        assertTrue(resp, resp.startsWith(status + "\n"));
        for (String p : parts) assertTrue(p + " in " + resp, resp.contains(p));
    }

    /** Writes the workspace's .mcp.json with one stdio server "ev" running the given node script. */
    static File writeConfig(String script) throws Exception {
        // Json.quote keeps the script path valid JSON even if it holds quotes or backslashes;
        // "stdio" is passed to the script as its second argument.
        return Host.write(".mcp.json", "{\"mcpServers\":{\"ev\":{\"command\":\"node\",\"args\":["
                + Json.quote(script) + ",\"stdio\"]}}}");
    }

    @Test
    public void mcpRoutesTalkToTheConfiguredServer() throws Exception {
        Host.startApp();
        // No config: an empty server list; the other routes name the missing .mcp.json.
        assertEquals("200\n{\"config\":null,\"servers\":[]}", Host.get("/api/mcp/servers"));
        // With no config, the tools, call and prompt routes each answer 400 with a message naming
        // .mcp.json, even for an empty body.
        for (String p : new String[]{"tools", "call", "prompt"}) has(Host.post("/api/mcp/" + p, "{}"), "400", ".mcp.json");
        File cfg = writeConfig(System.getProperty("beltatix.mcpServer"));
        try {
            has(Host.get("/api/mcp/servers"), "200", "\"name\": \"ev\"", "\"command\": \"node\"");
            has(Host.post("/api/mcp/sessions", "{}"), "200", "\"sessions\":[]");
            has(Host.post("/api/mcp/tools", "{\"server\":\"ev\"}"), "200", "\"name\":\"echo\"", "\"name\":\"get-sum\"");
            has(Host.post("/api/mcp/call", "{\"server\":\"ev\",\"tool\":\"echo\",\"arguments\":{\"message\":\"t8 hi\"}}"),
                    "200", "\"text\": \"Echo: t8 hi\"", "\"isError\": false");
            // A server name that the config lacks gets 400 with the name in the message.
            has(Host.post("/api/mcp/call", "{\"server\":\"nope\",\"tool\":\"echo\"}"), "400", "no stdio server named 'nope'");
            String doc = "demo://resource/static/document/features.md";
            has(Host.post("/api/mcp/resources", "{\"server\":\"ev\"}"), "200", "\"uri\":\"" + doc + "\"");
            has(Host.post("/api/mcp/resource", "{\"server\":\"ev\",\"uri\":\"" + doc + "\"}"), "200", "Everything Server - Features");
            has(Host.post("/api/mcp/prompts", "{\"server\":\"ev\"}"), "200", "\"name\":\"simple-prompt\"", "\"name\":\"args-prompt\"");
            has(Host.post("/api/mcp/prompt", "{\"server\":\"ev\",\"name\":\"args-prompt\",\"arguments\":{\"city\":\"Oslo\",\"state\":\"Viken\"}}"),
                    "200", "Oslo, Viken");
            // Break the server but keep the config's mtime: the tool list still comes from the cache,
            // "refresh" bypasses it, and a restart drops it.
            long mtime = cfg.lastModified();
            // The new config points at a script that doesn't exist, so any fresh start of "ev"
            // exits; the later "the server exited" answers depend on this.
            writeConfig(new File(Host.workspace(), "t8mcp/missing.js").getPath());
            // Restoring the old mtime makes the rewritten config look unchanged, so the tool list
            // cached by the earlier tools call is still served; the assert catches a file system
            // that refuses to set the time.
            assertTrue(cfg.setLastModified(mtime));
            has(Host.post("/api/mcp/tools", "{\"server\":\"ev\"}"), "200", "\"name\":\"echo\"");
            // "refresh" skips the cache and starts the broken server, so this call fails, but the
            // next plain call shows the cached list survived the failure.
            has(Host.post("/api/mcp/tools", "{\"server\":\"ev\",\"refresh\":true}"), "400", "the server exited");
            has(Host.post("/api/mcp/tools", "{\"server\":\"ev\"}"), "200", "\"name\":\"echo\"");
            has(Host.post("/api/mcp/restart", "{\"server\":\"ev\"}"), "200", "\"ok\":true");
            // After the restart has dropped the cache, a plain call must start the broken server
            // and fails too.
            has(Host.post("/api/mcp/tools", "{\"server\":\"ev\"}"), "400", "the server exited");
        } finally {
            cfg.delete();
        }
    }
}
