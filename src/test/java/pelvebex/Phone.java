package pelvebex;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

// Sets up Robolectric's camera device as a phone, for the example and the tests. ShadowCamera keeps
// one Camera.Parameters for each camera id across opens, so its strings are the device's capabilities.
final class Phone
{
  static final String CAPABILITIES = "preview-size-values=640x480,1280x960,1920x1080;preview-size=640x480"
      + ";preview-fps-range=15000,30000;zoom-supported=true;max-zoom=10;zoom=0"
      + ";focus-mode-values=fixed,auto,continuous-video,macro;focus-mode=fixed;max-num-focus-areas=1"
      + ";flash-mode-values=off,torch,auto;flash-mode=off"
      + ";auto-whitebalance-lock-supported=true;auto-exposure-lock-supported=true";
  // A plain front camera: no flash, zoom, focus areas or locks, and fixed focus only.
  static final String PLAIN = "preview-size-values=640x480;preview-size=640x480;preview-fps-range=15000,30000"
      + ";focus-mode-values=fixed;focus-mode=fixed";

  static Camera.Parameters addCamera(int id, int facing, String capabilities)
  {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
    Camera camera = Camera.open(id);
    Camera.Parameters params = camera.getParameters();
    params.unflatten(capabilities);
    camera.release();
    return params;
  }

  // As on a phone, autoFocus fails unless the preview is running.
  @Implements(Camera.class)
  public static class PreviewOnlyAutoFocus extends ShadowCamera
  {
    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback)
    {
      if (!isPreviewing()) {
        throw new RuntimeException("autoFocus failed");
      }
      super.autoFocus(callback);
    }
  }
}
