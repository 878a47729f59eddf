/*
 * Tests of the pick lists (locations, services, geo work and assets) and of how their branches and
 * confirm dialogs move a workflow on. Each test runs a workflow on a pivot after a seeded login
 * and sync. It taps list rows with Host.clickItem, answers dialogs with Host.press and reads the
 * list labels with Host.items. WorkflowTest helpers change the pivot's tags or rewrite the stored
 * workflow's actions before a run, so one seed serves many cases. The results are read from the
 * acts the server received.
 */
package com.torlelin.android.peggyai;

import static com.torlelin.android.peggyai.Host.clickItem;
import static com.torlelin.android.peggyai.Host.dialogText;
import static com.torlelin.android.peggyai.Host.items;
import static com.torlelin.android.peggyai.Host.nextStarted;
import static com.torlelin.android.peggyai.Host.press;
import static com.torlelin.android.peggyai.Host.run;
import static com.torlelin.android.peggyai.WorkflowTest.addUnknownBranch;
import static com.torlelin.android.peggyai.WorkflowTest.changeAction;
import static com.torlelin.android.peggyai.WorkflowTest.setTags;
import static com.torlelin.android.peggyai.WorkflowTest.uploaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SelectWorkflowActivity;
import com.torlelin.android.peggyai.host.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pick lists (location, service, geo work, assets) and the filters between them. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        Host.logInAndSync();
    }

    /**
     * Collects asset names from every uploaded act in upload order, skipping acts without an
     * "asset" key. For example, two acts for Motor and Bearing give [Motor, Bearing].
     */
    private List<String> uploadedAssets() throws JSONException {
        List<String> names = new ArrayList<>();
        JSONArray acts = server.data().getJSONArray("acts");
        for (int i = 0; i < acts.length(); i++) {
            if (acts.getJSONObject(i).has("asset")) {
                names.add(acts.getJSONObject(i).getJSONObject("asset").getString("name"));
            }
        }
        return names;
    }

    @Test
    public void locationPickFiltersTheServicesByIdThenAServiceIsPicked() throws Exception {
        ActionActivity screen = run("wf-locate", "pivot-pump7");
        ListView locations = screen.findViewById(R.id.LIST_VIEW_LOCATIONS);
        // At first only South gate is shown. "See all" lists both gates and hides its own button.
        assertEquals(Arrays.asList("South gate"), items(locations));
        Host.click(screen, "See all");
        assertEquals(Arrays.asList("North gate", "South gate"), items(locations));
        assertEquals(View.GONE, screen.findViewById(R.id.BUTTON_SEE_ALL).getVisibility());

        // After "See all", row 0 is North gate, as the confirm text shows.
        clickItem(locations, 0);
        assertEquals("Go there?: Work at North gate?", dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining keeps the location list on screen, so the pick is not made.
        assertEquals(locations, screen.findViewById(R.id.LIST_VIEW_LOCATIONS));
        clickItem(locations, 0);
        // Accepting picks loc-n, and the service list then shows that location's two services.
        press(AlertDialog.BUTTON_POSITIVE);

        ListView services = screen.findViewById(R.id.LIST_VIEW_SERVICES);
        assertEquals(Arrays.asList("Oil change", "Seal check"), items(services));
        // Row 1 is "Seal check". Picking it uploads both acts and finishes the screen.
        clickItem(services, 1);
        assertEquals("loc-n", uploaded(server, "pick-location").getJSONObject("location").getString("id"));
        assertEquals("Seal check", uploaded(server, "pick-service").getJSONObject("service").getString("name"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void assetsNarrowedByTagGroupAndNumberArePickedTogether() throws Exception {
        ActionActivity screen = run("wf-assets", "pivot-pump7");
        // The first service narrows the assets to Motor and Bearing.
        clickItem(screen.findViewById(R.id.LIST_VIEW_SERVICES), 0);
        ListView assets = screen.findViewById(R.id.LIST_VIEW_ASSETS);
        assertEquals(Arrays.asList("Motor", "Bearing"), items(assets));
        // Both rows are checked. Saving asks for confirmation, and accepting uploads one asset act
        // per row in list order.
        assets.setItemChecked(0, true);
        assets.setItemChecked(1, true);
        Host.click(screen, "Save");
        assertEquals("Replace?: Replace the picked parts?", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Motor", "Bearing"), uploadedAssets());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void assetRulesForAnOptionalOrRequiredPickSeeAllAndNone() throws Exception {
        // With "optional-parts", saving with nothing checked is allowed and uploads "no-parts".
        setTags("pivot-pump7", "pump", "optional-parts");
        ActionActivity screen = run("wf-assets", "pivot-pump7");
        clickItem(screen.findViewById(R.id.LIST_VIEW_SERVICES), 0);
        Host.click(screen, "Save");
        assertEquals("no-parts", uploaded(server, "assets-skipped").getJSONObject("server").getString("type"));

        // With "parts-required", saving with nothing checked shows a warning. The positive button
        // keeps the screen, and the negative one leaves for the workflow screen without any asset
        // act.
        setTags("pivot-pump7", "pump", "parts-required");
        screen = run("wf-assets", "pivot-pump7");
        clickItem(screen.findViewById(R.id.LIST_VIEW_SERVICES), 0);
        Host.click(screen, "Save");
        assertEquals("Pick a part: Pick at least one part.", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(screen.isFinishing());
        Host.click(screen, "Save");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SelectWorkflowActivity.class.getName(), nextStarted(screen));
        assertTrue(uploadedAssets().isEmpty());

        screen = run("wf-assets", "pivot-pump7");
        // The second service lists all four assets, so "See all" is hidden.
        clickItem(screen.findViewById(R.id.LIST_VIEW_SERVICES), 1);
        assertEquals(Arrays.asList("Motor", "Gearbox", "Bearing", "Hose"), items(screen.findViewById(R.id.LIST_VIEW_ASSETS)));
        assertEquals(View.GONE, screen.findViewById(R.id.BUTTON_SEE_ALL).getVisibility());

        // On pivot-valve12 the second service goes straight to "assets-skipped", with no Save, and
        // records that pivot.
        screen = run("wf-assets", "pivot-valve12");
        clickItem(screen.findViewById(R.id.LIST_VIEW_SERVICES), 1);
        assertEquals("pivot-valve12", uploaded(server, "assets-skipped").getString("pivot"));
    }

    private static ListView list(ActionActivity screen, int id) {
        // The generic findViewById infers the ListView type from the return.
        return screen.findViewById(id);
    }

    @Test
    public void branchesWithoutACheckAreSkipped() throws Exception {
        // Adds a branch the pick has no check for. Each pick must still reach its known branch.
        addUnknownBranch("wf-locate", "pick-location");
        addUnknownBranch("wf-locate", "pick-service");
        ActionActivity screen = run("wf-locate", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_LOCATIONS), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        clickItem(list(screen, R.id.LIST_VIEW_SERVICES), 0);
        // Without "See all", row 0 is South gate, so service row 0 is "Filter swap" rather than
        // one of North gate's services.
        assertEquals("Filter swap", uploaded(server, "pick-service").getJSONObject("service").getString("name"));

        addUnknownBranch("wf-geowork", "geo-pick");
        screen = run("wf-geowork", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_GEO_WORK), 0);
        assertEquals("Trench A", uploaded(server, "geo-pick").getJSONObject("geowork").getString("name"));

        addUnknownBranch("wf-assets", "pick-assets");
        screen = run("wf-assets", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_SERVICES), 0);
        list(screen, R.id.LIST_VIEW_ASSETS).setItemChecked(0, true);
        Host.click(screen, "Save");
        press(AlertDialog.BUTTON_POSITIVE);
        // Only row 0 was checked, so exactly one asset act (Motor) is uploaded.
        assertEquals(Arrays.asList("Motor"), uploadedAssets());
    }

    @Test
    public void aConfirmClosedWithoutAKnownCommandKeepsThePick() throws Exception {
        // A confirm whose second button has a command that no pick handles.
        final JSONObject sure = new JSONObject("{\"type\":\"default\",\"title\":\"Sure?\",\"msg\":\"Go on?\","
                + "\"buttons\":[{\"txt\":\"Yes\",\"cmd\":\"continue\"},{\"txt\":\"Later\",\"cmd\":\"later\"}]}");
        changeAction("wf-locate", "pick-location", action -> action.getJSONArray("branches").getJSONObject(0).put("confirm", sure));
        changeAction("wf-locate", "pick-service", action -> action.getJSONArray("branches").getJSONObject(0).put("confirm", sure));
        changeAction("wf-geowork", "geo-pick", action -> action.getJSONArray("branches").getJSONObject(0).put("confirm", sure));
        // The assets pick gets the confirm on its fourth branch (index 3), the other picks on
        // their first.
        changeAction("wf-assets", "pick-assets", action -> action.getJSONArray("branches").getJSONObject(3).put("confirm", sure));
        // each pick goes on once with "Yes"
        ActionActivity screen = run("wf-locate", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_LOCATIONS), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        clickItem(list(screen, R.id.LIST_VIEW_SERVICES), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        screen = run("wf-geowork", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_GEO_WORK), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        screen = run("wf-assets", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_SERVICES), 0);
        list(screen, R.id.LIST_VIEW_ASSETS).setItemChecked(0, true);
        Host.click(screen, "Save");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Counts the acts after the runs that went on, so the runs below can be shown to add none.
        int acts = server.data().getJSONArray("acts").length();

        // then "Later", a command no pick knows, closes the confirm and keeps the pick
        screen = run("wf-locate", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_LOCATIONS), 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        // After "Later" the location list still holds its one unexpanded row, so the pick is kept.
        assertEquals(1, items(list(screen, R.id.LIST_VIEW_LOCATIONS)).size());
        clickItem(list(screen, R.id.LIST_VIEW_LOCATIONS), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        clickItem(list(screen, R.id.LIST_VIEW_SERVICES), 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen = run("wf-geowork", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_GEO_WORK), 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen = run("wf-assets", "pivot-pump7");
        clickItem(list(screen, R.id.LIST_VIEW_SERVICES), 0);
        list(screen, R.id.LIST_VIEW_ASSETS).setItemChecked(0, true);
        Host.click(screen, "Save");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        // An unchanged act count shows that no run answered with "Later" uploaded anything.
        assertEquals(acts, server.data().getJSONArray("acts").length());
    }

    @Test
    public void geoWorkIsCreatedFromTheActionThenPicked() throws Exception {
        ActionActivity screen = run("wf-geowork", "pivot-pump7");
        ListView digs = screen.findViewById(R.id.LIST_VIEW_GEO_WORK);
        // Row 1 is "Pit B". The "geo-create" act carries a geowork array whose first entry is
        // "Trench", and the pick records Pit B.
        assertEquals(Arrays.asList("Trench A", "Pit B"), items(digs));
        clickItem(digs, 1);
        assertEquals("Trench", uploaded(server, "geo-create").getJSONObject("geowork").getJSONArray("geowork").getJSONObject(0).getString("name"));
        assertEquals("Pit B", uploaded(server, "geo-pick").getJSONObject("geowork").getString("name"));
        assertTrue(screen.isFinishing());
    }
}
