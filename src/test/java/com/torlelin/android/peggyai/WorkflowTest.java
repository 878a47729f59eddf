/*
 * Runs workflows end to end in ActionActivity and checks the results in what the test ApiServer
 * received: the acts per action and the pivot's tags and workflows. The helpers find the latest
 * act for an action and a pivot by id on the server, and rewrite stored workflows and pivots
 * before a run to reach particular branches and edge cases. Each test starts logged in and synced,
 * and run(workflow, pivot) returns the action screen it drove.
 */
package com.torlelin.android.peggyai;

import static com.torlelin.android.peggyai.Host.dialogText;
import static com.torlelin.android.peggyai.Host.items;
import static com.torlelin.android.peggyai.Host.nextStarted;
import static com.torlelin.android.peggyai.Host.press;
import static com.torlelin.android.peggyai.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SelectWorkflowActivity;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Database.Workflows;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.host.ApiServer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The workflow engine and the elements that need no device, run in ActionActivity. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        Host.logInAndSync();
    }

    /** The act the server holds for this action, the latest one when there are several. */
    static JSONObject uploaded(ApiServer server, String actionId) throws JSONException {
        JSONArray acts = server.data().getJSONArray("acts");
        // Going backwards finds the newest act first, which matters where one test runs the same
        // workflow several times, as the GPS range test does.
        for (int i = acts.length() - 1; i >= 0; i--) {
            if (acts.getJSONObject(i).getString("action").equals(actionId)) {
                return acts.getJSONObject(i);
            }
        }
        // Callers chain getJSONObject on the result, so an action with no act fails the test with
        // a NullPointerException.
        return null;
    }

    static JSONObject serverPivot(ApiServer server, String pivotId) throws JSONException {
        JSONArray pivots = server.data().getJSONArray("pivots");
        // The loop stops only on a match; for an unknown id getJSONObject throws JSONException
        // once i passes the end, which fails the test.
        for (int i = 0; ; i++) {
            if (pivots.getJSONObject(i).getJSONObject("_id").getString("$oid").equals(pivotId)) {
                return pivots.getJSONObject(i);
            }
        }
    }

    /** A change to an action of a stored workflow, as the server may send it. */
    interface ActionChange {
        void apply(JSONObject action) throws JSONException;
    }

    /**
     * Reads the stored workflow as JSON, applies the change to each action whose action.$oid
     * matches, and writes the whole workflow back, so the edit is stored before the next run reads
     * it.
     */
    static void changeAction(String workflowId, String actionId, ActionChange change) throws JSONException {
        Workflows workflows = new Workflows(Host.app());
        JSONObject workflow = workflows.getForID(workflowId).toJSON();
        JSONArray actions = workflow.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            if (actions.getJSONObject(i).getJSONObject("action").getString("$oid").equals(actionId)) {
                change.apply(actions.getJSONObject(i));
            }
        }
        workflows.update(workflowId, workflow);
    }

    /** Puts first a branch that the element has no check for. */
    static void addUnknownBranch(String workflowId, String actionId) throws JSONException {
        // The branches array is rebuilt because org.json has no insert at an index; the new branch
        // has next_action set to JSON null, and the old branches follow in their order.
        changeAction(workflowId, actionId, action -> {
            JSONArray branches = new JSONArray().put(new JSONObject().put("branch", "later").put("next_action", JSONObject.NULL));
            for (int i = 0; i < action.getJSONArray("branches").length(); i++) {
                branches.put(action.getJSONArray("branches").get(i));
            }
            action.put("branches", branches);
        });
    }

    static void removeFromPivot(String pivotId, String key) {
        Pivots pivots = new Pivots(Host.app());
        Pivot pivot = pivots.getPivot(pivotId);
        pivot.toJson().remove(key);
        pivots.update(pivotId, pivot.toJson());
    }

    static void setTags(String pivotId, String... tags) {
        Pivots pivots = new Pivots(Host.app());
        Pivot pivot = pivots.getPivot(pivotId);
        // The given tags replace the pivot's whole tag array, in the order passed.
        pivot.setTags(new JSONArray(Arrays.asList(tags)));
        pivots.update(pivotId, pivot.toJson());
    }

    @Test
    public void finishingOnlineUploadsThePivotWithItsActs() throws Exception {
        // wf-checkin finishes without any input; its act carries the server-side type "check-in"
        // and the logged-in user, the workflow and the pivot ids.
        ActionActivity screen = run("wf-checkin", "pivot-pump7");
        JSONObject act = uploaded(server, "checkin");
        assertEquals("check-in", act.getJSONObject("server").getString("type"));
        assertEquals("user-ann", act.getString("user"));
        assertEquals("wf-checkin", act.getString("workflow"));
        assertEquals("pivot-pump7", act.getString("pivot"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void finishingOfflineKeepsThePivotWithItsActsForTheNextSync() throws Exception {
        // Offline the acts stay on the stored pivot, the server gets none, and the screen returns
        // to the workflow list before finishing.
        Host.offline();
        ActionActivity screen = run("wf-checkin", "pivot-pump7");
        JSONArray acts = new Pivots(screen).getPivot("pivot-pump7").toJson().getJSONArray("acts");
        assertEquals("checkin", acts.getJSONObject(0).getString("action"));
        assertEquals(0, server.data().getJSONArray("acts").length());
        assertEquals(SelectWorkflowActivity.class.getName(), nextStarted(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutALastKnownFixTheFirstUpdateStartsTheWorkflow() {
        // With no last known GPS location the first element is not shown; the prompt view exists
        // only after setPosition delivers an update.
        Shadows.shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ActionActivity screen = run("wf-input", "pivot-pump7");
        assertNull(screen.findViewById(R.id.TEXT_VIEW_PROMPT));
        Host.setPosition(52.1, 4.3, 5);
        assertEquals("What did you see?", ((TextView) screen.findViewById(R.id.TEXT_VIEW_PROMPT)).getText().toString());
    }

    @Test
    public void aRefusedUploadKeepsThePivotWithItsActsForTheNextSync() throws Exception {
        // With a stale key the three Continue presses make three acts; back follows the last press
        // at once, so the refusal arrives after the screen is left and all three acts stay on the
        // stored pivot for the next sync.
        new Session(Host.app()).setApiKey("stale");
        ActionActivity screen = run("wf-input", "pivot-pump7");
        Host.click(screen, "Continue");
        Host.click(screen, "Continue");
        // the answer comes after the User has left the screen
        screen.findViewById(R.id.BUTTON_CONTINUE).performClick();
        screen.onBackPressed();
        Host.idle();
        assertEquals("Invalid api key, please log in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new Pivots(Host.app()).getPivot("pivot-pump7").toJson().getJSONArray("acts").length());
    }

    @Test
    public void inputTakesTextNumbersAndNothing() throws Exception {
        ActionActivity screen = run("wf-input", "pivot-pump7");
        assertEquals("What did you see?", ((TextView) screen.findViewById(R.id.TEXT_VIEW_PROMPT)).getText().toString());
        // The first input takes text, the second is a number field, and the third is left empty,
        // so its uploaded input is JSON null.
        Host.type(screen, R.id.EDIT_TEXT_INPUT, "Rust on the shaft");
        Host.click(screen, "Continue");

        EditText count = screen.findViewById(R.id.EDIT_TEXT_INPUT);
        assertEquals(InputType.TYPE_CLASS_NUMBER, count.getInputType());
        count.setText("3");
        // The send action on the number field moves on as Continue does, so the click that follows
        // answers the third input.
        count.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Host.idle();
        Host.click(screen, "Continue");

        assertEquals("Rust on the shaft", uploaded(server, "input-note").getJSONObject("input").getString("input"));
        assertEquals("3", uploaded(server, "input-count").getJSONObject("input").getString("input"));
        assertTrue(uploaded(server, "input-level").getJSONObject("input").isNull("input"));
    }

    @Test
    public void choiceShowsTheMessageThenRecordsTheConfirmedResponse() throws Exception {
        ActionActivity screen = run("wf-choice", "pivot-pump7");
        // The message dialog has an empty title, hence the leading ": ", and the choice list is
        // shown only after it is confirmed.
        assertEquals(": Listen to the pump before you judge it.", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        ListView list = screen.findViewById(R.id.LIST_VIEW_CHOICES);
        assertEquals("How is the pump?", ((TextView) screen.findViewById(R.id.TEXT_VIEW_LIST_HEADER)).getText().toString());
        assertEquals(Arrays.asList("Pump runs", "Needs repair", "Stop here", "Pump is gone"), items(list));

        // Position 2 is "Needs repair", the second name; its branch has a confirm that quotes the
        // response, and cancelling it leaves the screen open for another pick.
        Host.clickItem(list, 2);
        assertEquals("Order a repair?: Order a repair for \"Needs repair\"?", dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        Host.clickItem(list, 2);
        press(AlertDialog.BUTTON_POSITIVE);

        // The act records the picked response, its branch name and the prompt, and the confirmed
        // repair branch ends the run.
        JSONObject choice = uploaded(server, "choice-state").getJSONObject("choice");
        assertEquals("Needs repair", choice.getString("response"));
        assertEquals("repair", choice.getString("branch"));
        assertEquals("How is the pump?", choice.getString("prompt"));
        assertTrue(screen.isFinishing());

        // a button whose command the element does not know only closes the confirm
        changeAction("wf-choice", "choice-state", action -> action.getJSONArray("branches").getJSONObject(1)
                .getJSONObject("confirm").getJSONArray("buttons").getJSONObject(1).put("cmd", "later"));
        // After that change the pressed button only closes the confirm: the screen stays open and
        // the server still holds just the first run's act.
        screen = run("wf-choice", "pivot-pump7");
        press(AlertDialog.BUTTON_POSITIVE);
        Host.clickItem(screen.findViewById(R.id.LIST_VIEW_CHOICES), 2);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        assertEquals(1, server.data().getJSONArray("acts").length());
    }

    @Test
    public void choiceCancelsTheWorkflowFromAConfirmOrACancellingBranch() {
        // "Stop here" cancels through its confirm's negative button, "Pump is gone" through its
        // branch after a notice; both return to the workflow list and finish.
        ActionActivity screen = run("wf-choice", "pivot-pump7");
        press(AlertDialog.BUTTON_POSITIVE);
        Host.clickItem(screen.findViewById(R.id.LIST_VIEW_CHOICES), 3);
        assertEquals("Stop?: Stop this visit?", dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SelectWorkflowActivity.class.getName(), nextStarted(screen));
        assertTrue(screen.isFinishing());

        screen = run("wf-choice", "pivot-pump7");
        press(AlertDialog.BUTTON_POSITIVE);
        Host.clickItem(screen.findViewById(R.id.LIST_VIEW_CHOICES), 4);
        assertEquals("Visit cancelled: Report a missing pump by phone.", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SelectWorkflowActivity.class.getName(), nextStarted(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gpsCollectsThePositionAndQualifiesItAgainstThePivotAndTheCollectedAct() throws Exception {
        run("wf-gps", "pivot-pump7");
        JSONObject here = uploaded(server, "gps-here").getJSONObject("gps");
        // Coordinates are stored longitude first, so latitude 52.1 and longitude 4.3 appear as
        // [4.3,52.1], at distance 0 from the pivot's stored position.
        assertEquals("[4.3,52.1]", here.getJSONObject("loc").getJSONArray("coordinates").toString());
        assertEquals(5, here.getDouble("accuracy"), 0);
        JSONObject pivot = uploaded(server, "gps-pivot").getJSONObject("gps");
        assertEquals(50, pivot.getInt("radius"));
        assertEquals(0, pivot.getDouble("distance"), 0.01);
        assertFalse(uploaded(server, "gps-pivot").has("exception"));
        // gps-again qualifies against the act gps-here collected, with its own radius of 30.
        assertEquals(30, uploaded(server, "gps-again").getJSONObject("gps").getInt("radius"));
    }

    @Test
    public void gpsRangeIsTheRadiusWidenedByTheFixAccuracy() throws Exception {
        // About 111200 m to a degree of latitude gives 60 / 111200 ≈ 0.00054 degrees, putting the
        // location 60 m north of the pivot at 52.1, 4.3.
        double sixtyMetresNorth = 52.1 + 60 / 111200.0;
        // Radius 50 widened by accuracy 5 gives 55 m, short of 60, so gps-pivot records "away from
        // the pivot".
        Host.setPosition(sixtyMetresNorth, 4.3, 5);
        run("wf-gps", "pivot-pump7");
        JSONObject away = uploaded(server, "gps-pivot");
        assertEquals(60, away.getJSONObject("gps").getDouble("distance"), 1);
        assertEquals("away from the pivot", away.getJSONObject("exception").getString("reason"));

        // Accuracy 20 widens the range to 70 m, which covers 60, so no exception is recorded.
        Host.setPosition(sixtyMetresNorth, 4.3, 20);
        run("wf-gps", "pivot-pump7");
        assertFalse(uploaded(server, "gps-pivot").has("exception"));

        // Latitude 52.2 is about 0.1 × 111200 ≈ 11 km from the pivot, out of range for gps-pivot,
        // yet gps-again passes because it compares with the act collected at the same spot.
        Host.setPosition(52.2, 4.3, 5);
        run("wf-gps", "pivot-pump7");
        assertTrue(uploaded(server, "gps-pivot").has("exception"));
        assertFalse(uploaded(server, "gps-again").has("exception"));

        // a pivot with no stored position is not qualified
        removeFromPivot("pivot-pump7", "gps");
        // Without a stored pivot position, gps-pivot stops at a notice with an empty title and the
        // screen stays open.
        ActionActivity screen = run("wf-gps", "pivot-pump7");
        assertEquals(": No stored position to compare with your location.", dialogText());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tagsBranchOnThePivotsTagsAndModifyThem() throws Exception {
        run("wf-tags", "pivot-pump7");
        // From the starting tags pump and inspected, the run appends "checked", and the act
        // records only the added tag.
        assertEquals("[\"pump\",\"inspected\",\"checked\"]", serverPivot(server, "pivot-pump7").getJSONArray("tags").toString());
        assertEquals("[\"checked\"]", uploaded(server, "tags-checked").getJSONObject("tag").getJSONArray("add").toString());
    }

    @Test
    public void tagLogicPicksAndOrNorOrTheDefault() throws Exception {
        // Each tag set leads to a different outcome: valve and east leave only "east", tank gains
        // "new", and pump alone stays as it is while the run still finishes.
        setTags("pivot-pump7", "valve", "east");
        run("wf-tags", "pivot-pump7");
        assertEquals("[\"east\"]", serverPivot(server, "pivot-pump7").getJSONArray("tags").toString());
        setTags("pivot-pump7", "tank");
        run("wf-tags", "pivot-pump7");
        assertEquals("[\"tank\",\"new\"]", serverPivot(server, "pivot-pump7").getJSONArray("tags").toString());
        setTags("pivot-pump7", "pump");
        ActionActivity screen = run("wf-tags", "pivot-pump7");
        assertEquals("[\"pump\"]", serverPivot(server, "pivot-pump7").getJSONArray("tags").toString());
        assertTrue(screen.isFinishing());

        // With no tags key at all the pivot ends with just "new", as a pivot without tags would.
        removeFromPivot("pivot-pump7", "tags");
        run("wf-tags", "pivot-pump7");
        assertEquals("[\"new\"]", serverPivot(server, "pivot-pump7").getJSONArray("tags").toString());
    }

    @Test
    public void branchesWithoutACheckAreSkipped() throws Exception {
        // Each unknown branch sits first in its action, yet every run behaves as the unchanged
        // workflow does in the tests above: the second prompt appears, shift records start, tags
        // and workflows come out the same, and upload still finishes.
        addUnknownBranch("wf-input", "input-note");
        ActionActivity screen = run("wf-input", "pivot-pump7");
        Host.click(screen, "Continue");
        assertEquals("How many leaks?", ((TextView) screen.findViewById(R.id.TEXT_VIEW_PROMPT)).getText().toString());

        addUnknownBranch("wf-shift", "shift-start");
        run("wf-shift", "pivot-pump7");
        assertEquals("start", uploaded(server, "shift-start").getJSONObject("shift").getString("type"));

        addUnknownBranch("wf-gps", "gps-pivot");
        run("wf-gps", "pivot-pump7");
        assertFalse(uploaded(server, "gps-pivot").has("exception"));

        addUnknownBranch("wf-tags", "tags-sort");
        run("wf-tags", "pivot-pump7");
        assertEquals("[\"pump\",\"inspected\",\"checked\"]", serverPivot(server, "pivot-pump7").getJSONArray("tags").toString());

        addUnknownBranch("wf-workflow", "hand-over");
        run("wf-workflow", "pivot-pump7");
        assertEquals("[{\"id\":{\"$oid\":\"wf-meter\"}}]", serverPivot(server, "pivot-pump7").getJSONArray("workflows").toString());

        addUnknownBranch("wf-upload", "send");
        assertTrue(run("wf-upload", "pivot-pump7").isFinishing());
    }

    @Test
    public void shiftRecordsItsCommand() throws Exception {
        run("wf-shift", "pivot-pump7");
        assertEquals("start", uploaded(server, "shift-start").getJSONObject("shift").getString("type"));
    }

    @Test
    public void workflowBranchAddsAndRemovesThePivotsWorkflows() throws Exception {
        run("wf-workflow", "pivot-pump7");
        // The hand-over removes wf-inspect from the pivot and leaves wf-meter, and its act lists
        // the removed id under workflows.remove.
        assertEquals("[{\"id\":{\"$oid\":\"wf-meter\"}}]", serverPivot(server, "pivot-pump7").getJSONArray("workflows").toString());
        JSONObject workflows = uploaded(server, "hand-over").getJSONObject("workflows");
        assertEquals("wf-inspect", workflows.getJSONArray("remove").getJSONObject(0).getString("$oid"));
    }

    @Test
    public void uploadEndsTheWorkflow() throws Exception {
        // Uploading finishes the screen, and the act it sends names the workflow it came from.
        ActionActivity screen = run("wf-upload", "pivot-pump7");
        assertEquals("wf-upload", uploaded(server, "send").getString("workflow"));
        assertTrue(screen.isFinishing());
    }
}
