/*
 * Drives the workflow list, pivot picker and report screens against the test ApiServer. Syncing
 * uploads acts stored on pivots and then lists the downloaded links, each link type opens its own
 * screen, offline the list falls back to the workflows of the stored pivots, and a rejected api
 * key is shown as a toast. setUp only logs in, so each test's first sync comes from
 * syncedWorkflows, and the assertions read what was uploaded through server.data().
 */
package com.torlelin.android.peggyai;

import static com.torlelin.android.peggyai.Host.clickItem;
import static com.torlelin.android.peggyai.Host.connectivityChanged;
import static com.torlelin.android.peggyai.Host.items;
import static com.torlelin.android.peggyai.Host.nextIntent;
import static com.torlelin.android.peggyai.Host.nextStarted;
import static com.torlelin.android.peggyai.Host.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.LoginActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SelectPivotActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SelectReportActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SelectWorkflowActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.WebViewActivity;
import com.torlelin.android.peggyai.Java.Class.Database.Links;
import com.torlelin.android.peggyai.Java.Class.Database.Photos;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Database.Workflows;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;
import com.torlelin.android.peggyai.Java.Class.Structure.Workflow;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.host.ApiServer;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        Host.logIn();
    }

    /**
     * The screen is set up before connectivityChanged is called, and the tests treat the list
     * shown after both steps as the synced state.
     */
    private SelectWorkflowActivity syncedWorkflows() {
        SelectWorkflowActivity screen = Robolectric.buildActivity(SelectWorkflowActivity.class).setup().get();
        connectivityChanged();
        return screen;
    }

    private static ListView list(SelectWorkflowActivity screen) {
        return screen.findViewById(R.id.LIST_VIEW_WORKFLOWS);
    }

    @Test
    public void syncUploadsStoredActsThenDownloadsAndListsTheLinks() throws Exception {
        SelectWorkflowActivity screen = syncedWorkflows();
        // Click positions on this list count from 1 in this order: 1 opens wf-inspect, 2 the meter
        // confirm, 3 the report rep-visits and 4 the report list.
        assertEquals(Arrays.asList("Inspect a pump", "Read the meter", "Visits today", "All reports"), items(list(screen)));
        // The sync leaves pending the same job id that SplashActivityTest expects after the
        // splash.
        assertNotNull(((JobScheduler) screen.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1993));

        Pivots pivots = new Pivots(screen);
        Pivot pump = pivots.getPivot("pivot-pump7");
        // An act is added and the "inspected" tag removed on the local pivot, then saved, so the
        // next sync has one act and a changed pivot to send.
        pump.addJsonArray("acts", new JSONArray().put(new JSONObject().put("pivot", "pivot-pump7").put("visit", "2026-12-13 08:00:00")));
        pump.removeTag("inspected");
        pivots.update("pivot-pump7", pump.toJson());
        // a photo the server refuses, having no data, stays for the next sync
        new Photos(screen).insertPhoto("pivot-pump7", "2026-12-13 08:00:00", new JSONObject().put("file", "pivot-pump7.1.jpeg"));
        connectivityChanged();

        // After that sync the server holds the one act, the local pivot no longer has "acts", and
        // the tag stays removed after the download that follows the upload.
        assertEquals(1, server.data().getJSONArray("acts").length());
        assertFalse(pivots.getPivot("pivot-pump7").hasKey("acts"));
        assertFalse(pivots.getPivot("pivot-pump7").hasTag("inspected"));
        assertEquals(1, new Photos(screen).getPhotoCount());

        // a second download while the first runs: each closes its own dialog
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        connectivityChanged();
        // ShadowDialog lists every dialog shown during the test, so this covers the first sync's
        // dialogs as well as those of both overlapping downloads.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void linksOpenTheirScreensAndAConfirmCanBeCancelled() throws Exception {
        SelectWorkflowActivity screen = syncedWorkflows();
        clickItem(list(screen), 1);
        Intent pick = nextIntent(screen);
        assertEquals(SelectPivotActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("wf-inspect", pick.getStringExtra("workflow_id"));
        clickItem(list(screen), 3);
        Intent report = nextIntent(screen);
        assertEquals(WebViewActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("rep-visits", report.getStringExtra("report_id"));
        clickItem(list(screen), 4);
        assertEquals(SelectReportActivity.class.getName(), nextStarted(screen));

        // The meter link has a confirm; the expected text is its title, then ": ", then its
        // message, and only the positive button starts the pivot picker.
        clickItem(list(screen), 2);
        assertEquals("Read the meter?: The meter is read at the gate.", Host.dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(nextIntent(screen));
        clickItem(list(screen), 2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("wf-meter", nextIntent(screen).getStringExtra("workflow_id"));

        // A link of type page is stored and the list rebuilt with initLinkList; its row at
        // position 5 starts no screen when tapped.
        new Links(screen).insert(new JSONArray().put(new JSONObject().put("name", "Settings").put("type", "page").put("page", "settings")));
        screen.initLinkList();
        clickItem(list(screen), 5);
        assertNull(nextIntent(screen));
    }

    @Test
    public void aTapOpensWhatTheListShowsAfterTheConnectionChanged() {
        SelectWorkflowActivity screen = syncedWorkflows();
        // Going offline without a connectivity signal keeps the online list, so position 3 still
        // opens the report rep-visits.
        Host.offline();
        clickItem(list(screen), 3);
        assertEquals("rep-visits", nextIntent(screen).getStringExtra("report_id"));

        // The change is signalled while offline and the connection returns without another signal;
        // position 1 is wf-inspect in both the online and the offline list, so the tap opens the
        // same workflow.
        connectivityChanged();
        Host.online();
        clickItem(list(screen), 1);
        Intent pick = nextIntent(screen);
        assertEquals(SelectPivotActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("wf-inspect", pick.getStringExtra("workflow_id"));
    }

    @Test
    public void offlineTheStoredPivotsWorkflowsAreListed() {
        Host.offline();
        // Offline with nothing synced yet, the list gets no adapter at all rather than an empty
        // one.
        assertNull(list(syncedWorkflows()).getAdapter());
        Host.online();
        syncedWorkflows();
        Host.offline();
        SelectWorkflowActivity screen = syncedWorkflows();
        // After one online sync, the offline list holds only "Inspect a pump", the workflow the
        // stored pivots refer to.
        assertEquals(Arrays.asList("Inspect a pump"), items(list(screen)));
        clickItem(list(screen), 1);
        Intent pick = nextIntent(screen);
        assertEquals(SelectPivotActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("wf-inspect", pick.getStringExtra("workflow_id"));

        // a single pivot is started once, and the pivot screen closes as it does online
        SelectPivotActivity single = Robolectric.buildActivity(SelectPivotActivity.class,
                new Intent(Host.app(), SelectPivotActivity.class).putExtra("workflow_id", "wf-meter")).create().get();
        // create() is enough here: wf-meter has the single pivot pivot-valve12, and the picker
        // starts the next screen for it and finishes without being shown.
        assertEquals("pivot-valve12", nextIntent(single).getStringExtra("pivot_id"));
        assertTrue(single.isFinishing());
    }

    @Test
    public void theServersRefusalsAreShownAndLogOutReturnsToLogin() throws Exception {
        SelectWorkflowActivity screen = syncedWorkflows();
        // A key the server rejects makes both the Refresh menu item and the upload of the act
        // stored next end in the same toast.
        new Session(screen).setApiKey("stale");
        Host.menu(screen, "Refresh");
        assertEquals("Invalid api key, please log in again.", ShadowToast.getTextOfLatestToast());
        Pivots pivots = new Pivots(screen);
        Pivot pump = pivots.getPivot("pivot-pump7");
        pump.addJsonArray("acts", new JSONArray().put(new JSONObject().put("pivot", "pivot-pump7")));
        pivots.update("pivot-pump7", pump.toJson());
        // Resetting the toasts lets the next check show that the second refusal produced its own
        // toast.
        ShadowToast.reset();
        connectivityChanged();
        assertEquals("Invalid api key, please log in again.", ShadowToast.getTextOfLatestToast());
        Host.menu(screen, "Log out");
        assertEquals(LoginActivity.class.getName(), nextStarted(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pivotListLeadsToTheWorkflowAndASinglePivotIsSkipped() {
        syncedWorkflows();
        SelectPivotActivity pick = Robolectric.buildActivity(SelectPivotActivity.class,
                new Intent(Host.app(), SelectPivotActivity.class).putExtra("workflow_id", "wf-inspect")).setup().get();
        ListView pivots = pick.findViewById(R.id.LIST_VIEW_PIVOTS);
        // Rows are maps keyed "pivot" and "alt"; the row at position 1 is Valve 12 on East line,
        // and a click there passes both the workflow and the pivot id to ActionActivity.
        Map<?, ?> row = (Map<?, ?>) pivots.getAdapter().getItem(1);
        assertEquals("East line", row.get("alt"));
        assertEquals("Valve 12", row.get("pivot"));
        clickItem(pivots, 1);
        Intent action = nextIntent(pick);
        assertEquals(ActionActivity.class.getName(), action.getComponent().getClassName());
        assertEquals("wf-inspect", action.getStringExtra("workflow_id"));
        assertEquals("pivot-valve12", action.getStringExtra("pivot_id"));

        SelectPivotActivity single = Robolectric.buildActivity(SelectPivotActivity.class,
                new Intent(Host.app(), SelectPivotActivity.class).putExtra("workflow_id", "wf-meter")).setup().get();
        assertEquals("pivot-valve12", nextIntent(single).getStringExtra("pivot_id"));

        // With its pivot ids emptied, wf-meter gives the picker no pivot to list or skip to, so it
        // starts nothing and finishes.
        Workflows workflows = new Workflows(Host.app());
        Workflow meter = workflows.getForID("wf-meter");
        meter.setPivotIDs(new String[0]);
        workflows.update("wf-meter", meter.toJSON());
        SelectPivotActivity none = Robolectric.buildActivity(SelectPivotActivity.class,
                new Intent(Host.app(), SelectPivotActivity.class).putExtra("workflow_id", "wf-meter")).create().get();
        assertNull(nextIntent(none));
        assertTrue(none.isFinishing());
    }

    @Test
    public void reportsAreListedAndRunOnTheServer() {
        SelectReportActivity reports = Robolectric.buildActivity(SelectReportActivity.class).setup().get();
        ListView list = reports.findViewById(R.id.LIST_VIEW_REPORTS);
        assertEquals(Arrays.asList("Visits by pivot", "Pivot tags"), items(list));
        // Unlike the workflow list, position 1 here is the second name, "Pivot tags", whose id is
        // rep-tags.
        clickItem(list, 1);
        Intent run = nextIntent(reports);
        assertEquals("rep-tags", run.getStringExtra("report_id"));

        WebViewActivity report = Robolectric.buildActivity(WebViewActivity.class, run).setup().get();
        // getLastLoadData holds the HTML given to loadData; the pump's row lists its tags joined
        // by ", ".
        String html = shadowOf((WebView) report.findViewById(R.id.web_holder)).getLastLoadData().data;
        assertTrue(html, html.contains("<h1>Pivot tags</h1>") && html.contains("<td>Pump station 7</td><td>pump, inspected</td>"));
    }
}
