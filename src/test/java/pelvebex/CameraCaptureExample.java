/*
 * Drives CameraCapture through the native engine's calls in one Robolectric run against two shadow
 * cameras and prints each result, while NativeEngineStandIn prints the engine-side callbacks as
 * they arrive. It sets up the cameras and the activity, then queries devices and formats. It opens
 * camera 0 and feeds it one preview frame, then sets torch, zoom, focus, white balance and
 * exposure. Last, it rotates the display and walks the activity through pause, resume and destroy.
 */
package pelvebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

// The start: does the native engine's part. It calls the plug-in as the engine does and prints what
// comes back; the engine's side of the four native methods prints its own lines (NativeEngineStandIn).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEngineStandIn.class)
public class CameraCaptureExample
{
  @Test
  public void run()
  {
    ShadowCamera.clearCameraInfo();
    // Camera 0 faces back with flash, zoom, focus areas and both locks, while camera 1 faces front
    // with fixed focus only, so the two ids show both outcomes of each query.
    Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, Phone.CAPABILITIES);
    Phone.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, Phone.PLAIN);

    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = controller.get();
    CameraCapture.setCurrentActivity(activity);
    CameraCapture.setContext(activity);

    System.out.println("camerasCount " + CameraCapture.camerasCount());
    CameraCapture.refreshDeviceStatus();
    CameraCapture.getSupportedFormats(0);
    CameraCapture.getSupportedFormats(1);

    // 1280x720 is 921600 pixels, and the nearest listed size by pixel count is 1280x960 (1228800),
    // so the next line prints 1280x960 rather than the requested size.
    System.out.println("open 0 1280x720 " + CameraCapture.open(0, 1280, 720));
    Camera camera = ReflectionHelpers.getStaticField(CameraCapture.class, "_camera");
    System.out.println("preview size " + camera.getParameters().get("preview-size"));
    Camera.Size size = camera.getParameters().getPreviewSize();
    shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

    System.out.println("isTorchAvailable " + CameraCapture.isTorchAvailable());
    CameraCapture.setTorchMode(1);
    System.out.println("torchMode after setTorchMode(1) " + CameraCapture.torchMode());
    System.out.println("isZoomSupported " + CameraCapture.isZoomSupported() + ", maxZoom " + CameraCapture.maxZoom());
    CameraCapture.setZoom(4);
    System.out.println("zoom after setZoom(4) " + CameraCapture.zoom());
    System.out.println("isFocusModeSupported(1) " + CameraCapture.isFocusModeSupported(1) + ", (3) " + CameraCapture.isFocusModeSupported(3));
    CameraCapture.setFocusMode(1);
    System.out.println("focus-mode after setFocusMode(1) " + camera.getParameters().getFocusMode());
    System.out.println("isFocusPointOfInterestSupported " + CameraCapture.isFocusPointOfInterestSupported());
    System.out.println("focusPointOfInterest(0.5, 0.5) " + CameraCapture.focusPointOfInterest(0.5f, 0.5f)
        + ", focus-areas " + camera.getParameters().get("focus-areas"));
    System.out.println("isAdjustingFocus " + CameraCapture.isAdjustingFocus());
    CameraCapture.setWhiteBalanceMode(0);
    System.out.println("auto-whitebalance-lock after setWhiteBalanceMode(0) " + camera.getParameters().getAutoWhiteBalanceLock());
    CameraCapture.setExposureMode(0);
    System.out.println("auto-exposure-lock after setExposureMode(0) " + camera.getParameters().getAutoExposureLock());

    Display display = ShadowDisplay.getDefaultDisplay();
    shadowOf(display).setRotation(Surface.ROTATION_90);
    System.out.println("display rotated to 90, configuration changed");
    activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    // Running the main looper delivers the broadcast, so the orientation report prints before the
    // lifecycle lines below.
    shadowOf(Looper.getMainLooper()).idle();

    controller.pause();
    // isZoomSupported stands in as a probe for an open camera: false after pause, true again once
    // resume reopens it, and false after destroy.
    System.out.println("paused, camera open " + CameraCapture.isZoomSupported());
    controller.resume();
    System.out.println("resumed, camera open " + CameraCapture.isZoomSupported());
    controller.pause().stop().destroy();
    System.out.println("destroyed, camera open " + CameraCapture.isZoomSupported());
  }
}
