/*
 * Drives the app's eco endpoints through Host and checks the JSON they answer with: primer,
 * handoff pack, workspace atlas, recall, convert, and the studio tools for recipes, leads and
 * quotes. Each test starts the app and writes t7files/main.py, whose one function the recall and
 * convert checks look for. The ok and refused helpers split the status line from the body, and
 * studio wraps ok for the studio endpoint. Several tests rely on workspace state left by their own
 * earlier calls, such as a stored slice, a recall bundle or a leads store, so their steps must run
 * in the order written.
 */
package com.beltatix.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The eco tools behind primer, handoff, atlas, recall, convert and the studio (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class EcoToolsTest {

    @Before
    public void start() throws Exception {
        // Runs before every test, so each one sees main.py holding this two-line function even if
        // a previous test changed it.
        Host.startApp();
        Host.write("t7files/main.py", "def zebracorn_total(items):\n    return sum(items)\n");
    }

    /** POSTs and expects 200; returns the parsed object. */
    static Map<String, Object> ok(String path, String json) throws Exception {
        // Host.post answers with the three-digit status, a newline, then the body; substring(4)
        // skips those four characters, so "200\n{...}" parses from the brace on.
        String r = Host.post(path, json);
        assertTrue(r, r.startsWith("200\n"));
        return Json.obj(Json.parse(r.substring(4)));
    }

    /** POSTs and expects 400; returns the error text. */
    static String refused(String path, String json) throws Exception {
        String r = Host.post(path, json);
        assertTrue(r, r.startsWith("400\n"));
        // A 400 body with no error field gives the empty string, so a later contains check fails
        // the assertion instead of throwing.
        return Json.str(Json.obj(Json.parse(r.substring(4))), "error", "");
    }

    /**
     * Only arg goes through Json.quote; tool and verb are pasted between quotes as they are, so
     * they must be plain names with no quote or backslash. Returns the reply's output field, or
     * the empty string when it is absent.
     */
    static String studio(String tool, String verb, String arg) throws Exception {
        return Json.str(ok("/api/eco/studio", "{\"tool\":\"" + tool + "\",\"verb\":\"" + verb
                + "\",\"arg\":" + Json.quote(arg) + "}"), "output", "");
    }

    @Test
    public void primerReturnsThePrimerAndItsCheck() throws Exception {
        Map<String, Object> o = ok("/api/eco/prime", "{}");
        String primer = Json.str(o, "primer", "");
        assertTrue(primer, primer.contains("## Layout") && primer.contains("- t7files/"));
        assertTrue(primer, primer.contains("- Python: "));
        // The default of -1 makes a missing check_code fail the comparison instead of passing as
        // 0.
        assertEquals(0, Json.num(o, "check_code", -1));
        assertEquals(Boolean.TRUE, Json.obj(o.get("check")).get("complete"));
    }

    @Test
    public void handoffPacksPlainAndGitWorkspaces() throws Exception {
        // the pack runs on the workspace root, which other tests may have made a repository
        if (!new File(Host.workspace(), ".git").exists()) {
            // Without a repository the pack lists recently changed files but has no branch
            // section; the init below makes the second half run on a repository either way.
            String plain = Json.str(ok("/api/eco/handoff", "{}"), "handoff", "");
            assertTrue(plain, plain.contains("## Recently changed files") && plain.contains("t7files/main.py"));
            assertFalse(plain, plain.contains("## Branch"));
            ok("/api/git/init", "{}");
        }
        String git = Json.str(ok("/api/eco/handoff", "{}"), "handoff", "");
        assertTrue(git, git.contains("## Branch") && git.contains("## Recent commits"));
        assertTrue(git, git.contains("t7files"));
    }

    @Test
    public void atlasMapsTheWorkspace() throws Exception {
        Map<String, Object> o = ok("/api/eco/atlas", "{}");
        assertEquals(Boolean.TRUE, o.get("ok"));
        assertTrue(Json.num(Json.obj(o.get("languages")), "Python", 0) >= 1);
        assertTrue(String.valueOf(o.get("entry_points")),
                Json.arr(o.get("entry_points")).toString().contains("t7files/main.py"));
        assertTrue(Json.arr(o.get("folders")).toString().contains("t7files"));
    }

    @Test
    public void recallBundlesScansAndRanks() throws Exception {
        // context true asks for a prompt bundle built around the task within a 50000 budget; the
        // prompt must repeat the task and head a section with the file path.
        Map<String, Object> c = ok("/api/eco/recall", "{\"context\":true,\"task\":\"zebracorn total\",\"budget\":50000}");
        assertEquals("context", Json.str(c, "mode", ""));
        String prompt = Json.str(c, "context", "");
        assertTrue(prompt, prompt.contains("zebracorn total") && prompt.contains("## t7files/main.py"));
        assertTrue(Json.num(Json.obj(c.get("totals")), "files", 0) >= 1);
        // an empty task scans what earlier sessions left, the bundle just made among them
        Map<String, Object> s = ok("/api/eco/recall", "{\"task\":\"  \"}");
        assertEquals("scan", Json.str(s, "mode", ""));
        assertTrue(String.valueOf(s.get("items")), Json.arr(s.get("items")).toString().contains(".beltatix/recall"));
        // A one-word task ranks files, and main.py, whose function name carries that word, must
        // come first.
        Map<String, Object> r = ok("/api/eco/recall", "{\"task\":\"zebracorn\"}");
        assertEquals("recall", Json.str(r, "mode", ""));
        assertEquals("zebracorn", Json.str(r, "task", ""));
        List<Object> files = Json.arr(r.get("files"));
        assertEquals("t7files/main.py", Json.str(Json.obj(files.get(0)), "path", ""));
    }

    @Test
    public void convertSlicesForOneTargetAndForAll() throws Exception {
        assertTrue(refused("/api/eco/convert", "{\"target\":\"vim\"}").contains("unknown export target: vim"));
        // the slice an empty workspace leaves, stored and reused
        Host.write(".beltatix/slice/manifest.json", "{\"mode\":\"signatures\",\"files\":[],\"total_original_tokens\":0,"
                + "\"total_sliced_tokens\":0,\"fit\":{\"budget\":6000,\"fitted\":true,\"dropped\":[]}}");
        // reuse_bundle takes the stored manifest as it is instead of slicing again, so the empty
        // file list written above is refused.
        assertTrue(refused("/api/eco/convert", "{\"reuse_bundle\":true}").contains("slice is empty"));

        // Without reuse the workspace is sliced afresh: the padded, mixed-case target comes back
        // trimmed and lowercased, reused is false, and one target gives exactly one output. The
        // reuse call further down depends on this slice having replaced the empty manifest.
        Map<String, Object> one = ok("/api/eco/convert", "{\"target\":\" Cursor \",\"budget\":200000}");
        assertEquals("cursor", Json.str(one, "target", ""));
        Map<String, Object> slice = Json.obj(one.get("slice"));
        assertEquals(Boolean.FALSE, slice.get("reused"));
        assertTrue(Json.num(slice, "files", 0) >= 1);
        List<Object> outs = Json.arr(one.get("outputs"));
        assertEquals(1, outs.size());
        Map<String, Object> cur = Json.obj(outs.get(0));
        assertEquals(".beltatix/convert/cursor", Json.str(cur, "dir", ""));
        String arts = Json.arr(cur.get("artifacts")).toString();
        assertTrue(arts, arts.contains(".cursor/rules/project.mdc") && arts.contains("def zebracorn_total(items):"));
        assertTrue(Json.arr(cur.get("losses_names")).contains("Per-file scoping"));

        // target all writes one output per target, four here, each in its own folder under
        // .beltatix/convert/all; the fourth is the generic one with an INSTRUCTIONS.md artifact.
        Map<String, Object> all = ok("/api/eco/convert", "{\"target\":\"all\",\"reuse_bundle\":true}");
        assertEquals(Boolean.TRUE, Json.obj(all.get("slice")).get("reused"));
        List<Object> four = Json.arr(all.get("outputs"));
        assertEquals(4, four.size());
        Map<String, Object> gen = Json.obj(four.get(3));
        assertEquals(".beltatix/convert/all/generic", Json.str(gen, "dir", ""));
        assertTrue(Json.arr(gen.get("artifacts")).toString().contains("INSTRUCTIONS.md"));
    }

    @Test
    public void studioRecipes() throws Exception {
        // A valid recipe whose two steps use both accepted forms, a bare string and an object with
        // text, beside one with an empty title and no steps; list reports the bad one with valid
        // false rather than failing.
        Host.write("recipes/t7-soup.json", "{\"id\":\"t7-soup\",\"title\":\"Stone soup\",\"steps\":[\"Boil water\",{\"text\":\"Add a stone\"}]}");
        Host.write("recipes/t7-bad.json", "{\"title\":\"\",\"steps\":[]}");
        String list = studio("ghostrecipes", "list", "");
        assertTrue(list, list.contains("\"id\": \"t7-soup\"") && list.contains("\"id\": \"t7-bad\", \"file\": \"t7-bad.json\", \"valid\": false"));
        assertTrue(studio("ghostrecipes", "show", "t7-soup").contains("Add a stone"));
        assertTrue(studio("ghostrecipes", "validate", "t7-soup").contains("valid (2 steps)"));
        // Both problems of the bad recipe come back together in one 400 error message.
        String bad = refused("/api/eco/studio", "{\"tool\":\"ghostrecipes\",\"verb\":\"validate\",\"arg\":\"t7-bad\"}");
        assertTrue(bad, bad.contains("missing title") && bad.contains("steps must be a non-empty list"));
        String md = studio("ghostrecipes", "render", "t7-soup");
        assertTrue(md, md.startsWith("Rendered to .beltatix/recipe-t7-soup.md") && md.contains("2. Add a stone"));
        assertTrue(studio("ghostrecipes", "renders", "").contains("\"name\":\"recipe-t7-soup.md\""));
    }

    @Test
    public void studioLeads() throws Exception {
        // every verb but import needs the store an import makes
        assertTrue(refused("/api/eco/studio", "{\"tool\":\"ghostleads\",\"verb\":\"list\"}").contains("no leads store yet"));
        Host.write("t7files/leads.csv", "Name,Company,Email,Role\nAda Lovelace,Engines Ltd,ada@example.org,CTO\n,Nobody,,\n"
                + "Aaron Ash,,,\n");
        // Three data rows, one with an empty Name, give 2 new and 1 skipped; the store this import
        // creates is what list, score and pack read afterwards.
        assertTrue(studio("ghostleads", "import", "t7files/leads.csv").contains("imported 2 new, 0 updated, 1 skipped"));
        assertTrue(studio("ghostleads", "list", "").contains("\"company\": \"Engines Ltd\""));
        assertTrue(studio("ghostleads", "score", "").contains("\"name\": \"Ada Lovelace\", \"score\": 43"));
        String pack = studio("ghostleads", "pack", "Ada Lovelace");
        assertTrue(pack, pack.contains("# Draft for Ada Lovelace at Engines Ltd") && pack.contains("To: ada@example.org"));
        // the pack just written, though its name sorts before the first's
        pack = studio("ghostleads", "pack", "Aaron Ash");
        assertTrue(pack, pack.contains("# Draft for Aaron Ash\n"));
    }

    @Test
    public void studioQuotes() throws Exception {
        Host.write("t7files/job/items.json", "{\"client\":\"Acme\",\"items\":[{\"item\":\"tile\",\"qty\":3},{\"item\":\"grout\",\"qty\":1}]}");
        Host.write("t7files/job/pricebook.json", "{\"currency\":\"EUR\",\"tax_rate\":0.1,\"items\":{\"tile\":{\"name\":\"Tile\","
                + "\"unit\":\"m2\",\"price\":20},\"grout\":{\"name\":\"Grout\",\"unit\":\"bag\",\"price\":5.5}}}");
        String show = studio("quoteshot", "show", "t7files/job");
        assertTrue(show, show.contains("for Acme") && show.contains("2 line items"));
        String items = studio("quoteshot", "items", "t7files/job");
        // Prices come from the pricebook: tile 3 x 20.00 = 60.00 and grout 1 x 5.50 = 5.50 make
        // 65.50, tax at 0.1 adds 6.55, and the total is 72.05 EUR.
        assertTrue(items, items.contains("3 m2 Tile @ 20.00 = 60.00 EUR") && items.contains("Total: 72.05 EUR"));
        // render also writes quote.html into the job folder, which the last assertion checks on
        // disk.
        String quote = studio("quoteshot", "render", "t7files/job");
        assertTrue(quote, quote.contains("Quote job for Acme") && quote.contains("Tax: 6.55 EUR"));
        assertTrue(new File(Host.workspace(), "t7files/job/quote.html").isFile());
    }
}
