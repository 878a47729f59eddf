/*
 * Checks the local storage after a login and sync: deleting one workflow by id, pivot lookup with
 * no ids, removing one workflow reference from a stored pivot, and that PeggyAIDatabase.compress
 * output inflates back to its input.
 */
package com.torlelin.android.peggyai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlelin.android.peggyai.Java.Class.Database.PeggyAIDatabase;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Database.Workflows;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.Inflater;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local tables and the pivot data as the synced app holds them. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.logInAndSync();
    }

    @Test
    public void aWorkflowIsDeletedByItsIdAndNoIdsFindNoPivots() {
        Workflows workflows = new Workflows(Host.app());
        workflows.delete("wf-meter");
        assertNull(workflows.getForID("wf-meter"));
        assertEquals("wf-inspect", workflows.getForID("wf-inspect").getID());
        // An empty id array gives null rather than an empty result.
        assertNull(new Pivots(Host.app()).getPivots(new String[0]));
    }

    @Test
    public void aStoredPivotLosesOnlyItsOwnWorkflow() throws Exception {
        Pivot valve = new Pivots(Host.app()).getPivot("pivot-valve12");
        valve.removeWorkflow(new JSONObject().put("$oid", "wf-inspect"));
        // After wf-inspect is removed, only the wf-meter entry is left, still in the id/$oid form
        // the stored workflows use.
        assertEquals("[{\"id\":{\"$oid\":\"wf-meter\"}}]", valve.getWorkflows().toString());
    }

    @Test
    public void compressedDataInflatesBackWhole() throws Exception {
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        Inflater inflater = new Inflater();
        // compress returns a String, and ISO-8859-1 turns each char from 0 to 255 back into one
        // byte for the zlib Inflater.
        inflater.setInput(PeggyAIDatabase.compress(data).getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Random bytes hardly shrink, so the 5000 bytes come back over several 1024-byte reads;
        // the loop ends when the stream is finished or the input is used up.
        while (!inflater.finished() && !inflater.needsInput()) {
            inflated.write(buffer, 0, inflater.inflate(buffer));
        }
        assertArrayEquals(data, inflated.toByteArray());
    }
}
