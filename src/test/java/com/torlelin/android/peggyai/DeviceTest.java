/*
 * Tests of the workflow steps that need a camera, a signature pad, a video confirm or a barcode
 * scanner, each run through ActionActivity on a seeded, logged-in and synced app. A test starts a
 * workflow on a pivot with Host.run and drives the screen. It then reads the act the server
 * received through WorkflowTest.uploaded and checks whether the screen finished. showPreviews must
 * come before a picture is taken or a code is scanned, because DeviceCamera only shows previews in
 * the view tree it is given.
 */
package com.torlelin.android.peggyai;

import static com.torlelin.android.peggyai.Host.dialogText;
import static com.torlelin.android.peggyai.Host.press;
import static com.torlelin.android.peggyai.Host.run;
import static com.torlelin.android.peggyai.WorkflowTest.uploaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Database.Photos;
import com.torlelin.android.peggyai.Java.Class.Database.Workflows;
import com.torlelin.android.peggyai.host.ApiServer;
import com.torlelin.android.peggyai.host.DeviceCamera;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The elements that need a camera, a video player or a barcode scanner, on the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        Host.logInAndSync();
    }

    private static void showPreviews(ActionActivity screen) {
        // Idling afterwards runs the camera callbacks that were posted to the main looper.
        DeviceCamera.showPreviews(screen.findViewById(android.R.id.content));
        Host.idle();
    }

    private static String prompt(ActionActivity screen, int id) {
        // Reads the prompt text of the TextView with this id.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void photoIsTakenRotatedCroppedAndUploadedWithThePivot() throws Exception {
        ActionActivity screen = run("wf-photo", "pivot-pump7");
        showPreviews(screen);
        Host.click(screen, "Take picture");

        // The act of the "take-photo" step names the photo file, and the uploaded photo must carry
        // the same name.
        String file = uploaded(server, "take-photo").getJSONObject("photo").getString("file");
        // The file name is passed as the message, so a failure shows it.
        assertTrue(file, file.startsWith("pivot-pump7.") && file.endsWith(".jpeg"));
        JSONObject photo = server.data().getJSONArray("photos").getJSONObject(0);
        assertEquals(file, photo.getString("file"));
        // The photo's data is a Base64 JPEG. Decoding it and finding 600 by 600 pixels shows the
        // picture was cropped square.
        byte[] jpeg = Base64.decode(photo.getString("data"), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(600, picture.getWidth());
        assertEquals(600, picture.getHeight());
        // Once uploaded online, the photo is no longer kept in the Photos store.
        assertEquals(0, new Photos(screen).getPhotoCount());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCameraIsClosedWhenItDisconnectsOrItsScreenGoes() {
        ActionActivity screen = run("wf-photo", "pivot-pump7");
        showPreviews(screen);
        // Simulates the system disconnecting the camera. At least one camera must then be closed.
        Shadows.shadowOf((CameraManager) screen.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        Host.idle();
        // Keeps the count so the close on screen destruction can be told apart from this one.
        int closed = DeviceCamera.camerasClosed();
        assertTrue(closed > 0);

        // Built through a controller rather than Host.run, so the test can step the screen through
        // pause, stop and destroy.
        ActivityController<ActionActivity> controller = Robolectric.buildActivity(ActionActivity.class,
                new Intent(Host.app(), ActionActivity.class).putExtra("workflow_id", "wf-photo").putExtra("pivot_id", "pivot-pump7")).setup();
        showPreviews(controller.get());
        controller.pause().stop().destroy();
        // A count above the earlier one shows that destroying the screen closed its camera too.
        assertTrue(DeviceCamera.camerasClosed() > closed);
    }

    @Test
    public void photoTakenOfflineIsSentAndRemovedAtTheNextSync() throws Exception {
        // With no active network the photo cannot be sent, so it stays in the Photos store (count
        // 1).
        Host.offline();
        ActionActivity screen = run("wf-photo", "pivot-pump7");
        showPreviews(screen);
        Host.click(screen, "Take picture");
        assertEquals(1, new Photos(screen).getPhotoCount());

        Host.online();
        // The connectivity broadcast starts the sync, which must send the stored photo and delete
        // it.
        Host.connectivityChanged();
        assertEquals(0, new Photos(screen).getPhotoCount());
        // The photo sent later still matches the file named in the step's act.
        assertEquals(uploaded(server, "take-photo").getJSONObject("photo").getString("file"),
                server.data().getJSONArray("photos").getJSONObject(0).getString("file"));
    }

    private static void sign(SignaturePad pad) {
        // Draws one stroke from (20,20) through (80,60) and (140,40) to (160,30), with event times
        // 0, 20, 40 and 60 ms, so the pad records a path.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 140, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 160, 30, 0));
    }

    @Test
    public void signatureIsClearedThenSavedAsSvg() throws Exception {
        ActionActivity screen = run("wf-sign", "pivot-pump7");
        assertEquals("Sign for the repair", prompt(screen, R.id.prompt_text));
        SignaturePad pad = screen.findViewById(R.id.signature_pad);
        sign(pad);
        assertFalse(pad.isEmpty());
        Host.click(screen, "Clear");
        // "Clear" must empty the pad. A fresh stroke is then drawn before saving.
        assertTrue(pad.isEmpty());
        sign(pad);
        Host.click(screen, "Save");

        JSONObject signature = uploaded(server, "sign-off").getJSONObject("signature");
        assertTrue(signature.getString("file").endsWith(".svg"));
        // The signature data is Base64 SVG text, which must hold an svg element and a path.
        String svg = new String(Base64.decode(signature.getString("data"), Base64.DEFAULT));
        assertTrue(svg, svg.contains("<svg") && svg.contains("<path"));
        assertTrue(screen.isFinishing());

        // A second run on another pivot must upload its act under pivot-valve12, not under the
        // first pivot.
        ActionActivity next = run("wf-sign", "pivot-valve12");
        sign(next.findViewById(R.id.signature_pad));
        Host.click(next, "Save");
        assertEquals("pivot-valve12", uploaded(server, "sign-off").getString("pivot"));
    }

    @Test
    public void videoIsConfirmedPlayedToItsEndAndRecorded() throws Exception {
        ActionActivity screen = run("wf-video", "pivot-pump7");
        // dialogText is "title: message". The first dialog announces the video, the second asks if
        // it was watched.
        assertEquals("Safety first: Watch the video before you start.", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Done?: Did you watch it all?", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);

        // Answering yes twice records the video id and finishes the screen.
        assertEquals("safety-101", uploaded(server, "safety-video").getJSONObject("video").getString("id"));
        assertTrue(screen.isFinishing());

        // a confirm that lets the User go on before the video plays goes on along the default branch
        Workflows workflows = new Workflows(Host.app());
        // Rewrites the stored workflow. It gives the video a new id, turns the confirm's second
        // button into "Skip" with cmd "continue" and points the first branch at a new
        // "after-video" action.
        JSONObject video = workflows.getForID("wf-video").toJSON();
        JSONObject action = video.getJSONArray("actions").getJSONObject(0);
        action.put("youtube", "safety-102");
        action.getJSONObject("confirm").getJSONArray("buttons").getJSONObject(1).put("txt", "Skip").put("cmd", "continue");
        action.getJSONArray("branches").getJSONObject(0).put("next_action", new JSONObject().put("$oid", "after-video"));
        // The appended action is element 1 with command "return", a server type "skipped" and a
        // default branch whose next_action is null.
        video.getJSONArray("actions").put(new JSONObject("{\"action\":{\"$oid\":\"after-video\"},\"element\":1,\"command\":\"return\","
                + "\"server\":{\"type\":\"skipped\"},\"branches\":[{\"branch\":\"default\",\"next_action\":null}]}"));
        workflows.update("wf-video", video);
        run("wf-video", "pivot-pump7");
        // The negative press must still record safety-102 and go on to after-video, whose act
        // carries the type "skipped".
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("safety-102", uploaded(server, "safety-video").getJSONObject("video").getString("id"));
        assertEquals("skipped", uploaded(server, "after-video").getJSONObject("server").getString("type"));
    }

    @Test
    public void barcodeIsCollectedThenQualifiedAgainstThePivotsTag() throws Exception {
        ActionActivity screen = run("wf-barcode", "pivot-pump7");
        // The first prompt asks for any tag. After ANY-1 is read, the prompt changes to the pump's
        // tag.
        assertEquals("Scan any tag", prompt(screen, R.id.text_view_prompt));
        showPreviews(screen);
        DeviceCamera.pointAt("ANY-1");
        Host.idle();
        assertEquals("Scan the pump's tag", prompt(screen, R.id.text_view_prompt));
        // PS-0007 is the code the pump's step accepts, so the screen finishes and no "scan-wrong"
        // act exists (uploaded gives null).
        DeviceCamera.pointAt("PS-0007");
        showPreviews(screen);
        assertTrue(screen.isFinishing());
        assertNull(uploaded(server, "scan-wrong"));
    }

    @Test
    public void aWrongBarcodeTakesTheBadBranchAndSkipTheSkipBranch() throws Exception {
        ActionActivity screen = run("wf-barcode", "pivot-pump7");
        showPreviews(screen);
        DeviceCamera.pointAt("ANY-1");
        Host.idle();
        // VL-0012 does not match pump7's tag, so the bad branch uploads the "wrong-tag" act.
        DeviceCamera.pointAt("VL-0012");
        showPreviews(screen);
        assertEquals("wrong-tag", uploaded(server, "scan-wrong").getJSONObject("server").getString("type"));

        screen = run("wf-barcode", "pivot-pump7");
        // Pressing "Skip" instead of scanning takes the skip branch, whose act has the type
        // "tag-skipped".
        Host.click(screen, "Skip");
        assertEquals("tag-skipped", uploaded(server, "scan-skipped").getJSONObject("server").getString("type"));
    }
}
