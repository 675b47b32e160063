package com.beltatix.app;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerBasicsTest {

    @Before
    public void start() {
        Host.startApp();
    }

    @Test
    public void fileContentSurvivesJsonBothWays() throws Exception {
        String text = "say \"hi\" \\ back\\slash\n\tindented\r\nünïcödé 漢字 😀 \u0001";
        String saved = Host.post("/api/file", new JSONObject().put("path", "basics/j.txt").put("content", text).toString());
        assertTrue(saved, saved.startsWith("200\n"));
        String got = Host.get("/api/file?path=basics/j.txt");
        assertTrue(got, got.startsWith("200\n"));
        assertEquals(text, new JSONObject(got.substring(4)).getString("content"));
        // A malformed body is answered 400 with an error.
        String bad = Host.post("/api/file", "{\"path\": \"basics/x.txt\", \"content\": ");
        assertTrue(bad, bad.startsWith("400\n") && new JSONObject(bad.substring(4)).has("error"));
    }

    @Test
    public void requestFramingRules() throws Exception {
        assertStatus("400", Host.raw("get / HTTP/1.1\r\n\r\n"));
        assertStatus("400", Host.raw("POST /api/file HTTP/1.1\r\nContent-Length: 2\r\nContent-Length: 2\r\n\r\n{}"));
        assertStatus("501", Host.raw("POST /api/file HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n0\r\n\r\n"));
        assertStatus("404", Host.get("/api/no/such/route"));
        assertStatus("404", Host.get("/missing.html"));
        // A body shorter than its Content-Length: the client stops sending.
        try (Socket s = new Socket("127.0.0.1", IdeServer.PORT)) {
            OutputStream out = s.getOutputStream();
            out.write("POST /api/file HTTP/1.1\r\nContent-Length: 50\r\n\r\n{}".getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            InputStream in = s.getInputStream();
            assertStatus("400", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void assertStatus(String code, String response) {
        assertTrue(response, response.startsWith(code + "\n") || response.startsWith("HTTP/1.1 " + code + " "));
    }
}
