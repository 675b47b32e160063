/*
 * Drives the run, REPL, check and verify routes over loopback HTTP, with files written straight
 * into the server's workspace by Host.write. Each answer's body is parsed into a map through
 * GitTest.json, or checked for a 200 status through GitTest.ok. The REPL test resets first and
 * last, because the interpreter state lives in the server and stays between calls. The verify run
 * reads the whole workspace, so its problem list covers the bad files that the check test wrote.
 */
package com.beltatix.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Python on the phone: runs, the REPL and the syntax checks, on files under t4py/. */
@RunWith(RobolectricTestRunner.class)
public class PythonTest {

    @Before
    public void start() throws Exception { Host.startApp(); }

    @Test
    public void runGivesExitCodeAndBothStreams() throws Exception {
        Host.write("t4py/hello.py", "import sys\nprint('out')\nprint('err', file=sys.stderr)\nsys.exit(3)\n");
        Host.write("t4py/hello.js", "console.log(1)\n");
        // The run answer keeps the exit code and the two streams apart: sys.exit(3) gives code 3,
        // and each print lands in its own stream.
        Map<String, Object> r = json(Host.post("/api/run", "{\"path\":\"t4py/hello.py\"}"));
        assertEquals(3, r.get("code"));
        assertEquals("out\n", r.get("stdout"));
        assertEquals("err\n", r.get("stderr"));
        // A path with no file gets 400 with an error starting "no such file".
        assertTrue(Host.post("/api/run", "{\"path\":\"t4py/none.py\"}").startsWith("400\n{\"error\":\"no such file"));
        // hello.js exists, so this 400 comes from its file type and not from a missing file.
        assertTrue(Host.post("/api/run", "{\"path\":\"t4py/hello.js\"}").startsWith("400\n{\"error\":\"Running this file type isn't available in the phone build"));
    }

    @Test
    public void replKeepsStateUntilReset() throws Exception {
        // The reset clears any x left by earlier REPL input to the same server.
        GitTest.ok(Host.post("/api/repl/reset", "{}"));
        // An assignment prints nothing, so the prompt ">>>" is what shows that the input ran.
        repl("x = 41", ">>>");
        repl("print(x + 1)", "42");
        GitTest.ok(Host.post("/api/repl/reset", "{}"));
        // After the reset x is gone, so printing it raises NameError.
        repl("print(x)", "NameError");
    }

    @Test
    public void syntaxChecksAndVerifyReport() throws Exception {
        Host.write("t4py/ok.py", "x = 1\n");
        Host.write("t4py/bad.py", "x = 1\ndef f(:\n    pass\n");
        Host.write("t4py/ok.json", "{\"a\": [1]}");
        Host.write("t4py/bad.json", "{\"a\": }");
        assertEquals("Python syntax OK (on-device)", json(Host.get("/api/check?path=t4py/ok.py")).get("output"));
        Map<String, Object> bad = json(Host.get("/api/check?path=t4py/bad.py"));
        assertEquals(false, bad.get("ok"));
        assertTrue(bad.get("output").toString(), bad.get("output").toString().endsWith("(line 2)"));
        assertEquals(true, json(Host.get("/api/check?path=t4py/ok.json")).get("ok"));
        assertTrue(GitTest.ok(Host.get("/api/check?path=t4py/bad.json")).contains("{\"ok\":false,\"output\":\"JSON error"));
        // No hello.txt is written here, and the answer for it carries no ok value, so the map
        // gives null.
        assertEquals(null, json(Host.get("/api/check?path=t4py/hello.txt")).get("ok"));

        String live = "{\"path\":\"t4py/live.py\",\"content\":";
        // check-content checks the text sent in the body; t4py/live.py is never written.
        assertEquals(true, json(Host.post("/api/check-content", live + "\"y = 2\\n\"}")).get("ok"));
        Map<String, Object> c = json(Host.post("/api/check-content", live + "\"y = 2\\ny = (\\n\"}"));
        assertEquals(false, c.get("ok"));
        assertEquals(2, c.get("line"));

        Map<String, Object> v = json(Host.post("/api/verify/run", "{}"));
        String problems = Json.obj(v.get("checks")).get("problems").toString();
        // The problems are compared in Map.toString form, hence "path=..., line=2"; the ok files
        // must not appear.
        assertTrue(problems, problems.contains("path=t4py/bad.py, line=2") && problems.contains("path=t4py/bad.json"));
        assertFalse(problems, problems.contains("t4py/ok."));
        String report = new String(Files.readAllBytes(new File(Host.workspace(), "VERIFY_REPORT.md").toPath()), StandardCharsets.UTF_8);
        // The verify run also writes VERIFY_REPORT.md to the workspace root, with one "- path:line
        // " bullet for each problem.
        assertTrue(report, report.startsWith("# Verify report") && report.contains("- t4py/bad.py:2 "));
    }

    private static Map<String, Object> json(String resp) { return GitTest.json(resp); }

    /** One REPL input; empty inputs then collect late output, a bounded number of times. */
    private static void repl(String input, String want) throws Exception {
        String out = "";
        // The first pass sends the input and later passes send "" to collect output that comes
        // late; the output is added up over at most 10 posts and the loop stops as soon as it
        // holds the wanted text.
        for (int i = 0; i < 10 && !out.contains(want); i++)
            out += Json.obj(Json.parse(GitTest.ok(Host.post("/api/repl", "{\"input\":" + Json.quote(i == 0 ? input : "") + "}")).substring(4))).get("output");
        assertTrue(out, out.contains(want));
    }
}
