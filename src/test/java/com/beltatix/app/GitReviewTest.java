/*
 * Checks the review and scope endpoints against a committed Python file under t8git: each test
 * edits it, asks the server about the change, and writes the committed text back in a finally
 * block so the next test starts from an unchanged file.
 */
package com.beltatix.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static com.beltatix.app.McpTest.has;

@RunWith(RobolectricTestRunner.class)
public class GitReviewTest {

    private static final String CODE = "def greet(name):\n    return 'hi ' + name\n";

    private void write(String text) throws Exception { Host.write("t8git/app.py", text); }

    @Before
    public void commitOwnFile() throws Exception {
        Host.startApp();
        has(Host.post("/api/git/init", "{}"), "200"); // harmless when it is a repository already
        write(CODE);
        // Commits this folder only, whatever other tests left staged.
        new ProcessBuilder("sh", "-c", "git add t8git && git -c user.name=t8 -c user.email=t8@localhost commit -qm t8 -- t8git")
                .directory(Host.workspace()).start().waitFor();
    }

    @Test
    public void reviewReportsTheChangeAndWhatLooksRisky() throws Exception {
        try {
            write(CODE + "API_KEY = 'abc123'\n");
            // Appending one line counts as +1 -0, and the key assignment must be flagged as a
            // hard-coded secret.
            has(Host.post("/api/git/review", "{}"), "200", "Look closer", "`t8git/app.py`: +1 -0", "a hard-coded secret");
        } finally {
            write(CODE);
        }
    }

    @Test
    public void scopeNamesWhatTheChangeTouchesAndStatusShowsIt() throws Exception {
        // Untracked files of other tests are not in git diff HEAD.
        has(Host.post("/api/git/scope", "{}"), "400", "edit something first");
        try {
            // Changing one line in place counts as one added and one removed, +1 -1.
            write(CODE.replace("'hi '", "'hello '"));
            has(Host.post("/api/git/scope", "{}"), "200", "# Scope: ", "`t8git/app.py`: +1 -1", "def greet(name):");
            has(Host.get("/api/git/status"), "200", "\"scope_line\":\"Scope: ", "t8git/app.py");
        } finally {
            write(CODE);
        }
    }
}
