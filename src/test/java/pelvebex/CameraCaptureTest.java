/*
 * Checks CameraCapture call by call against two shadow cameras: a back camera with every
 * capability (id 0) and a plain front camera (id 1), with the engine-side calls recorded in
 * NativeEngineStandIn.calls. Each test gets fresh cameras, an empty call log, a resumed activity
 * handed to CameraCapture, and display rotation 0. Teardown destroys the activity unless the test
 * already did. Tests reach the open Camera through CameraCapture's private _camera field and read
 * its flattened parameters. They change device capabilities through the Parameters object held in
 * back.
 */
package pelvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

// The engine's calls, as it makes them, on a back camera (id 0) and a plain front camera (id 1).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeEngineStandIn.class, Phone.PreviewOnlyAutoFocus.class})
public class CameraCaptureTest
{
  private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
  private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

  private ActivityController<Activity> controller;
  // ShadowCamera keeps this object for id 0, so edits here are seen by the open camera and by
  // later opens, which the torch and focus-reapply tests rely on.
  private Camera.Parameters back;

  @Before
  public void startEngine()
  {
    ShadowCamera.clearCameraInfo();
    back = Phone.addCamera(0, BACK, Phone.CAPABILITIES);
    Phone.addCamera(1, FRONT, Phone.PLAIN);
    NativeEngineStandIn.calls.clear();
    controller = Robolectric.buildActivity(Activity.class).setup();
    CameraCapture.setCurrentActivity(controller.get());
    CameraCapture.setContext(controller.get());
    // The orientation expectations assume rotation 0 at the start; at that rotation, opening the
    // back camera reports 90.
    rotateDisplay(Surface.ROTATION_0);
  }

  @After
  public void stopEngine()
  {
    // Some tests destroy the activity themselves, and this check keeps teardown from driving its
    // lifecycle a second time.
    if (!controller.get().isDestroyed()) {
      controller.pause().stop().destroy();
    }
  }

  private static Camera camera()
  {
    // This is null while no camera is open, which the lifecycle tests use as their closed check.
    return ReflectionHelpers.getStaticField(CameraCapture.class, "_camera");
  }

  private static String param(String key)
  {
    return camera().getParameters().get(key);
  }

  private static void rotateDisplay(int rotation)
  {
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
  }

  private void changeConfiguration()
  {
    controller.get().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    // Idling the main looper delivers the broadcast, so any onOrientationChanged call is recorded
    // before the assertion runs.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<String> calls(String... expected)
  {
    // With no arguments this gives the empty list, used to assert that nothing was called.
    return Arrays.asList(expected);
  }

  @Test
  public void lifecycleClosesOnPauseReopensOnResumeAndUnregistersOnDestroy()
  {
    assertTrue(CameraCapture.open(0, 1280, 720));
    Camera first = camera();
    controller.pause();
    assertTrue(shadowOf(first).isReleased());
    assertNull(camera());
    controller.resume();
    // Resume reopens with the size from the earlier open, so the nearest size to 1280x720 comes
    // back.
    assertEquals("1280x960", param("preview-size"));
    Camera second = camera();
    controller.pause().stop().destroy();
    assertTrue(shadowOf(second).isReleased());
    Application application = controller.get().getApplication();
    assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    // The Application's private callback list is read to prove the activity lifecycle callbacks
    // were removed on destroy.
    assertTrue(ReflectionHelpers.<List<?>>getField(application, "mActivityLifecycleCallbacks").isEmpty());
    NativeEngineStandIn.calls.clear();
    changeConfiguration();
    // After destroy the receiver is gone, so a configuration change reaches the engine not at all.
    assertEquals(calls(), NativeEngineStandIn.calls);
  }

  @Test
  public void resumeReopensOnlyAfterASuccessfulOpenAndNotAfterDestroy()
  {
    controller.pause().resume();
    assertNull(camera());
    CameraCapture.open(0, 640, 480);
    controller.pause().stop().destroy();
    // This is a new activity after destroy, and the earlier successful open must not carry over,
    // so resume leaves the camera closed.
    controller = Robolectric.buildActivity(Activity.class).setup();
    CameraCapture.setCurrentActivity(controller.get());
    controller.pause().resume();
    assertNull(camera());
  }

  @Test
  public void orientationIsReportedOnOpenAndOnConfigurationChange()
  {
    CameraCapture.open(0, 640, 480);
    rotateDisplay(Surface.ROTATION_270);
    changeConfiguration();
    // The first report comes from open at rotation 0, and the second from the broadcast after
    // rotating to 270.
    assertEquals(calls("onOrientationChanged 90", "onOrientationChanged 180"), NativeEngineStandIn.calls);
  }

  @Test
  public void rotationTableCoversEachDisplayRotationAndFacing()
  {
    for (int device = 0; device < 2; device++) {
      // Reports still arrive after close, as the assertion shows; the log is cleared so that only
      // the four rotation reports remain.
      CameraCapture.open(device, 640, 480);
      CameraCapture.close();
      NativeEngineStandIn.calls.clear();
      // Rotation 0 is already set, but each broadcast still reports, giving one call per rotation.
      for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++) {
        rotateDisplay(rotation);
        changeConfiguration();
      }
      // Expected values for rotations 0, 90, 180 and 270 are 90, 0, 270, 180 on the back camera
      // and 270, 0, 90, 180 on the front.
      String portrait = (device == 0) ? "90" : "270";
      String upsideDown = (device == 0) ? "270" : "90";
      assertEquals(calls("onOrientationChanged " + portrait, "onOrientationChanged 0",
                         "onOrientationChanged " + upsideDown, "onOrientationChanged 180"), NativeEngineStandIn.calls);
    }
  }

  @Test
  public void camerasCountIsTheDeviceCount()
  {
    assertEquals(2, CameraCapture.camerasCount());
  }

  @Test
  public void refreshDeviceStatusReportsEachCameraAndStopsAtTheFirstFailure()
  {
    CameraCapture.refreshDeviceStatus();
    // Both devices report the same name, and hasFlash is true for camera 0 and false for the plain
    // camera 1.
    assertEquals(calls("appendCameraInfo robolectric robolectric camera true 0",
                       "appendCameraInfo robolectric robolectric camera false 1"), NativeEngineStandIn.calls);

    // Cameras 1 and 2 only: camera 0 has no info, so the scan ends before camera 1.
    ShadowCamera.clearCameraInfo();
    Phone.addCamera(1, FRONT, Phone.PLAIN);
    Phone.addCamera(2, BACK, Phone.CAPABILITIES);
    NativeEngineStandIn.calls.clear();
    CameraCapture.refreshDeviceStatus();
    assertEquals(calls(), NativeEngineStandIn.calls);
  }

  @Test
  public void supportedFormatsReportEachPreviewSizeWithMaxFps()
  {
    CameraCapture.getSupportedFormats(0);
    // Each listed size is reported once, in list order, with 30 matching the upper end of
    // preview-fps-range 15000,30000.
    assertEquals(calls("appendCaptureFormat 640 480 30", "appendCaptureFormat 1280 960 30",
                       "appendCaptureFormat 1920 1080 30"), NativeEngineStandIn.calls);
  }

  @Test
  public void openStreamsFramesAtTheChosenSizeInYv12()
  {
    // 1280x720 is 921600 pixels, and the candidates differ from it by 614400 (640x480), 307200
    // (1280x960) and 1152000 (1920x1080), so 1280x960 is chosen.
    assertTrue(CameraCapture.open(0, 1280, 720));
    assertEquals("1280x960", param("preview-size"));
    assertEquals(ImageFormat.YV12, camera().getParameters().getPreviewFormat());
    assertTrue(shadowOf(camera()).isPreviewing());
    shadowOf(camera()).invokePreviewCallback(new byte[1280 * 960 * 3 / 2]);
    // Index 0 holds the orientation report from open, and 1843200 is 1280*960*3/2, the size of the
    // buffer passed in.
    assertEquals("frameUpdate 1843200 1280 960 1", NativeEngineStandIn.calls.get(1));
  }

  @Test
  public void openPicksNearestPixelCountAndKeepsTheEarlierEntryOnATie()
  {
    // 600x300 is 180000 pixels, 60000 from both entries.
    back.set("preview-size-values", "800x300,400x300");
    // On an equal distance, the first entry in the list wins.
    CameraCapture.open(0, 600, 300);
    assertEquals("800x300", param("preview-size"));
  }

  @Test
  public void openPicksTheFirstCameraOfTheWantedFacingAndKeepsItForOtherDevices()
  {
    // Id 2 is a second front camera, yet device 1 must still open id 1, the first front one.
    Phone.addCamera(2, FRONT, Phone.PLAIN);
    CameraCapture.open(1, 640, 480);
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    CameraCapture.close();
    CameraCapture.open(0, 640, 480);
    CameraCapture.close();
    // A device number other than 1 maps to the back camera, so 7 opens id 0.
    CameraCapture.open(7, 640, 480);
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
  }

  @Test
  public void openFailsWithNoCameraOrNoneOfThatFacing()
  {
    ShadowCamera.clearCameraInfo();
    // With no cameras at all this fails; with only a back camera, device 1 finds no front camera
    // and fails too.
    assertFalse(CameraCapture.open(0, 640, 480));
    Phone.addCamera(0, BACK, Phone.CAPABILITIES);
    assertFalse(CameraCapture.open(1, 640, 480));
  }

  @Test
  public void closeStopsDetachesAndReleasesAndIsHarmlessTwice()
  {
    CameraCapture.open(0, 640, 480);
    ShadowCamera device = shadowOf(camera());
    CameraCapture.close();
    // The second close must not throw once the camera is already released.
    CameraCapture.close();
    assertFalse(device.isPreviewing());
    assertTrue(device.isReleased());
    NativeEngineStandIn.calls.clear();
    // The preview callback was detached, so a late frame reaches no frameUpdate.
    device.invokePreviewCallback(new byte[16]);
    assertEquals(calls(), NativeEngineStandIn.calls);
  }

  @Test
  public void torchIsSetAndRead()
  {
    CameraCapture.open(0, 640, 480);
    assertTrue(CameraCapture.isTorchAvailable());
    CameraCapture.setTorchMode(1);
    assertEquals("torch", param("flash-mode"));
    assertEquals(1, CameraCapture.torchMode());
  }

  @Test
  public void torchModeNumbersBothWays()
  {
    CameraCapture.open(0, 640, 480);
    CameraCapture.setTorchMode(0);
    assertEquals("off", param("flash-mode"));
    assertEquals(0, CameraCapture.torchMode());
    CameraCapture.setTorchMode(2);
    assertEquals("auto", param("flash-mode"));
    assertEquals(2, CameraCapture.torchMode());
    back.setFlashMode("on");
    // The flash mode "on" has no number of its own and reads back as 0.
    assertEquals(0, CameraCapture.torchMode());
    CameraCapture.close();
    CameraCapture.open(1, 640, 480);
    // The plain front camera lists no flash modes.
    assertFalse(CameraCapture.isTorchAvailable());
  }

  @Test
  public void zoomIsSetAndRead()
  {
    CameraCapture.open(0, 640, 480);
    assertTrue(CameraCapture.isZoomSupported());
    assertEquals(10, CameraCapture.maxZoom());
    CameraCapture.setZoom(4);
    assertEquals(4, CameraCapture.zoom());
  }

  @Test
  public void focusModeIsSetStartsAutoFocusAndIsReappliedOnOpen()
  {
    CameraCapture.open(0, 640, 480);
    assertTrue(CameraCapture.isFocusModeSupported(1));
    CameraCapture.setFocusMode(1);
    assertEquals("auto", param("focus-mode"));
    // The PreviewOnlyAutoFocus shadow throws unless the preview runs, so this also shows that
    // autofocus is requested after the preview starts.
    assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    CameraCapture.close();
    // With the device parameters reset to fixed, auto after reopening can only come from
    // CameraCapture applying the mode it was last given.
    back.setFocusMode("fixed");
    CameraCapture.open(0, 640, 480);
    assertEquals("auto", param("focus-mode"));
    assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
  }

  @Test
  public void focusModeNumbersUnknownAndUnsupported()
  {
    CameraCapture.open(0, 640, 480);
    CameraCapture.setFocusMode(0);
    assertEquals("fixed", param("focus-mode"));
    // Fixed focus requests no autofocus, while macro below does.
    assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
    CameraCapture.setFocusMode(2);
    assertEquals("continuous-video", param("focus-mode"));
    CameraCapture.setFocusMode(3);
    assertEquals("macro", param("focus-mode"));
    assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    // 9 has no mode, so the previous continuous-video stays.
    CameraCapture.setFocusMode(9);
    assertEquals("continuous-video", param("focus-mode"));
    CameraCapture.close();
    CameraCapture.open(1, 640, 480);
    assertFalse(CameraCapture.isFocusModeSupported(2));
    CameraCapture.setFocusMode(2);
    // The front camera lists only fixed, so mode 2 is not applied.
    assertEquals("fixed", param("focus-mode"));
  }

  @Test
  public void focusPointOfInterestFocusesOnAnAreaAroundThePoint()
  {
    CameraCapture.open(0, 640, 480);
    assertTrue(CameraCapture.isFocusPointOfInterestSupported());
    assertTrue(CameraCapture.focusPointOfInterest(0.5f, 0.5f));
    // The area is left, top, right, bottom and weight on the -1000..1000 grid: 0.5 maps to 0, the
    // square spans 20 each way, and the weight is 100.
    assertEquals("(-20,-20,20,20,100)", param("focus-areas"));
    assertEquals("auto", param("focus-mode"));
    assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
  }

  @Test
  public void focusAreaIsClampedAtTheZoneEdges()
  {
    CameraCapture.open(0, 640, 480);
    CameraCapture.focusPointOfInterest(0f, 0f);
    // At a corner the square is cut at the grid edge rather than shifted, leaving 20 units per
    // side.
    assertEquals("(-1000,-1000,-980,-980,100)", param("focus-areas"));
    CameraCapture.focusPointOfInterest(1f, 1f);
    assertEquals("(980,980,1000,1000,100)", param("focus-areas"));
    CameraCapture.close();
    CameraCapture.open(1, 640, 480);
    assertFalse(CameraCapture.isFocusPointOfInterestSupported());
  }

  @Test
  public void adjustingFocusFollowsTheFocusMoveCallback()
  {
    CameraCapture.open(0, 640, 480);
    // Reading the move callback from Camera's private field shows that open registered one; the
    // test then invokes it by hand.
    Camera.AutoFocusMoveCallback moves = ReflectionHelpers.getField(camera(), "mAutoFocusMoveCallback");
    moves.onAutoFocusMoving(true, camera());
    assertTrue(CameraCapture.isAdjustingFocus());
    moves.onAutoFocusMoving(false, camera());
    assertFalse(CameraCapture.isAdjustingFocus());
  }

  @Test
  public void whiteBalanceLocksAndAdjusts()
  {
    CameraCapture.open(0, 640, 480);
    CameraCapture.setWhiteBalanceMode(0);
    assertEquals("auto", param("whitebalance"));
    assertEquals("true", param("auto-whitebalance-lock"));
    CameraCapture.setWhiteBalanceMode(2);
    // Mode 2 releases the lock that mode 0 set.
    assertEquals("false", param("auto-whitebalance-lock"));
  }

  @Test
  public void exposureLocksAndAdjusts()
  {
    CameraCapture.open(0, 640, 480);
    CameraCapture.setExposureMode(0);
    assertEquals("true", param("auto-exposure-lock"));
    CameraCapture.setExposureMode(1);
    assertEquals("false", param("auto-exposure-lock"));
  }

  @Test
  public void locksAreNotAppliedWhereUnsupported()
  {
    CameraCapture.open(1, 640, 480);
    CameraCapture.setWhiteBalanceMode(0);
    CameraCapture.setExposureMode(0);
    // Setting auto white balance clears the lock on the parameters themselves.
    assertEquals("false", param("auto-whitebalance-lock"));
    // The front camera lacks lock support, so the key is never written and stays absent.
    assertNull(param("auto-exposure-lock"));
  }

  @Test
  public void withNoCameraOpenQueriesAnswerFalseOrZeroAndSettersDoNothing()
  {
    CameraCapture.setTorchMode(1);
    CameraCapture.setZoom(4);
    CameraCapture.setFocusMode(1);
    CameraCapture.setWhiteBalanceMode(0);
    CameraCapture.setExposureMode(0);
    assertFalse(CameraCapture.focusPointOfInterest(0.5f, 0.5f));
    assertFalse(CameraCapture.isTorchAvailable() || CameraCapture.isZoomSupported() || CameraCapture.isFocusModeSupported(1)
        || CameraCapture.isFocusPointOfInterestSupported() || CameraCapture.isAdjustingFocus());
    // Summing works because each of the three must be 0.
    assertEquals(0, CameraCapture.torchMode() + CameraCapture.maxZoom() + CameraCapture.zoom());
    assertEquals("off", back.getFlashMode());
    // The back parameters keep their defaults, showing that no setter reached the device.
    assertEquals("0", back.get("zoom"));
  }
}
