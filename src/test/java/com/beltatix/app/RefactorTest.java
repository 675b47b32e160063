/*
 * Drives /api/refactor for inline, extract-variable and move, plus /api/rename-symbol and the
 * reference-docs search, on files saved through POST /api/file as the IDE page does. Each refactor
 * is sent first without "apply" and answers a preview, with a unified diff, an info object, the
 * files touched and the move. The test checks that the preview leaves the file as it was. The same
 * request with "apply":true writes the change, and snapshot then checks that the history holds
 * exactly one entry and that this entry has the content from before the refactor. Refusals are
 * sent through Host.post directly, because the refactor helper asserts a 200 answer.
 */
package com.beltatix.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RefactorTest {

    @Before
    public void start() { Host.startApp(); }

    private static String content(String path) throws Exception {
        // Reads the file through GET /api/file after dropping the "200\n" prefix, and returns its
        // "content" field, or null when that field is absent.
        return Json.str(Json.obj(Json.parse(Host.get("/api/file?path=" + path).substring(4))), "content", null);
    }

    /** The snapshot the history keeps of a file applied by a refactor (exactly one). */
    private static String snapshot(String path) throws Exception {
        String r = Host.get("/api/history?path=" + path);
        // Exactly one entry: the list opens with a "ts" object and has no "},{" between two
        // objects.
        assertTrue(r, r.startsWith("200\n{\"entries\":[{\"ts\":\"") && !r.contains("},{"));
        // The timestamp is cut from between "ts":" and ","size", which relies on size coming right
        // after ts in the entry.
        String ts = r.substring(r.indexOf("\"ts\":\"") + 6, r.indexOf("\",\"size\""));
        return Json.str(Json.obj(Json.parse(Host.get("/api/history/file?path=" + path + "&ts=" + ts).substring(4))), "content", null);
    }

    private static String refactor(String json) throws Exception {
        String r = Host.post("/api/refactor", json);
        assertTrue(r, r.startsWith("200\n"));
        return r;
    }

    @Test
    public void inlinePreviewsThenAppliesWithASnapshot() throws Exception {
        String before = "T3A_RATE = 0.2\ndef t3a_tax(x):\n    return x * T3A_RATE\n";
        Host.save("t3aref/inl_t3a.py", before);
        String req = "{\"op\":\"inline\",\"name\":\"T3A_RATE\"";
        String r = refactor(req + "}");
        // The preview reports applied false, the inlined expression, the one file changed and no
        // move.
        assertTrue(r, r.contains("\"applied\":false,\"info\":{\"expr\":\"0.2\"},\"files\":[\"t3aref/inl_t3a.py\"],\"move\":null}"));
        // In the diff, the assignment line is removed, the unchanged def line is kept as context,
        // and the use is replaced by the literal.
        assertTrue(r, r.contains("\\n-T3A_RATE = 0.2\\n def t3a_tax(x):\\n-    return x * T3A_RATE\\n+    return x * 0.2\\n"));
        assertEquals(before, content("t3aref/inl_t3a.py"));
        assertTrue(refactor(req + ",\"apply\":true}").contains("\"applied\":true"));
        // After apply the assignment line is gone and only the rewritten use remains.
        assertEquals("def t3a_tax(x):\n    return x * 0.2\n", content("t3aref/inl_t3a.py"));
        assertEquals(before, snapshot("t3aref/inl_t3a.py"));

        // an expression with operators is parenthesized; a name assigned twice is refused
        Host.save("t3aref/inl2_t3a.js", "const t3aSum = 1 + 2;\nconsole.log(t3aSum * 3);\n");
        r = refactor("{\"op\":\"inline\",\"name\":\"t3aSum\"}");
        // The inlined "1 + 2" is wrapped in parentheses, so "* 3" keeps applying to the whole sum.
        assertTrue(r, r.contains("+console.log((1 + 2) * 3);") && r.contains("\"expr\":\"1 + 2\""));
        Host.save("t3aref/inl4_t21.py", "T21_RATIO = t21a / t21b\nprint(1 / T21_RATIO)\n");
        // Without parentheses the result would be 1 / t21a / t21b, which divides in a different
        // order, so even a division is wrapped.
        assertTrue(refactor("{\"op\":\"inline\",\"name\":\"T21_RATIO\"}").contains("+print(1 / (t21a / t21b))"));
        Host.save("t3aref/inl3_t3a.py", "T3A_TWICE = 1\nT3A_TWICE = 2\n");
        r = Host.post("/api/refactor", "{\"op\":\"inline\",\"name\":\"T3A_TWICE\"}");
        // Two assignments to the name are refused with 400, and the message gives the count found.
        assertTrue(r, r.startsWith("400\n") && r.contains("exactly one simple assignment to T3A_TWICE; found 2"));
    }

    @Test
    public void extractVariableDeclaresOnceAboveTheFirstUse() throws Exception {
        String before = "function t3aArea(w) {\n  return w * 3.14159 + w * 3.14159;\n}\n";
        Host.save("t3aref/ext_t3a.js", before);
        // Columns are 0-based within the line and the line is 1-based: in "  return w * 3.14159 +
        // w * 3.14159;" the first literal starts at column 13, so the range is 13 to 20, its seven
        // characters.
        int col = before.split("\n")[1].indexOf("3.14159");
        String req = "{\"op\":\"extract-variable\",\"name\":\"T3A_PI\",\"path\":\"t3aref/ext_t3a.js\",\"line\":2,\"startCol\":"
            + col + ",\"endCol\":" + (col + 7);
        String r = refactor(req + "}");
        // Selecting one occurrence replaces both identical ones, so replaced is 2.
        assertTrue(r, r.contains("\"applied\":false,\"info\":{\"expr\":\"3.14159\",\"replaced\":2}"));
        assertEquals(before, content("t3aref/ext_t3a.js"));
        refactor(req + ",\"apply\":true}");
        // The declaration goes on its own line above the first use, at that line's two-space
        // indent.
        assertEquals("function t3aArea(w) {\n  const T3A_PI = 3.14159;\n  return w * T3A_PI + w * T3A_PI;\n}\n",
            content("t3aref/ext_t3a.js"));
        assertEquals(before, snapshot("t3aref/ext_t3a.js"));
        // startCol equal to endCol selects nothing, and the answer is 400.
        r = Host.post("/api/refactor", "{\"op\":\"extract-variable\",\"name\":\"T3A_X\",\"path\":\"t3aref/ext_t3a.js\","
            + "\"line\":2,\"startCol\":3,\"endCol\":3}");
        assertTrue(r, r.startsWith("400\n") && r.contains("Select an expression first."));
    }

    @Test
    public void moveRenamesTheFileAndFixesImporters() throws Exception {
        Host.save("t3aref/mv_t3a.py", "def t3a_moved():\n    return 1\n");
        String use = "from t3aref.mv_t3a import t3a_moved\nimport t3aref.mv_t3a.sub\nimport t3aref.mv_t3ax\n";
        Host.save("t3aref/use_t3a.py", use);
        String req = "{\"op\":\"move\",\"from\":\"t3aref/mv_t3a.py\",\"to\":\"t3aref/pkg/moved_t3a.py\"";
        String r = refactor(req + "}");
        // The preview counts one importer with two replacements; "t3aref.mv_t3ax" only shares the
        // prefix and is not counted.
        assertTrue(r, r.contains("\"applied\":false,\"info\":{\"filesFixed\":1,\"replacements\":2},\"files\":[\"t3aref/use_t3a.py\"],"
            + "\"move\":{\"from\":\"t3aref/mv_t3a.py\",\"to\":\"t3aref/pkg/moved_t3a.py\"}}"));
        File ws = Host.workspace();
        // A preview does not move the file.
        assertTrue(new File(ws, "t3aref/mv_t3a.py").isFile());
        refactor(req + ",\"apply\":true}");
        // After apply the old path is gone and the content sits under the new folder.
        assertFalse(new File(ws, "t3aref/mv_t3a.py").exists());
        assertEquals("def t3a_moved():\n    return 1\n", content("t3aref/pkg/moved_t3a.py"));
        // a module that only shares the old name's prefix is left alone
        assertEquals("from t3aref.pkg.moved_t3a import t3a_moved\nimport t3aref.pkg.moved_t3a.sub\nimport t3aref.mv_t3ax\n",
            content("t3aref/use_t3a.py"));
        assertEquals(use, snapshot("t3aref/use_t3a.py"));

        // JavaScript importers get the relative specifier from their own folder
        Host.save("t3aref/lib_t3a.js", "module.exports = 1;\n");
        Host.save("t3aref/main_t3a.js", "const t3aLib = require('./lib_t3a');\n");
        r = refactor("{\"op\":\"move\",\"from\":\"t3aref/lib_t3a.js\",\"to\":\"t3aref/sub/lib_t3a.js\"}");
        // The new specifier is relative to main_t3a.js's folder and keeps the original's lack of
        // an extension.
        assertTrue(r, r.contains("+const t3aLib = require('./sub/lib_t3a');"));
        // That move was only previewed, so lib_t3a.js is still at its old path; the refusal comes
        // from the target main_t3a.js already existing.
        r = Host.post("/api/refactor", "{\"op\":\"move\",\"from\":\"t3aref/lib_t3a.js\",\"to\":\"t3aref/main_t3a.js\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("already exists"));
        r = Host.post("/api/refactor", "{\"op\":\"extract-function\"}");
        // extract-function is refused with 400 on this build.
        assertTrue(r, r.startsWith("400\n") && r.contains("Extract function runs on the desktop build"));
    }

    @Test
    public void renameSymbolReplacesWholeWords() throws Exception {
        Host.save("t3aref/ren_t3a.js", "let t3aOld = 1;\nt3aOld += t3aOldX;\n");
        // Only whole words are replaced, so t3aOldX is left alone and the count is 2.
        assertEquals("200\n{\"filesChanged\":1,\"replacements\":2}",
            Host.post("/api/rename-symbol", "{\"word\":\"t3aOld\",\"replacement\":\"t3aNew\"}"));
        assertEquals("let t3aNew = 1;\nt3aNew += t3aOldX;\n", content("t3aref/ren_t3a.js"));
        String r = Host.post("/api/rename-symbol", "{\"word\":\"t3aNew\",\"replacement\":\"t3a-new\"}");
        // "t3a-new" is not an identifier, so the rename is refused with 400.
        assertTrue(r, r.startsWith("400\n") && r.contains("not an identifier"));
    }

    @Test
    public void refdocsSearchRanksTitlesAndGetsEntries() throws Exception {
        String r = Host.get("/api/refdocs/search?q=split");
        // title suffix 60 + title word 15 + body 1
        assertTrue(r, r.startsWith("200\n{\"results\":[{\"id\":\"py-str-split\",\"lang\":\"python\",\"title\":\"str.split\","
            + "\"summary\":\"Break a string into a list of words.\",\"score\":76}"));
        r = Host.get("/api/refdocs/search?q=json%20parse");
        // For "json parse", js-json-parse must come before js-json-stringify in the results.
        assertTrue(r, r.indexOf("\"js-json-parse\"") > 0 && r.indexOf("\"js-json-parse\"") < r.indexOf("\"js-json-stringify\""));
        // An empty query still answers 200, with an empty result list.
        assertEquals("200\n{\"results\":[]}", Host.get("/api/refdocs/search?q="));
        r = Host.get("/api/refdocs/get?id=py-dict-get");
        assertTrue(r, r.startsWith("200\n{\"entry\":{\"id\":\"py-dict-get\",\"lang\":\"python\",\"title\":\"dict.get\","
            + "\"summary\":\"Value for a key, or a default when the key is missing.\",\"body\":\"dict.get(key, default=None)\\n"));
        // An unknown id still answers 200 and carries an error field instead of an entry.
        assertEquals("200\n{\"error\":\"No such reference entry.\"}", Host.get("/api/refdocs/get?id=py-nope"));
    }
}
