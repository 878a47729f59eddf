/*
 * Shows a live camera preview in the camera layout and, when the take-picture button is pressed,
 * captures one JPEG, turns it upright, crops it to a centered square, and stores it as a photo act
 * before the workflow moves on by its "default" branch. All state lives in static fields, which a
 * fixed chain fills in order. start reads the first camera's characteristics, and the texture
 * listener opens the device once the preview texture exists. The open callback builds the reader
 * and surfaces and configures a session, and the configured callback starts the repeating preview.
 * The button's still capture feeds the image reader, whose listener rotates, saves and advances
 * the workflow.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.Base64;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Database.Photos;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.BranchHelper;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.DateHelper;
import com.torlelin.android.peggyai.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera {
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Constants
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static final int IMAGE_HEIGHT = 600;
  /**
   * The reader asks for the smallest JPEG size the camera offers that covers 600x600; rotatePhoto
   * then center-crops each saved photo to a square.
   */
  private static final int IMAGE_WIDTH = 600;
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Variables
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static CameraCharacteristics cameraCharacteristics;
  /**
   * Set once the session is configured; the repeating preview and the still capture both go
   * through it, and the still capture's completion closes it.
   */
  private static CameraCaptureSession captureSession;
  private static CameraManager cameraManager;
  /**
   * Set only when the device opens; startCaptureSession, startCameraRequest and capture all build
   * on it.
   */
  private static CameraDevice deviceCamera;
  private static Surface jpegCaptureSurface;
  private static Surface previewSurface;
  /**
   * JPEG output sizes of the chosen camera, read by initImageReader, so setCameraData has to run
   * before the texture becomes available.
   */
  private static Size[] jpegSizes;

  /**
   * Stored by the texture listener before openCamera, so that initImageReader can wrap it in the
   * preview surface.
   */
  private static SurfaceTexture surfaceTexture;

  private static Handler imageHandler;
  private static ImageReader jpegImageReader;
  private final static SparseIntArray ORIENTATIONS = new SparseIntArray( 4 );

  private static String cameraID;
  private static Handler cameraHandler;
  private static int sensorOrientation;
  private static Handler captureHandler;
  private static TotalCaptureResult captureResult;
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Initializer Block
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  static {
    // rotation constants for screen orientation
    ORIENTATIONS.append( Surface.ROTATION_0, 90 );
    ORIENTATIONS.append( Surface.ROTATION_90, 0 );
    ORIENTATIONS.append( Surface.ROTATION_180, 270 );
    ORIENTATIONS.append( Surface.ROTATION_270, 180 );
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Start
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  public static void start (){
    // The layout must be set first because initPreview and initTakePictureButton look up the
    // texture view and button in it. setCameraData must come before initPreview, so the camera id
    // and sizes are ready when the texture's arrival opens the camera.
    ActionActivity.setContent( R.layout.activity_camera_api);
    setCameraData();
    initPreview();
    initTakePictureButton();
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Init Preview
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void initPreview(){
    TextureView textureView = ActionActivity.activity.findViewById(R.id.texture);
    textureView.setSurfaceTextureListener
            (new TextureView.SurfaceTextureListener() {
              @Override
              public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
              @Override
              public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
              @Override
              public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The camera is released with its preview when the screen leaves it, and opened
                // again when a texture becomes available.
                if (deviceCamera != null) {
                  deviceCamera.close();
                }
                return true;
              }
              @Override
              public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Camera.surfaceTexture = surfaceTexture;
                // Opening waits for the texture, because the capture session needs a preview
                // surface made from it.
                openCamera();
              }
            }
            );
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Set Camera Data
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void setCameraData (){
    cameraManager = (CameraManager)ActionActivity.activity.getSystemService(Context.CAMERA_SERVICE);
    try {
      // Takes the first camera id the manager lists, so at least one camera must exist; its
      // characteristics give the sensor orientation and JPEG sizes used later.
      cameraID = cameraManager.getCameraIdList()[0];
      cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraID);
      sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      jpegSizes = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
    } catch (CameraAccessException e) {
      PeggyAILog.debug("setCameraData()", e);
    }
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Init Surfaces
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void initImageReader(){
    // A size the camera offers, the smallest that covers IMAGE_WIDTH x IMAGE_HEIGHT.
    Size size = jpegSizes[0];
    for (Size offered : jpegSizes) {
      // Example: with 4000x3000 offered first, then 1920x1080 and 640x480, the 1920x1080 size
      // replaces it (2,073,600 < 12,000,000 pixels). 640x480 fails the height test (480 < 600), so
      // 1920x1080 is kept.
      if (offered.getWidth() >= IMAGE_WIDTH && offered.getHeight() >= IMAGE_HEIGHT && offered.getWidth() * offered.getHeight() < size.getWidth() * size.getHeight()) {
        size = offered;
      }
    }
    // A capacity of one image means the next capture cannot be delivered until the current image
    // is closed in the listener below.
    jpegImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
    // With a null handler the listener is invoked on the looper of the thread that registered it.
    jpegImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
      @Override
      public void onImageAvailable(ImageReader reader) {
        // A JPEG image carries a single plane, whose remaining bytes are the whole compressed
        // file.
        Image image = reader.acquireNextImage();
        ByteBuffer byteBuffer =  image.getPlanes()[0].getBuffer();

        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        // Released, so the reader can hand out its next image.
        image.close();
        // From here the bytes are the upright square JPEG that rotatePhoto re-encoded, not the
        // camera's original output.
        bytes= rotatePhoto(bytes);
        // The next step is the branch named "default" among the current action's branches, taken
        // only after the photo has been saved.
        Branch branch = BranchHelper.getBranch(ActionActivity.activity.getWorkflowSession().action.getJsonBranches(), "default");

        // Save picture in database.
        branch_default(branch, bytes);
        ActionActivity.activity.proceedToNextStep( branch );
      }
    }, null);
    // Create a surface that can be used to render a preview to the user.
    previewSurface = new Surface(surfaceTexture);
    // Create a surface that can be used to capture the image from the camera.
    jpegCaptureSurface = jpegImageReader.getSurface();
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Open Camera
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void openCamera(){
    try {
      // The null handler makes the state callbacks run on the calling thread's looper; a
      // SecurityException arises when camera permission has not been granted.
      cameraManager.openCamera(cameraID, new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
          Camera.deviceCamera = camera;
          // The session is built only after the device exists, since creating it is a call on the
          // device.
          startCaptureSession();
        }
        @Override
        public void onDisconnected(CameraDevice camera) {
          // A lost or failed device is closed here, and nothing in this class opens it again until
          // the texture becomes available anew.
          camera.close();
        }
        @Override
        public void onError(CameraDevice camera, int error) {
          camera.close();
        }
      }, null);

    } catch (CameraAccessException e) {
      PeggyAILog.debug("openCamera()", e);
    } catch (SecurityException se) {
      PeggyAILog.debug("openCamera()", se);
    }
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Start Capture Session Callback
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void startCaptureSession (){
    // The reader and both surfaces are made here, after the device has opened and the texture has
    // been stored. Both surfaces go into the session's outputs, because a capture request can
    // target only surfaces the session was configured with.
    initImageReader();
    List<Surface> outputSurfaces = new ArrayList<Surface>();
    // Add surface for preview pic.
    outputSurfaces.add(previewSurface);
    // Add surface for still pic capture.
    outputSurfaces.add(jpegCaptureSurface);
    try {
      deviceCamera.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
          captureSession = session;
          // The preview starts only once the session is configured; a failed configuration leaves
          // the screen without a preview.
          startCameraRequest();
        }
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {}
      }, null);
    } catch (CameraAccessException e) {
      PeggyAILog.debug("startCaptureSession()", e);
    }
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Start Camera Request
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void  startCameraRequest(){
    try {
      // This request targets only the preview surface, so the JPEG reader receives no frames until
      // capture sends a still request.
      CaptureRequest.Builder builder = deviceCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
      builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
      builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(cameraCharacteristics, getDeviceRotation()));
      // Add preview camera's surface to the capture session where it can be used to provide the user with a preview of what the camera is capturing.
      builder.addTarget(previewSurface);
      CaptureRequest request = builder.build();
      CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {}
      };
      // The repeating request keeps frames flowing into the preview until the session is closed
      // after a still capture.
      captureSession.setRepeatingRequest(request, callback, null);
    } catch (CameraAccessException e) {
      PeggyAILog.debug("startCameraRequest()", e);
    }
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Get JPEG Orientation
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static int getJpegOrientation(CameraCharacteristics c, int deviceOrientation) {
    // getDeviceRotation yields only 0, 90, 180 or 270, so this early return does not trigger for
    // it and the rounding below leaves those values unchanged; an input of 300 would round to 270,
    // and 350 to 360.
    if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
    int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

    // Round device orientation to a multiple of 90
    deviceOrientation = (deviceOrientation + 45) / 90 * 90;

    // Reverse device orientation for front-facing cameras
    boolean facingFront = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
    if (facingFront) deviceOrientation = -deviceOrientation;

    // Calculate desired JPEG orientation relative to camera orientation to make
    // the image upright relative to the device orientation
    int jpegOrientation = (sensorOrientation + deviceOrientation + 360) % 360;

    return jpegOrientation;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Get Device Orientation.
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static int getDeviceRotation() {
    // The display's Surface.ROTATION_* constant (0 to 3) in degrees of the device's orientation,
    // which turns the other way.
    int rotation = ((WindowManager) ActionActivity.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    // ROTATION_90 (1) gives (360 - 90) % 360 = 270, ROTATION_270 (3) gives 90, and ROTATION_0
    // gives 360 % 360 = 0.
    return (360 - rotation * 90) % 360;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Capture Image.
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void capture(){
    try {
      // A single still request aimed only at the JPEG reader's surface; its image arrives through
      // the reader's listener, not through the callback below.
      CaptureRequest.Builder builder = deviceCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      builder.addTarget(jpegCaptureSurface);
      // For testing to see if lens shading is causing green tint.
      builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CameraMetadata.STATISTICS_LENS_SHADING_MAP_MODE_OFF);
      // Unrotated pixels are asked for, as rotatePhoto computes the angle and turns the decoded
      // pixels itself.
      builder.set(CaptureRequest.JPEG_ORIENTATION, 0);
      CaptureRequest request = builder.build();
      CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          captureResult = result;
          // Closing the session after the still ends the repeating preview, so a further capture
          // would need a new session.
          captureSession.close();
        }
      };
      captureSession.capture(request, callback, null);
    } catch (CameraAccessException e) {
      PeggyAILog.debug("capture()", e);
    }
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Action Button
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void initTakePictureButton() {
    Button buttonTakePicture = (Button) ActionActivity.activity.findViewById(R.id.BUTTON_TAKE_PICTURE);
    buttonTakePicture.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        capture();
      }
    } );
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Branch Default
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void branch_default(Branch branch, byte[] bytes){
    // Create companion Act object for JSON generation.
    Act act = new Act( ActionActivity.activity );
    JSONObject appJsonObject = new JSONObject();
    // Add file name to Image metadata.
    String fileName = ActionActivity.activity.getWorkflowSession().pivot.getID() + "." + DateHelper.getDateNoSpacing() + ".jpeg";
    try {
      appJsonObject.put( "file", fileName );
      act.addJsonObject( "photo", appJsonObject );
      ActionActivity.activity.getWorkflowSession().addAct( act );
      // NO_WRAP keeps the Base64 text on a single line with no line breaks.
      appJsonObject.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    } catch( JSONException e ) {
      // A JSON failure is only logged, and the photo is still inserted with whatever keys were set
      // before it.
      PeggyAILog.debug("branch_default", null);
    }
    // Save image to the database.
    Photos photos = new Photos(ActionActivity.activity);
    // The row is stored under the pivot id and the session's act time, with the JSON object
    // holding the file name and the image data.
    photos.insertPhoto( ActionActivity.activity.getWorkflowSession().pivot.getID(), ActionActivity.activity.getWorkflowSession().act_time, appJsonObject );
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Rotate Photo
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static byte[] rotatePhoto (byte[] bytes){
    Matrix matrix = new Matrix();
    // The angle is computed from the device rotation when the image arrives, not when the button
    // was pressed.
    int rotation = getJpegOrientation(cameraCharacteristics, getDeviceRotation());
    matrix.postRotate(rotation);
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
    // Example: a 1920x1080 frame rotated by 90 becomes 1080x1920, which cropCenter then cuts to
    // 1080x1080; the final true turns on filtering while rotating.
    Bitmap rotatedBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.getWidth(),
            bitmap.getHeight(),
            matrix,
            true);
    // Each bitmap is recycled once the next one exists, freeing its pixel memory before the next
    // step.
    bitmap.recycle();
    Bitmap scaledBitmap = cropCenter(rotatedBitmap);
    rotatedBitmap.recycle();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Re-encoded at quality 100, the top of the 0 to 100 JPEG scale.
    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    byte[] byteArray = stream.toByteArray();
    scaledBitmap.recycle();
    return byteArray;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Crop Center
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  public static Bitmap cropCenter(Bitmap bitmap) {
    // The shorter side sets the square, and extractThumbnail cuts it from the middle of the longer
    // side; a 1080x1920 bitmap yields 1080x1080 taken from rows 420 to 1499.
    int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
    return ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension);
  }
//------------------------------------------------------------------------------------------
  }
