/*
 * Exercises the server's git endpoints on the workspace repository: staging, commits, history,
 * diffs, branches, tags, stash, merge conflicts, worktrees, remotes and stored tokens. Setup
 * starts the app, initialises the repository and commits a base file, so each test begins with a
 * commit and with the current branch name kept in base. Branch, tag and folder names carry the
 * per-instance suffix n so tests and repeated runs on the same workspace do not collide. The ok,
 * json and status helpers assert a 200 reply without an error before parsing, while git runs this
 * machine's git directly to build states the endpoints are then checked against, such as a
 * conflicting merge or a bare remote.
 */
package com.beltatix.app;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The git jobs on the server's workspace repo; each test touches only its own paths under t4files/. */
@RunWith(RobolectricTestRunner.class)
public class GitTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File ws;
    /**
     * Branch current right after setup; tests switch back to it before deleting the branches they
     * made.
     */
    private String base;
    /**
     * nanoTime in base 36, new for each test instance; written as base.txt's content it also gives
     * each setup commit a change to record.
     */
    private final String n = Long.toString(System.nanoTime(), 36);

    @Before
    public void repo() throws Exception {
        Host.startApp();
        ws = Host.workspace();
        ok(Host.post("/api/git/init", "{}"));
        commit("t4files/base.txt", n, "t4 base " + n);
        base = str(status(), "branch");
    }

    @Test
    public void repositoryJobs() throws Exception {
        String p = "t4files/repo/a.txt";
        Host.write(p, "one\n");
        ok(Host.post("/api/git/stage", "{\"path\":\"" + p + "\"}"));
        // Entries carry git's two status columns: A in the index with a blank worktree column
        // means a newly staged file.
        assertTrue(ok(Host.get("/api/git/status")).contains("{\"index\":\"A\",\"worktree\":\" \",\"path\":\"" + p + "\"}"));
        // A message of only whitespace is refused with 400.
        assertTrue(Host.post("/api/git/commit", "{\"message\":\" \"}").startsWith("400\n"));
        ok(Host.post("/api/git/commit", "{\"message\":\"t4 first\"}"));
        Map<String, Object> top = Json.obj(Json.arr(json(Host.get("/api/git/log")).get("commits")).get(0));
        assertEquals("t4 first", top.get("subject"));
        // The log's top hash feeds show, whose patch must add the line; a hash such as zz that
        // names no commit gives 400.
        assertTrue(ok(Host.get("/api/git/show?hash=" + top.get("hash"))).contains("+one"));
        assertTrue(Host.get("/api/git/show?hash=zz").startsWith("400\n"));
        Host.write(p, "one\ntwo\n");
        assertTrue(ok(Host.get("/api/git/diff?path=" + p)).contains("+two"));
        assertTrue(ok(Host.get("/api/git/diff-all")).contains("+two"));
        assertTrue(ok(Host.get("/api/git/status")).contains("{\"index\":\" \",\"worktree\":\"M\",\"path\":\"" + p + "\"}"));
        // checkout of a path throws away the unstaged edit, bringing back the committed single
        // line.
        ok(Host.post("/api/git/checkout", "{\"path\":\"" + p + "\"}"));
        assertEquals("one\n", read(p));
        Host.write(p, "one\nthree\n");
        ok(Host.post("/api/git/stage", "{\"path\":\"" + p + "\"}"));
        // amend replaces the top commit, so the log's second entry is the setup commit and not t4
        // first.
        ok(Host.post("/api/git/amend", "{\"message\":\"t4 amended\"}"));
        List<Object> log = Json.arr(json(Host.get("/api/git/log")).get("commits"));
        assertEquals("t4 amended", Json.obj(log.get(0)).get("subject"));
        assertTrue(log.get(1).toString(), Json.obj(log.get(1)).get("subject").toString().startsWith("t4 base"));
        // no identity in the app's git config: the commit carries the app's own
        Map<String, Object> blame = json(Host.get("/api/git/blame?path=" + p + "&line=2"));
        assertEquals("BeltaTix", blame.get("author"));
        assertEquals("t4 amended", blame.get("summary"));
    }

    @Test
    public void branchesTagsAndStash() throws Exception {
        String b = "t4-br-" + n;
        ok(Host.post("/api/git/branch", "{\"action\":\"create\",\"name\":\"" + b + "\"}"));
        assertTrue(ok(Host.get("/api/git/branches")).contains("{\"name\":\"" + b + "\",\"current\":false}"));
        ok(Host.post("/api/git/branch", "{\"action\":\"switch\",\"name\":\"" + b + "\"}"));
        assertTrue(ok(Host.get("/api/git/branches")).contains("{\"name\":\"" + b + "\",\"current\":true}"));
        String del = "{\"action\":\"delete\",\"name\":\"" + b + "\"}";
        // Deleting the checked-out branch is refused, so the test switches back to base before
        // deleting it.
        assertTrue(Host.post("/api/git/branch", del).contains("cannot delete the current branch"));
        ok(Host.post("/api/git/branch", "{\"action\":\"switch\",\"name\":\"" + base + "\"}"));
        ok(Host.post("/api/git/branch", del));
        assertFalse(ok(Host.get("/api/git/branches")).contains(b));

        String t = "t4-v" + n;
        ok(Host.post("/api/git/tag", "{\"action\":\"create\",\"name\":\"" + t + "\"}"));
        assertTrue(ok(Host.get("/api/git/tags")).contains("{\"name\":\"" + t + "\""));
        ok(Host.post("/api/git/tag", "{\"action\":\"delete\",\"name\":\"" + t + "\"}"));
        assertFalse(ok(Host.get("/api/git/tags")).contains(t));
        // Each breaks git's ref-name rules: a leading dash, a double dot, a .lock ending, a space.
        for (String bad : new String[] {"-x", "a..b", "x.lock", "a b"})
            assertTrue(bad, Host.post("/api/git/tag", "{\"action\":\"create\",\"name\":\"" + bad + "\"}").contains("bad tag name"));

        String p = "t4files/base.txt";
        // The stash may already hold entries from other tests, so counts are checked against this
        // starting value.
        int stash = num(status(), "stash");
        Host.write(p, "stashed\n");
        ok(Host.post("/api/git/stash", "{\"action\":\"push\",\"message\":\"t4 stash\"}"));
        // push saves the edit and resets the file to its committed content n.
        assertEquals(n, read(p));
        assertTrue(Json.obj(Json.arr(json(Host.get("/api/git/stash")).get("entries")).get(0)).get("message").toString().contains("t4 stash"));
        assertEquals(stash + 1, num(status(), "stash"));
        // apply restores the edit but keeps the entry, so the count stays one higher.
        ok(Host.post("/api/git/stash", "{\"action\":\"apply\",\"index\":0}"));
        assertEquals("stashed\n", read(p));
        assertEquals(stash + 1, num(status(), "stash"));
        // The applied edit is discarded first, since git refuses to pop a stash over local changes
        // to the same file.
        ok(Host.post("/api/git/checkout", "{\"path\":\"" + p + "\"}"));
        ok(Host.post("/api/git/stash", "{\"action\":\"pop\",\"index\":0}"));
        assertEquals("stashed\n", read(p));
        assertEquals(stash, num(status(), "stash"));
        // A push with no message followed by dropping entry 0 leaves the count unchanged and the
        // file back at n.
        ok(Host.post("/api/git/stash", "{\"action\":\"push\"}"));
        ok(Host.post("/api/git/stash", "{\"action\":\"drop\",\"index\":0}"));
        assertEquals(stash, num(status(), "stash"));
        assertEquals(n, read(p));
    }

    @Test
    public void mergeConflictIsShownAndResolved() throws Exception {
        String p = "t4files/cf/c.txt", b = "t4-cf-" + n;
        // Both branches change the single line of this file in different ways, so merging b into
        // base must conflict.
        commit(p, "base\n", "t4 cf base");
        ok(Host.post("/api/git/branch", "{\"action\":\"create\",\"name\":\"" + b + "\",\"switch\":true}"));
        commit(p, "theirs\n", "t4 theirs");
        ok(Host.post("/api/git/branch", "{\"action\":\"switch\",\"name\":\"" + base + "\"}"));
        commit(p, "ours\n", "t4 ours");
        // Plain git runs the merge because a conflicting merge exits non-zero, which the git
        // helper allows for merge only.
        git(ws, "merge", b);
        Map<String, Object> st = status();
        assertEquals("merge", st.get("mergeState"));
        assertEquals(Arrays.asList(p), st.get("conflicts"));
        // conflict returns the three sides and the working file with git's markers, ours first
        // under HEAD.
        Map<String, Object> c = json(Host.get("/api/git/conflict?path=" + p));
        assertEquals("base\n", c.get("base"));
        assertEquals("ours\n", c.get("ours"));
        assertEquals("theirs\n", c.get("theirs"));
        assertTrue(c.get("working").toString().startsWith("<<<<<<< HEAD\nours\n"));
        // A path that is not in conflict gives 400.
        assertTrue(Host.get("/api/git/conflict?path=t4files/base.txt").startsWith("400\n"));
        Map<String, Object> r = json(Host.post("/api/git/conflict/resolve", "{\"path\":\"" + p + "\",\"content\":\"both\\n\"}"));
        // Resolving the last conflicted file leaves none remaining, but the merge stays open until
        // the commit that follows.
        assertEquals(0, r.get("remaining"));
        assertEquals("merge", r.get("mergeState"));
        ok(Host.post("/api/git/commit", "{\"message\":\"t4 merged\"}"));
        assertEquals(null, status().get("mergeState"));
        ok(Host.post("/api/git/branch", "{\"action\":\"delete\",\"name\":\"" + b + "\"}"));
    }

    @Test
    public void worktrees() throws Exception {
        // The worktree folder sits beside the workspace, named after it plus the given name:
        // workspace ws and name t4wtX give ../ws-t4wtX.
        String wt = ws.getName() + "-t4wt" + n;
        Map<String, Object> a = json(Host.post("/api/git/worktree/add", "{\"name\":\"t4wt" + n + "\",\"branch\":\"t4-wt-" + n + "\"}"));
        File dir = new File(a.get("path").toString());
        assertEquals(new File(ws.getParentFile(), wt).getAbsolutePath(), dir.getAbsolutePath());
        // base.txt was committed in setup, so the new checkout holds it.
        assertTrue(new File(dir, "t4files/base.txt").isFile());
        List<Object> list = Json.arr(json(Host.get("/api/git/worktrees")).get("worktrees"));
        // The first listed worktree is the main workspace, used below to check that it cannot be
        // removed.
        String main = Json.obj(list.get(0)).get("path").toString();
        assertTrue(list.toString(), list.toString().contains("t4-wt-" + n));
        assertTrue(Host.post("/api/git/worktree/add", "{\"name\":\"t4wt" + n + "\"}").contains("already exists"));
        // A name of .. is refused outright with 400.
        assertTrue(Host.post("/api/git/worktree/add", "{\"name\":\"..\"}").startsWith("400\n"));
        assertTrue(Host.post("/api/git/worktree/remove", "{\"path\":\"" + main + "\"}").contains("main workspace cannot be removed"));
        // The workspace's parent exists but is not a worktree.
        assertTrue(Host.post("/api/git/worktree/remove", "{\"path\":\"" + ws.getParent() + "\"}").contains("not a worktree"));
        ok(Host.post("/api/git/worktree/remove", "{\"path\":\"" + dir.getAbsolutePath() + "\"}"));
        assertFalse(dir.exists());
        // The branch is deleted only after its worktree is gone, since git will not delete a
        // branch checked out in a worktree.
        ok(Host.post("/api/git/branch", "{\"action\":\"delete\",\"name\":\"t4-wt-" + n + "\"}"));
    }

    @Test
    public void remotesCloneFetchPullPush() throws Exception {
        // A bare repository serves as the remote; seed clones it and pushes two commits so a full
        // clone has history to count.
        File bare = tmp.newFolder("r.git"), seed = tmp.newFolder("seed");
        git(bare, "init", "--bare");
        git(seed, "clone", bare.getPath(), ".");
        for (String v : new String[] {"1", "2"}) {
            Files.write(new File(seed, "s.txt").toPath(), v.getBytes());
            git(seed, "add", "s.txt");
            git(seed, "commit", "-m", "seed " + v);
        }
        git(seed, "push", "origin", "HEAD");
        String url = "file://" + bare.getPath(), d = "t4files/cl" + n;
        // Without full the clone is shallow, which git marks with a .git/shallow file; the reply's
        // dir is the relative path as asked.
        assertEquals(d + "/s", json(Host.post("/api/git/clone", "{\"url\":\"" + url + "\",\"dir\":\"" + d + "/s\"}")).get("dir"));
        assertTrue(new File(ws, d + "/s/.git/shallow").isFile());
        ok(Host.post("/api/git/clone", "{\"url\":\"" + url + "\",\"dir\":\"" + d + "/f\",\"full\":true}"));
        // rev-list output ends with a newline, so two commits read as 2 followed by a newline.
        assertEquals("2\n", git(new File(ws, d + "/f"), "rev-list", "--count", "HEAD"));
        assertTrue(Host.post("/api/git/clone", "{\"url\":\"" + url + "\",\"dir\":\"" + d + "/f\"}").contains("not empty"));

        // Points the workspace's origin at the bare repository, so push, fetch and pull below all
        // go there.
        ok(Host.post("/api/git/remote-set", "{\"name\":\"origin\",\"url\":\"" + bare.getPath() + "\"}"));
        assertTrue(ok(Host.get("/api/git/remote")).contains("{\"name\":\"origin\",\"url\":\"" + bare.getPath() + "\"}"));
        String b = "t4-push-" + n;
        ok(Host.post("/api/git/branch", "{\"action\":\"create\",\"name\":\"" + b + "\",\"switch\":true}"));
        // Publishes b to the bare repository so ahead and behind can be counted against it
        // afterwards.
        ok(Host.post("/api/git/push", "{}"));
        commit("t4files/pushed.txt", n, "t4 ahead");
        assertEquals(1, num(status(), "ahead")); // counted against the upstream the first push set
        ok(Host.post("/api/git/push", "{}"));
        assertEquals(0, num(status(), "ahead"));
        // After the second push the bare repository's b points at the workspace HEAD.
        assertEquals(git(ws, "rev-parse", "HEAD"), git(bare, "rev-parse", b));

        // seed adds one commit on b that the workspace lacks, so fetch gives behind 1 and pull
        // then brings the file in.
        git(seed, "fetch");
        git(seed, "switch", b);
        Files.write(new File(seed, "t4files/pulled.txt").toPath(), n.getBytes());
        git(seed, "add", "t4files/pulled.txt");
        git(seed, "commit", "-m", "t4 upstream");
        git(seed, "push");
        ok(Host.post("/api/git/fetch", "{\"remote\":\"origin\"}"));
        assertEquals(1, num(status(), "behind"));
        ok(Host.post("/api/git/pull", "{}"));
        assertEquals(0, num(status(), "behind"));
        assertEquals(n, read("t4files/pulled.txt"));
        ok(Host.post("/api/git/branch", "{\"action\":\"switch\",\"name\":\"" + base + "\"}"));
        ok(Host.post("/api/git/branch", "{\"action\":\"delete\",\"name\":\"" + b + "\"}"));
    }

    @Test
    public void storedTokenReachesGit() throws Exception {
        // an http remote that asks for Basic credentials and records what git answers with
        final String[] auth = {null};
        // Port 0 lets the system pick a free port, and binding to loopback keeps the listener on
        // this machine.
        final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    StringBuilder head = new StringBuilder();
                    int c;
                    while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) head.append((char) c);
                    for (String ln : head.toString().split("\r\n"))
                        if (ln.toLowerCase().startsWith("authorization:")) auth[0] = ln.substring(14).trim();
                    OutputStream out = s.getOutputStream();
                    // While no credentials have been seen, a 401 with a Basic challenge makes git
                    // retry with the stored token; after that, 404 ends the clone.
                    out.write(((auth[0] == null ? "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"t4\"\r\n"
                            : "HTTP/1.1 404 Not Found\r\n") + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                } catch (Exception e) { } // closed at the end of the test
            }
        });
        t.start();
        try {
            String host = "127.0.0.1:" + ss.getLocalPort();
            // the running server's own store: its context is not this test's
            Field f = IdeServer.class.getDeclaredField("gitTokens");
            f.setAccessible(true);
            ((GitTokenStore) f.get(MainActivity.server)).put(host, "t4-secret");
            // The clone's reply is ignored; only the header the listener recorded matters.
            Host.post("/api/git/clone", "{\"url\":\"http://" + host + "/t4.git\",\"dir\":\"t4files/tok" + n + "\",\"full\":true}");
        } finally {
            // Closing the socket makes accept throw, which ends the loop; join waits at most five
            // seconds.
            ss.close();
            t.join(5000);
        }
        // Basic credentials are base64 of user:password, here x-access-token as the user and the
        // stored token as the password.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("x-access-token:t4-secret".getBytes()), auth[0]);
    }

    static String ok(String resp) {
        // A 200 reply whose text still carries an error key fails as well.
        assertTrue(resp, resp.startsWith("200\n") && !resp.contains("\"error\""));
        return resp;
    }

    /**
     * substring(4) drops the status code and newline that ok has just checked.
     */
    static Map<String, Object> json(String resp) { return Json.obj(Json.parse(ok(resp).substring(4))); }

    static Map<String, Object> status() throws Exception { return json(Host.get("/api/git/status")); }

    static String str(Map<String, Object> m, String k) { return String.valueOf(m.get(k)); }

    /**
     * A missing or non-numeric value throws, which fails the test.
     */
    static int num(Map<String, Object> m, String k) { return ((Number) m.get(k)).intValue(); }

    private String read(String rel) throws Exception {
        return new String(Files.readAllBytes(new File(ws, rel).toPath()), StandardCharsets.UTF_8);
    }

    private void commit(String rel, String text, String msg) throws Exception {
        Host.write(rel, text);
        ok(Host.post("/api/git/stage", "{\"path\":\"" + rel + "\"}"));
        ok(Host.post("/api/git/commit", "{\"message\":\"" + msg + "\"}"));
    }

    /** This machine's git, as the user's own tools would run it; a conflicting merge may fail. */
    static String git(File dir, String... args) throws Exception {
        // The -c options give every command an identity, so commits work where no git user is
        // configured.
        List<String> cmd = new ArrayList<>(Arrays.asList("git", "-c", "user.name=t4", "-c", "user.email=t4@localhost"));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into the returned text, which becomes the assertion message on a
        // non-zero exit.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.waitFor();
        // Every command but merge must exit 0; a conflicting merge exits non-zero and is checked
        // through the status endpoint instead.
        if (!args[0].equals("merge")) assertEquals(out, 0, code);
        return out;
    }
}
