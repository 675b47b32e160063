package com.beltatix.app;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Before
    public void start() {
        Host.startApp();
    }

    @Test
    public void phonesPairBeatAndAreRevoked() throws Exception {
        String r = Host.get("/api/pair/code");
        // The pattern requires the whole answer to be the status and an object holding only a
        // six-digit code.
        assertTrue(r, r.matches("200\n\\{\"code\":\"\\d{6}\"}"));
        // substring(4) drops the "200\n" status prefix that Host.call puts before the body.
        String code = new JSONObject(r.substring(4)).getString("code");
        // The lock-out is per source address: guess from 127.0.0.2 so joins from 127.0.0.1 stay open.
        for (int i = 0; i < 5; i++) assertTrue(joinFrom127002("wrong").startsWith("HTTP/1.1 401 "));
        // The sixth attempt, even with the right code, gets 429, so the lock-out refuses before
        // the code is checked.
        assertTrue(joinFrom127002(code).startsWith("HTTP/1.1 429 "));

        r = Host.post("/api/pair/join", "{\"code\":\"" + code + "\"}");
        JSONObject joined = new JSONObject(r.substring(4));
        // The token is 32 lowercase hex characters, and with the policy off the role is editor.
        assertTrue(r, joined.getString("token").matches("[0-9a-f]{32}"));
        assertEquals("editor", joined.getString("role"));
        r = Host.post("/api/pair/heartbeat", "{\"id\":\"t3-phone\",\"name\":\"T3\",\"file\":\"a.py\",\"dirty\":true}");
        // The trailing comma shows that the stored peer keeps the sent fields in order and has
        // more fields after them.
        assertTrue(r, r.contains("{\"id\":\"t3-phone\",\"name\":\"T3\",\"file\":\"a.py\",\"dirty\":true,"));
        assertTrue(Host.get("/api/pair/peers").contains("\"id\":\"t3-phone\""));
        assertTrue(Host.get("/api/pair/devices").contains("\"role\":\"editor\""));

        try {
            assertEquals("200\n{\"viewOnly\":true}", Host.post("/api/pair/policy", "{\"viewOnly\":true}"));
            r = Host.post("/api/pair/join", "{\"code\":\"" + code + "\"}");
            // The same code, joined again while view-only is on, now gives the viewer role.
            assertEquals("viewer", new JSONObject(r.substring(4)).getString("role"));
            assertTrue(Host.get("/api/pair/devices").contains("\"role\":\"viewer\""));
        } finally {
            Host.post("/api/pair/policy", "{\"viewOnly\":false}");
        }
        assertEquals("200\n{\"viewOnly\":false}", Host.get("/api/pair/policy"));
        // An empty body revokes every device, so the devices list is then empty.
        assertEquals("200\n{\"ok\":true}", Host.post("/api/pair/revoke", ""));
        assertEquals("200\n{\"devices\":[]}", Host.get("/api/pair/devices"));
    }

    /** A join sent from the loopback source 127.0.0.2; answers the raw response. */
    private static String joinFrom127002(String code) throws Exception {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress("127.0.0.2", 0));
            s.connect(new InetSocketAddress("127.0.0.1", IdeServer.PORT));
            String body = "{\"code\":\"" + code + "\"}";
            OutputStream out = s.getOutputStream();
            // body.length() counts characters, which equals the byte count because the codes sent
            // are ASCII.
            out.write(("POST /api/pair/join HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                    .getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns only when the server closes the connection, since this request
            // has no Connection: close header.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void classroomHostPublishesAndViewersAnnotate() throws Exception {
        assertTrue(Host.get("/api/classroom/info").contains("\"bound\":\"127.0.0.1\""));
        JSONObject started = new JSONObject(Host.post("/api/classroom/start", "").substring(4));
        String code = started.getString("code"), host = started.getString("host");
        // The classroom code is four digits and the host key 16 hex characters.
        assertTrue(code + " " + host, code.matches("\\d{4}") && host.matches("[0-9a-f]{16}"));
        String state = "\"state\":{\"file\":\"a.py\",\"content\":\"print(1)\",\"chat\":[{\"who\":\"me\",\"text\":\"hi\"}]}}";
        String r = Host.post("/api/classroom/publish", "{\"host\":\"not-the-host\"," + state);
        // A publish with a host key other than the session's gets 403.
        assertTrue(r, r.startsWith("403\n"));
        assertEquals("200\n{\"ok\":true}", Host.post("/api/classroom/publish", "{\"host\":\"" + host + "\"," + state));
        r = Host.get("/api/classroom/state?code=" + code);
        // The state is returned as published, followed by further fields after the chat.
        assertTrue(r, r.startsWith("200\n{\"state\":{\"file\":\"a.py\",\"content\":\"print(1)\",\"chat\":[{\"who\":\"me\",\"text\":\"hi\"}],"));

        // A code prefixed with "x" matches no session, so the annotation gets 404.
        assertTrue(Host.post("/api/classroom/annotate", "{\"code\":\"x" + code + "\",\"text\":\"why?\"}").startsWith("404\n"));
        r = Host.post("/api/classroom/annotate", "{\"code\":\"" + code + "\",\"name\":\"stu\",\"line\":3,\"text\":\" why? \"}");
        assertEquals("200\n{\"ok\":true}", r);
        // The stored annotation keeps the name and line and trims " why? " to "why?".
        assertTrue(Host.get("/api/classroom/state?code=" + code).contains("{\"name\":\"stu\",\"line\":3,\"text\":\"why?\","));
        assertTrue(Host.get("/api/classroom/annotations?host=nope").startsWith("403\n"));
        assertTrue(Host.get("/api/classroom/annotations?host=" + host).contains("\"text\":\"why?\""));
        Host.post("/api/classroom/clear", "{\"host\":\"" + host + "\"}");
        assertEquals("200\n{\"annotations\":[]}", Host.get("/api/classroom/annotations?host=" + host));
        Host.post("/api/classroom/stop", "{\"host\":\"" + host + "\"}");
        // After stop, the code's state answers 404.
        assertTrue(Host.get("/api/classroom/state?code=" + code).startsWith("404\n"));
    }
}
