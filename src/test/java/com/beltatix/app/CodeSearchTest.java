package com.beltatix.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CodeSearchTest {

    @Before
    public void start() { Host.startApp(); }

    /**
     * The options are wrapped into a JSON object, and any reply other than 200 fails the test
     * here.
     */
    private static String search(String opts) throws Exception {
        String r = Host.post("/api/search", "{" + opts + "}");
        assertTrue(r, r.startsWith("200\n"));
        return r;
    }

    private static String hit(int line, String text) {
        return "{\"path\":\"t3acode/s.txt\",\"line\":" + line + ",\"text\":\"" + text + "\"}";
    }

    @Test
    public void searchMatchesPlainIgnoreCaseAndRegex() throws Exception {
        Host.save("t3acode/s.txt", "alpha t3aNeedle one\n  T3ANEEDLE two\nt3aneedle9 three\n");
        String r = search("\"query\":\"t3aNeedle\"");
        assertTrue(r, r.contains(hit(1, "alpha t3aNeedle one")));
        assertFalse(r, r.contains("\"t3acode/s.txt\",\"line\":2") || r.contains("\"t3acode/s.txt\",\"line\":3"));
        r = search("\"query\":\"t3aNeedle\",\"ignoreCase\":true");
        assertTrue(r, r.contains(hit(1, "alpha t3aNeedle one")) && r.contains(hit(2, "T3ANEEDLE two"))
            && r.contains(hit(3, "t3aneedle9 three")));
        r = search("\"query\":\"t3aNeedle[0-9]\",\"regex\":true");
        assertFalse(r, r.contains("t3acode/s.txt"));
        r = search("\"query\":\"t3aNeedle[0-9]\",\"regex\":true,\"ignoreCase\":true");
        assertTrue(r, r.contains(hit(3, "t3aneedle9 three")) && !r.contains("\"t3acode/s.txt\",\"line\":1"));
        // An unclosed group can't compile, so the route answers 400 instead of searching.
        r = Host.post("/api/search", "{\"query\":\"t3a(\",\"regex\":true}");
        assertTrue(r, r.startsWith("400\n") && r.contains("bad regex"));
        r = Host.post("/api/search", "{\"query\":\"\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("empty search"));
    }

    @Test
    public void replaceCountsOnADryRunThenRewrites() throws Exception {
        Host.save("t3acode/r1.txt", "t3aSwap t3aSwap\nt3aSwap\n");
        Host.save("t3acode/r2.txt", "x t3aSwap\n");
        String req = "{\"query\":\"t3aSwap\",\"replacement\":\"t3aDone\"";
        // r1 holds 3 matches and r2 holds 1, giving 4 replacements in 2 files. The next check
        // shows the dry run left r2 unchanged.
        assertEquals("200\n{\"filesChanged\":2,\"replacements\":4,\"dryRun\":true}",
            Host.post("/api/replace", req + ",\"dryRun\":true}"));
        assertTrue(Host.get("/api/file?path=t3acode/r2.txt").contains("x t3aSwap\\n"));
        // The real run reports the same counts as the dry run, then both files show every match
        // rewritten.
        assertEquals("200\n{\"filesChanged\":2,\"replacements\":4,\"dryRun\":false}", Host.post("/api/replace", req + "}"));
        assertTrue(Host.get("/api/file?path=t3acode/r1.txt").contains("\"t3aDone t3aDone\\nt3aDone\\n\""));
        assertTrue(Host.get("/api/file?path=t3acode/r2.txt").contains("\"x t3aDone\\n\""));
    }

    @Test
    public void todosStatsAndDiffReportTheWorkspace() throws Exception {
        // The unique .t3astat extension gives the stats entry just this file: 1 file of 3 lines.
        Host.save("t3acode/todo.t3astat", "x = 1\n# TODO t3a tidy up\n// FIXME t3a later\n");
        String r = Host.get("/api/todos");
        // Markers are reported with their kind and the whole line as text.
        assertTrue(r, r.contains("{\"path\":\"t3acode/todo.t3astat\",\"line\":2,\"kind\":\"TODO\",\"text\":\"# TODO t3a tidy up\"}"));
        assertTrue(r, r.contains("{\"path\":\"t3acode/todo.t3astat\",\"line\":3,\"kind\":\"FIXME\","));
        r = Host.get("/api/stats");
        assertTrue(r, r.startsWith("200\n{\"files\":") && r.contains("\".t3astat\":{\"files\":1,\"lines\":3}"));
        r = Host.post("/api/diff-text", "{\"path\":\"t3acode/todo.t3astat\","
            + "\"content\":\"x = 2\\n# TODO t3a tidy up\\n// FIXME t3a later\\n\"}");
        // Unchanged lines get a leading space. The content ends in a newline, so the split leaves
        // an empty last line, printed as a lone space.
        assertEquals("200\n{\"diff\":" + Json.quote("--- a/t3acode/todo.t3astat\n+++ b/t3acode/todo.t3astat\n-x = 1\n+x = 2\n"
            + " # TODO t3a tidy up\n // FIXME t3a later\n \n") + "}", r);
        // A path leaving the workspace is refused, even for a diff that writes nothing.
        r = Host.post("/api/diff-text", "{\"path\":\"../t3a.txt\",\"content\":\"\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("path escapes workspace"));
    }

    @Test
    public void symbolsReferencesAndRepoMapCoverPythonAndJs() throws Exception {
        // Python kinds: a top-level class, a method as an indented def, a function as a top-level
        // def, and a value as a top-level assignment.
        Host.save("t3acode/shapes_t3a.py", "class T3aShape:\n    def t3a_area(self):\n        return t3a_scale(2)\n\n"
            + "def t3a_scale(x):\n    return x * T3A_FACTOR\n\nT3A_FACTOR = 3\n");
        // JavaScript kinds: function, class, and const or let bindings as values.
        Host.save("t3acode/view_t3a.js", "function t3aRender(el) {\n  return new T3aWidget(el); // t3a_scale\n}\n"
            + "class T3aWidget {}\nconst t3aCount = 1;\nlet t3aHot = t3aCount + t3aCount;\n");
        String r = Host.get("/api/symbols");
        for (String s : new String[]{"\"T3aShape\",\"kind\":\"class\",\"path\":\"t3acode/shapes_t3a.py\",\"line\":1",
                "\"t3a_area\",\"kind\":\"method\",\"path\":\"t3acode/shapes_t3a.py\",\"line\":2",
                "\"t3a_scale\",\"kind\":\"function\",\"path\":\"t3acode/shapes_t3a.py\",\"line\":5",
                "\"T3A_FACTOR\",\"kind\":\"value\",\"path\":\"t3acode/shapes_t3a.py\",\"line\":8",
                "\"t3aRender\",\"kind\":\"function\",\"path\":\"t3acode/view_t3a.js\",\"line\":1",
                "\"T3aWidget\",\"kind\":\"class\",\"path\":\"t3acode/view_t3a.js\",\"line\":4",
                "\"t3aHot\",\"kind\":\"value\",\"path\":\"t3acode/view_t3a.js\",\"line\":6"}) {
            assertTrue(s + " in " + r, r.contains("{\"name\":" + s + "}"));
        }
        // A symbol search by exact name returns only that symbol.
        assertEquals("200\n{\"symbols\":[{\"name\":\"t3aRender\",\"kind\":\"function\",\"path\":\"t3acode/view_t3a.js\",\"line\":1}]}",
            Host.get("/api/symbols/search?name=t3aRender"));
        r = Host.get("/api/references?name=t3a_scale");
        // References are found by text: the JavaScript hit is inside a comment. The text is
        // trimmed, since the Python line's indentation is gone.
        assertTrue(r, r.contains("{\"path\":\"t3acode/shapes_t3a.py\",\"line\":3,\"text\":\"return t3a_scale(2)\"}")
            && r.contains("{\"path\":\"t3acode/view_t3a.js\",\"line\":2,") && r.endsWith("],\"total\":3,\"truncated\":false}"));
        // An unknown name gives an empty list with a total of 0, not an error.
        assertEquals("200\n{\"references\":[],\"total\":0,\"truncated\":false}", Host.get("/api/references?name=t3aNoSuchName"));

        // files ranked by references; symbols in a file by their own count, then by line
        r = Host.get("/api/repomap?budget=20000");
        assertTrue(r, r.contains("## t3acode/view_t3a.js\\n- value t3aCount (line 5, 3 refs)\\n- class T3aWidget (line 4, 2 refs)"
            + "\\n- function t3aRender (line 1, 1 refs)\\n- value t3aHot (line 6, 1 refs)"));
        // a file whose part alone is over the smallest budget (1000) forces a cut
        StringBuilder big = new StringBuilder();
        // Forty filler functions make this file's part of the map larger than the smallest budget.
        for (int i = 0; i < 40; i++) big.append("def t3a_filler_function_").append(i).append("():\n    pass\n");
        Host.save("t3acode/big_t3a.py", big.toString());
        // A budget of 5 is below the smallest allowed, so the map is cut and the remaining files
        // are counted instead.
        r = Host.get("/api/repomap?budget=5");
        assertTrue(r, r.startsWith("200\n{\"map\":\"# Repo map - ") && r.contains("more files (over map budget)"));
    }

    @Test
    public void semsearchRanksNameSynonymsAndIdentifierWords() throws Exception {
        Host.save("t3acode/sem_t3a.py", "def t3azorb_plain(order):\n    return order\n\ndef t3azorbBilling(order):\n    return order\n");
        // The plain function matches only the name word and scores 12. Billing earns the extra
        // points, with bill listed as the matched synonym.
        String r = Host.post("/api/semsearch", "{\"query\":\"t3azorb invoice\"}");
        // name word 12 + synonym of invoice in the name 6 + second query word hit 5
        String top = "{\"name\":\"t3azorbBilling\",\"kind\":\"function\",\"path\":\"t3acode/sem_t3a.py\",\"line\":4,"
            + "\"snippet\":\"def t3azorbBilling(order):\",\"score\":23,\"matched\":[\"t3azorb\",\"bill\"]}";
        String plain = "{\"name\":\"t3azorb_plain\",\"kind\":\"function\",\"path\":\"t3acode/sem_t3a.py\",\"line\":1,"
            + "\"snippet\":\"def t3azorb_plain(order):\",\"score\":12,\"matched\":[\"t3azorb\"]}";
        assertTrue(r, r.contains(top) && r.contains(plain) && r.indexOf(top) < r.indexOf(plain));
        // A query that matches no name gives an empty result list.
        assertEquals("200\n{\"results\":[]}", Host.post("/api/semsearch", "{\"query\":\"find the code\"}"));
    }

    @Test
    public void smartContextBundlesImportsTestsAndImportersWithinBudget() throws Exception {
        // The 900-character comment makes the seed too large for its share of a small budget, so
        // it gets truncated.
        Host.save("t3actx/app_t3a.py", "from t3actx.util_t3a import t3a_helper\n\ndef t3a_main():\n    return t3a_helper()\n# "
            + "p".repeat(900) + "\n");
        Host.save("t3actx/util_t3a.py", "def t3a_helper():\n    return 1\n");
        // Padding sizes are chosen so the test file (about 450) fits in the small budget and the
        // importer (about 600) does not.
        Host.save("t3actx/test_app_t3a.py", "import t3actx.app_t3a\n# " + "p".repeat(450) + "\n");
        Host.save("t3actx/run_t3a.py", "import t3actx.app_t3a\n# " + "p".repeat(600) + "\n");
        String seed = "\"mode\":\"smart\",\"seed\":\"t3actx/app_t3a.py\"";
        // budget 100 tokens gives 2000 characters: seed (cut to 45%), import and test fit, the importer does not
        String r = Host.post("/api/context", "{" + seed + ",\"budget\":100}");
        assertTrue(r, r.startsWith("200\n") && r.contains("\"files\":3,\"mode\":\"smart\",\"budget\":100,"));
        assertTrue(r, r.contains("\"included\":[{\"path\":\"t3actx/app_t3a.py\",\"reason\":\"the file you are editing\"},"
            + "{\"path\":\"t3actx/util_t3a.py\",\"reason\":\"imported by the seed\"},"
            + "{\"path\":\"t3actx/test_app_t3a.py\",\"reason\":\"test for the seed\"}"));
        assertTrue(r, r.contains("\"cut\":[{\"path\":\"t3actx/run_t3a.py\",\"reason\":\"imports the seed\"}"));
        assertTrue(r, r.contains("===== t3actx/app_t3a.py (full, truncated, the file you are editing) =====")
            && r.contains("Also related (not included, budget): t3actx/run_t3a.py (imports the seed)"));
        // At 6000 tokens every related file fits, including the importer, and the seed is no
        // longer truncated.
        r = Host.post("/api/context", "{" + seed + ",\"budget\":6000}");
        assertTrue(r, r.contains("{\"path\":\"t3actx/run_t3a.py\",\"reason\":\"imports the seed\"}")
            && r.contains("===== t3actx/run_t3a.py (full, imports the seed) =====") && !r.contains("t3actx/app_t3a.py (full, truncated"));

        // a relative import of one name, with more code on the lines after it, finds its module
        Host.save("t21ctx/rel_t21.py", "from .sub_t21 import leaf_t21\nt21_x = 1\n");
        // The leaf module sits inside the sub_t21 folder next to the importing file.
        Host.save("t21ctx/sub_t21/leaf_t21.py", "def t21_leaf():\n    return 21\n");
        r = Host.post("/api/context", "{\"mode\":\"smart\",\"seed\":\"t21ctx/rel_t21.py\",\"budget\":6000}");
        assertTrue(r, r.contains("{\"path\":\"t21ctx/sub_t21/leaf_t21.py\",\"reason\":\"imported by the seed\"}"));

        // A seed outside the workspace is refused.
        r = Host.post("/api/context", "{\"mode\":\"smart\",\"seed\":\"../t3a.py\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("seed file not in the workspace"));
        r = Host.post("/api/context", "{\"mode\":\"smart\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("needs a seed"));

        r = Host.get("/api/context/stats");
        // util_t3a.py is 31 bytes: 17 characters plus a newline for the def line, and 12 plus a
        // newline for the return line.
        assertTrue(r, r.startsWith("200\n") && r.contains("{\"path\":\"t3actx/util_t3a.py\",\"bytes\":31,\"tokens\":")
            && r.contains("\"totalTokens\":"));
    }
}
