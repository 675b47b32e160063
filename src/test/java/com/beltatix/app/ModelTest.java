/*
 * Places the 0.5b tier's model file on disk as a sparse file of its exact size, starts the app and
 * waits for /api/health to report that model up before each test. The tests then check the fixed
 * replies of the loaded brain: chat echoes the last user turn as "You said: ...", cut at the
 * earliest special marker and capped by max_tokens, and infill answers from prefix and suffix. The
 * last test frees the static MainActivity.brain after start to show that both routes report the
 * error instead of failing. Because that brain is static and shared, the first test frees it
 * before starting, so a load left over from an earlier test cannot satisfy the health check.
 */
package com.beltatix.app;

import android.app.Application;

import com.lorbenor.app.LlamaBrain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /** Starts the app with the 0.5b tier on disk (a sparse file of its exact size); returns health once it is up. */
    private static String startWithModel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tier is selected and its file placed before Host.startApp, so the app's start finds
        // both.
        Models.select(app, Models.V05.id);
        File f = Models.file(app, Models.V05);
        f.getParentFile().mkdirs();
        // setLength on the new file extends it without writing data, which gives exactly
        // Models.V05.bytes on disk.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(Models.V05.bytes); }
        Host.startApp();
        String want = "\"model\":\"up\",\"modelName\":" + Json.quote(Models.V05.label);
        String h = "";
        // Polls up to 600 times at 100 ms, about 60 seconds, and stops once health names the model
        // up with the tier's label; on a timeout the last answer is returned so the caller's
        // assertion shows it.
        for (int i = 0; i < 600 && !h.contains(want); i++) {
            Thread.sleep(100);
            h = Host.get("/api/health");
        }
        return h;
    }

    /** The text of all "data:" events of a chat stream, joined. */
    private static String content(String sse) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String line : sse.split("\n")) {
            // Only lines starting "data: {" carry JSON, so "data: [DONE]" is skipped; substring(6)
            // drops the "data: " prefix.
            if (line.startsWith("data: {")) sb.append(new JSONObject(line.substring(6))
                    .getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"));
        }
        return sb.toString();
    }

    private static String chat(String user, int maxTokens) throws Exception {
        // The earlier user and assistant turns are there to show that only the last user turn is
        // echoed.
        return Host.post("/api/chat", new JSONObject().put("max_tokens", maxTokens).put("messages", new JSONArray()
                .put(new JSONObject().put("role", "user").put("content", "earlier question"))
                .put(new JSONObject().put("role", "assistant").put("content", "earlier answer"))
                .put(new JSONObject().put("role", "user").put("content", user))).toString());
    }

    @Test
    public void selectedTierLoadsAtStartAndAMissingFileSaysWhy() throws Exception {
        // Unloaded first, so "up" can only come from this start.
        if (MainActivity.brain != null) MainActivity.brain.free();
        String h = startWithModel();
        assertTrue(h, h.startsWith("200\n") && h.contains("\"model\":\"up\",\"modelName\":\"Qwen2.5-Coder-0.5B\""));
        LlamaBrain b = new LlamaBrain();
        // Loading a path that doesn't exist returns false, leaves the brain unloaded, and puts the
        // path with the system's "No such file or directory" text into loadError.
        assertFalse(b.load("/nonexistent/t5/none.gguf", 1));
        assertFalse(b.isLoaded());
        assertTrue(b.loadError(), b.loadError().contains("/nonexistent/t5/none.gguf: No such file or directory"));
    }

    @Test
    public void chatStreamsTheLastUserTurnCutAtTheFirstMarker() throws Exception {
        startWithModel();
        String r = chat("hello there", 64);
        assertTrue(r, r.startsWith("200\n") && r.endsWith("\n\ndata: [DONE]\n\n"));
        assertEquals("You said: hello there", content(r));
        assertFalse(r, r.contains("<|"));
        // Two markers in one piece: the earlier one cuts, whatever the order of the marker list.
        r = chat("a b<|fim_pad|>c<|endoftext|>d e", 64);
        assertEquals("You said: a b", content(r));
        assertFalse(r, r.contains("<|"));
        // With max_tokens 3, the pieces are "You", " said:" and " a", so "b c" is dropped.
        assertEquals("You said: a", content(chat("a b c", 3)));
        // Over 2048 asked: 2048 pieces, "You", " said:" and 2046 words.
        StringBuilder words = new StringBuilder("w");
        for (int i = 0; i < 2999; i++) words.append(" w");
        String c = content(chat(words.toString(), 5000));
        // 3000 words and 5000 asked; the cap of 2048 pieces leaves "You said:" (9 characters) plus
        // 2046 pieces of " w" (2 characters each), so 9 + 4092 = 4101.
        assertEquals("You said:".length() + 2 * 2046, c.length());
    }

    @Test
    public void infillAnswersFromPrefixAndSuffix() throws Exception {
        startWithModel();
        String r = Host.post("/api/infill", "{\"prefix\":\"int total = count\",\"suffix\":\"(items);\\n\"}");
        assertEquals("200\n{\"content\":\"count_items\"}", r);
    }

    @Test
    public void withNoModelChatAndInfillCarryTheError() throws Exception {
        startWithModel();
        // Freeing after start leaves the server running with no model loaded.
        MainActivity.brain.free();
        String r = chat("hi", 8);
        assertTrue(r, r.startsWith("200\n") && r.endsWith("data: [DONE]\n\n"));
        // Chat still answers 200 and ends its stream with [DONE]; the error arrives as content,
        // starting with a newline.
        assertEquals("\n[model error: model not loaded]", content(r));
        r = Host.post("/api/infill", "{\"prefix\":\"a\",\"suffix\":\"b\"}");
        assertEquals("200\n{\"content\":\"\",\"error\":\"model not loaded\"}", r);
    }
}
