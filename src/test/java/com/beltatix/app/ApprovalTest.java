/*
 * Drives the approval queue through the app's HTTP routes: requests are enqueued, listed, decided
 * and audited. Each test starts the app first. The helpers wrap Host: enqueue checks the pending
 * reply and pulls out the new id, decide posts a decision for an id, and file writes a target for
 * delete requests. Later calls depend on earlier ones, since decide needs an id from enqueue and
 * the audit check needs at least one decision on record.
 */
package com.beltatix.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.beltatix.app.McpTest.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {

    @Before
    public void start() { Host.startApp(); }

    /** Queues a request and returns its id. */
    private static String enqueue(String json) throws Exception {
        String r = Host.post("/api/approve/enqueue", json);
        has(r, "200", "\"status\": \"pending\"");
        // Replies are a three-digit status, a newline, then the JSON body, so substring(4) skips
        // the status line before the id is read.
        return Json.str(Json.obj(Json.parse(r.substring(4))), "id", "");
    }

    private static String decide(String id, String decision) throws Exception {
        // The decision string goes through unchecked, so tests can also send values the server
        // must refuse.
        return Host.post("/api/approve/decide", "{\"id\":\"" + id + "\",\"decision\":\"" + decision + "\"}");
    }

    private static File file(String name) throws Exception {
        // A one-character file under t8appr gives delete requests a real target to act on.
        return Host.write("t8appr/" + name, "x");
    }

    @Test
    public void enqueueRecordsCompleteRequestsAndRefusesIncompleteOnes() throws Exception {
        String r = Host.post("/api/approve/enqueue", "{\"kind\":\"run\",\"command\":\"make test\"}");
        has(r, "200", "\"status\": \"pending\"", "\"action\": \"Run command: make test\"", "\"command\": \"make test\"");
        // The reply carries a hash of 64 lowercase hex digits.
        assertTrue(r, r.matches("(?s).*\"hash\": \"[0-9a-f]{64}\".*"));
        // Each incomplete shape gets a 400: a run without a command, an mcp call without
        // arguments, a delete of a missing file, and an unknown kind.
        has(Host.post("/api/approve/enqueue", "{\"kind\":\"run\"}"), "400", "needs a command");
        has(Host.post("/api/approve/enqueue", "{\"kind\":\"mcp\",\"mcp\":{\"server\":\"ev\",\"tool\":\"echo\"}}"), "400", "arguments object");
        has(Host.post("/api/approve/enqueue", "{\"kind\":\"delete\",\"path\":\"t8appr/none.txt\"}"), "400", "not a file");
        has(Host.post("/api/approve/enqueue", "{\"kind\":\"shell\"}"), "400", "unknown queue kind");
    }

    @Test
    public void listShowsPendingItemsAndPastResults() throws Exception {
        String id = enqueue("{\"kind\":\"run\",\"command\":\"ls\"}");
        has(Host.get("/api/approve/list"), "200", "\"id\": \"" + id + "\"");
        decide(id, "deny");
        // Decided: gone from the pending items, shown among the results.
        String r = Host.get("/api/approve/list");
        // Pending items print before the results array, so the text before this index is the
        // pending part.
        int split = r.indexOf("\"results\":[");
        assertTrue(r, r.startsWith("200\n") && split > 0 && !r.substring(0, split).contains(id));
        assertTrue(r, r.substring(split).contains("\"id\":\"" + id + "\""));
    }

    @Test
    public void decideActsOnApprovalsOnlyAndOnce() throws Exception {
        File gone = file("gone.txt"), kept = file("kept.txt");
        String del = enqueue("{\"kind\":\"delete\",\"path\":\"t8appr/gone.txt\"}");
        has(decide(del, "approve"), "200", "\"executed\":true", "Deleted t8appr/gone.txt");
        assertFalse(gone.exists());
        // A denial runs nothing.
        has(decide(enqueue("{\"kind\":\"delete\",\"path\":\"t8appr/kept.txt\"}"), "deny"), "200", "\"executed\":false");
        assertTrue(kept.exists());
        // An approved run request is recorded, not run.
        String run = enqueue("{\"kind\":\"run\",\"command\":\"touch t8appr/ran.txt\"}");
        has(decide(run, "approve"), "200", "\"executed\":false", "NOT executed");
        assertFalse(new File(Host.workspace(), "t8appr/ran.txt").exists());
        // The MCP server comes from the beltatix.mcpServer system property, and the config is
        // deleted in finally so later tests don't find it.
        File cfg = McpTest.writeConfig(System.getProperty("beltatix.mcpServer"));
        try {
            String mcp = enqueue("{\"kind\":\"mcp\",\"mcp\":{\"server\":\"ev\",\"tool\":\"echo\",\"arguments\":{\"message\":\"t8 ok\"}}}");
            has(decide(mcp, "approve"), "200", "\"executed\":true", "MCP result: Echo: t8 ok");
        } finally {
            cfg.delete();
        }
        // del was already approved above, so a second decision on it is refused.
        has(decide(del, "deny"), "400", "no longer pending");
        // run was decided too, yet the reply names the bad decision value: the value is checked
        // before whether the request is still pending.
        has(decide(run, "maybe"), "400", "approve or deny");
        has(decide("nosuch", "approve"), "400", "no request with id");
    }

    @Test
    public void auditVerifiesTheChainOfDecisions() throws Exception {
        decide(enqueue("{\"kind\":\"run\",\"command\":\"ls\"}"), "deny");
        has(Host.get("/api/approve/audit"), "200", "audit log OK", "decision(s) chained");
        // An edited entry breaks the chain.
        Path log = new File(Host.workspace(), ".beltatix/approve-store/audit.jsonl").toPath();
        // The original bytes are kept so the finally block can put the valid chain back for later
        // tests.
        byte[] good = Files.readAllBytes(log);
        try {
            // Turning a recorded deny into approve changes an entry's content, so the audit
            // reports the chain as broken.
            Files.write(log, new String(good, StandardCharsets.UTF_8).replace("\"deny\"", "\"approve\"").getBytes(StandardCharsets.UTF_8));
            has(Host.get("/api/approve/audit"), "400", "BROKEN");
        } finally {
            Files.write(log, good);
        }
    }
}
