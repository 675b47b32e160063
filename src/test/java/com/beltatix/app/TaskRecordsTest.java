/*
 * Drives task records through the local HTTP API. record builds the one accepted record that both
 * this file and RulesTest vary. The first test covers create, duplicate, wrong kind, oversize,
 * read, newest-first listing, update and update of a missing id. The second shows that a running
 * agent-run record starts RunService with its notification. It also shows that a waiting-approval
 * update notifies only while the screen is paused, that done stops the service, and that a running
 * plan starts none.
 */
package com.beltatix.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskRecordsTest {

    /** A record TaskStore accepts; RulesTest bends it field by field. */
    static String record(String id, String updatedAt) {
        // The title is "T3 " plus the id, which the approval notice text later repeats.
        return "{\"schema\":\"beltatix.task\",\"schemaVersion\":1,\"id\":\"" + id + "\",\"kind\":\"plan\","
                + "\"title\":\"T3 " + id + "\",\"goal\":\"\",\"workspace\":\"\",\"createdBy\":\"android\","
                + "\"status\":\"draft\",\"budget\":{\"stepCap\":10},\"approvals\":{\"asked\":0,\"allowed\":0,"
                + "\"denied\":0},\"steps\":{\"count\":0,\"lastLabel\":\"\"},\"createdAt\":\"2024-01-01T00:00:00Z\","
                + "\"updatedAt\":\"" + updatedAt + "\"}";
    }

    @Test
    public void tasksAreCreatedReadListedAndUpdated() throws Exception {
        Host.startApp();
        // Far-future stamps keep these two at the top of the newest-first list.
        String r = Host.post("/api/tasks", record("t3-a", "2999-01-01T00:00:00Z"));
        // The record is stored under .beltatix/tasks as a file named by its id.
        assertTrue(r, r.startsWith("200\n") && r.contains("\"path\":\".beltatix/tasks/t3-a.json\""));
        r = Host.post("/api/tasks", record("t3-a", "2999-01-01T00:00:00Z"));
        // Posting the same id again is a conflict, 409, not an overwrite.
        assertTrue(r, r.startsWith("409\n"));
        r = Host.post("/api/tasks", record("t3-b", "2999-01-02T00:00:00Z").replace("\"plan\"", "\"chore\""));
        assertTrue(r, r.equals("400\n{\"error\":\"task record kind must be one of agent-run, plan, note\"}"));
        // A body of over 256 KiB is past the 262144-byte limit and is answered 413, not 400.
        r = Host.post("/api/tasks", "{\"pad\":\"" + new String(new char[256 * 1024]).replace('\0', 'x') + "\"}");
        assertTrue(r, r.startsWith("413\n"));
        assertTrue(Host.post("/api/tasks", record("t3-b", "2999-01-02T00:00:00Z")).startsWith("200\n"));

        r = Host.get("/api/tasks?id=t3-a");
        assertTrue(r, r.startsWith("200\n") && new JSONObject(r.substring(4)).getJSONObject("record")
                .getString("title").equals("T3 t3-a"));
        r = Host.get("/api/tasks");
        // The list runs newest updatedAt first, so t3-b, stamped one day later, comes before t3-a.
        assertTrue(r, r.indexOf("\"t3-b\"") > 0 && r.indexOf("\"t3-b\"") < r.indexOf("\"t3-a\""));

        // Updating t3-a with a later stamp moves it ahead of t3-b in the list.
        r = Host.post("/api/tasks/update", record("t3-a", "2999-01-03T00:00:00Z").replace("draft", "done"));
        assertTrue(r, r.startsWith("200\n"));
        r = Host.get("/api/tasks");
        // The list is pretty-printed, hence the space after the colon. The done status must fall
        // inside t3-a's entry, before t3-b starts.
        int a = r.indexOf("\"t3-a\""), done = r.indexOf("\"status\": \"done\"", a);
        assertTrue(r, a > 0 && a < done && done < r.indexOf("\"t3-b\""));
        // Updating an id that was never created is 404.
        r = Host.post("/api/tasks/update", record("t3-none", "2999-01-01T00:00:00Z"));
        assertTrue(r, r.startsWith("404\n"));
    }

    @Test
    public void agentRunRecordsDriveTheRunAndApprovalNotices() throws Exception {
        ActivityController<MainActivity> screen = Host.startApp();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        String run = record("t12-run", "2024-01-01T00:00:00Z").replace("\"plan\"", "\"agent-run\"");
        assertTrue(Host.post("/api/tasks", run.replace("draft", "running")).startsWith("200\n"));
        Host.runStartedServices(app);
        // Creating a running agent-run record must have started RunService, with the run
        // notification posted.
        assertTrue(RunService.isRunning() && shadowOf(nm).getNotification(Supervision.RUN_ID) != null);

        // While the screen is paused, a waiting-approval update posts an approval notice naming
        // the task's title.
        screen.pause();
        Host.post("/api/tasks/update", run.replace("draft", "waiting-approval"));
        Notification n = shadowOf(nm).getNotification(Supervision.APPROVAL_ID);
        assertEquals("T3 t12-run is waiting for your approval.", n.extras.getString(Notification.EXTRA_TEXT));
        nm.cancelAll();
        screen.resume();
        Host.post("/api/tasks/update", run.replace("draft", "waiting-approval"));
        // Once resumed, the same update posts no notice.
        assertNull(shadowOf(nm).getNotification(Supervision.APPROVAL_ID));

        Host.post("/api/tasks/update", run.replace("draft", "done"));
        // Moving the run to done stops RunService.
        assertFalse(RunService.isRunning());
        Host.post("/api/tasks", record("t12-plan", "2024-01-01T00:00:00Z").replace("draft", "running"));
        // A running record of kind plan starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
