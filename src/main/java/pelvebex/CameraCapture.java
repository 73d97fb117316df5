/*
 * Wraps the legacy android.hardware.Camera API in static methods for a native layer. open picks
 * the first camera facing the requested side, chooses the preview size whose pixel count is
 * closest to the request, and streams YV12 preview frames into the native frameUpdate. All state
 * lives in static fields shared by every method, so one camera is held at a time and each setter
 * reads, edits and reapplies that camera's parameters. setCurrentActivity ties the camera to the
 * application's activity lifecycle and reports configuration changes as a rotation through
 * onOrientationChanged; rotation stays 0 until setContext supplies a display.
 */
package pelvebex;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;

public class CameraCapture
{
  private static Camera                          _camera = null;
  /**
   * Preview size chosen by the last open that found sizes; close leaves it alone so
   * onActivityResumed can reopen at the same size, and only onActivityDestroyed clears it.
   */
  private static Camera.Size                     _bestResolution = null;
  /**
   * Preview target handed to setPreviewTexture; created lazily in open and released in close.
   */
  private static SurfaceTexture                  _surface = null;
  /**
   * Index of the opened camera in the getNumberOfCameras range, or -1 when none matched or after
   * close.
   */
  private static int                             _cameraIndex = -1;
  private static Context                         _currentContext = null;
  /**
   * Facing constant of the requested camera; open, computeRotation and the resume handler all read
   * it.
   */
  private static int                             _cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
  private static Application                     _currentApplication = null;
  /**
   * Written by the focus-move callback: true from the start of a continuous-focus move until it
   * ends.
   */
  private static boolean                         _isAdjustingFocus = false;
  /**
   * Focus code as understood by focusModeConvert, so 2 starts out as continuous video;
   * setFocusMode updates it only after the camera accepts the parameters.
   */
  private static int                             _latestFocusMode = 2;
  private static Application.ActivityLifecycleCallbacks _lifecycleCallbacks = null;
  private static Camera.PreviewCallback          _previewCallback = null;
  private static Camera.AutoFocusMoveCallback    _continuousFocusCallback = null;
  private static Camera.AutoFocusCallback        _autoFocusCallback = null;
  private static BroadcastReceiver               _orientationListener = null;
  /**
   * Set by setContext; while null, computeRotation returns 0.
   */
  private static Display                         _deviceDisplay;
    
  public static void setCurrentActivity(Activity activity)
  {
    // An earlier activity's receiver and callbacks are unregistered, so events are not duplicated.
    if (_currentApplication != null) {
      _currentApplication.unregisterActivityLifecycleCallbacks(_lifecycleCallbacks);
      _currentApplication.unregisterReceiver(_orientationListener);
    }
    _currentApplication = activity.getApplication();

    // Each configuration change, such as a screen rotation, recomputes the rotation for the
    // current facing and sends it to the native side.
    _orientationListener = new BroadcastReceiver () {
      @Override public void onReceive (Context ctx, Intent intent) {
        onOrientationChanged(computeRotation());
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

    _currentApplication.registerReceiver(_orientationListener, filter);

    // Registered on the Application, so these handlers run for every activity of the app, not only
    // the one passed in.
    _lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) {
        // A size exists only after a successful open, so the camera is reopened with the same
        // facing and size; before any open, resuming does nothing.
        if (_bestResolution != null) {
          CameraCapture.open(_cameraPosition, _bestResolution.width, _bestResolution.height);
        }
      }
      @Override public void onActivityPaused(Activity activity) { CameraCapture.close(); }
      @Override public void onActivityStopped(Activity activity) { CameraCapture.close(); }
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
      @Override public void onActivityDestroyed(Activity activity) { 
        // Clearing the size keeps any later resume from reopening the camera; the receiver and
        // callbacks are then unregistered so setCurrentActivity must be called again.
        _bestResolution = null;
        CameraCapture.close();
        if (_currentApplication != null) {
          if (_lifecycleCallbacks != null) {
            _currentApplication.unregisterActivityLifecycleCallbacks(_lifecycleCallbacks);
          }
          if (_orientationListener != null) {
            _currentApplication.unregisterReceiver(_orientationListener);
          }
          _currentApplication = null;
        }
      }
    };

    _currentApplication.registerActivityLifecycleCallbacks(_lifecycleCallbacks);
  }

  public static void setContext(Context value)
  {
    _currentContext = value;
    if (_currentContext != null) {
      _deviceDisplay = ((WindowManager) _currentContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
  }

  /**
   * Maps display rotation to a preview rotation in degrees, depending on facing; for example an
   * upright display (ROTATION_0) gives 90 for the back camera and 270 for the front, while 90 and
   * 270 give 0 and 180 for either.
   */
  private static int computeRotation()
  {
    int rotation = 0;
    if (_deviceDisplay != null)
    {
      switch (_deviceDisplay.getRotation())
      {
        case Surface.ROTATION_0:   rotation = (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) ? 90 : 270; break;
        case Surface.ROTATION_90:  rotation = 0; break;
        case Surface.ROTATION_180: rotation = (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) ? 270 : 90; break;
        case Surface.ROTATION_270: rotation = 180; break;
      }
    }
    return rotation;
  }

  /**
   * Returns true only when a matching camera opened and its preview started; device 0 selects the
   * back camera, 1 the front, and any other value keeps the facing from the previous call.
   */
  public static boolean open(int device, int width, int height)
  {
    boolean ret = false;

    // A camera still held from an earlier open is released before another is opened.
    close();

    if (_surface == null) {
      // Create an OpenGL render target to make the preview work. We are not going to do anything with this really.
      _surface = new SurfaceTexture(0);
    }

    int cameraCount = Camera.getNumberOfCameras();

    // With no cameras, or no camera of the requested facing, nothing is opened and false is
    // returned.
    if (cameraCount != 0)
    {
      switch (device) {
        case 0: _cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;  break;
        case 1: _cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT; break;
      }

      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

      _cameraIndex = -1;
      // The first camera with a matching facing wins; later cameras of the same facing are never
      // used by open.
      for (int i = 0; i < cameraCount; i++) {
        Camera.getCameraInfo(i, cameraInfo);
        if (cameraInfo.facing == _cameraPosition) {
          _cameraIndex = i;
          break;
        }
      }

      if (_cameraIndex != -1)
      {
        try
        {
          // close already set _camera to null, so a failed open leaves it null and the method
          // returns false.
          _camera = Camera.open(_cameraIndex);
        }
        catch (Exception e) {}

        if (_camera != null)
        {
          Camera.Parameters params = _camera.getParameters();
          List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

          // Picks the size with the smallest pixel-count difference; for a 1280x720 request
          // (921600), a 1280x720 size scores 0 and beats 1920x1080 (difference 1152000). Ties keep
          // the earlier size because the comparison is strict.
          int desiredResolution = (width * height);
          int bestDiff = Integer.MAX_VALUE;

          for (int index = 0; index < previewSizes.size(); index++) {
            Camera.Size size = previewSizes.get(index);

            int currentDiff = Math.abs((size.width * size.height) - desiredResolution);

            if (currentDiff < bestDiff) {
              bestDiff = currentDiff;
              _bestResolution = size;
            }
          }

          if (_bestResolution != null)
          {
            params.setPreviewSize(_bestResolution.width, _bestResolution.height);
            // The YV12 format set here is the byte layout every frame handed to frameUpdate
            // carries.
            params.setPreviewFormat(ImageFormat.YV12);
            params.setJpegQuality(100); 
            try {
              _camera.setParameters(params);
              _camera.setPreviewTexture(_surface);
            } catch (Exception e) {}

            if (_previewCallback == null) {
              _previewCallback = new Camera.PreviewCallback() 
              {
                public void onPreviewFrame(byte[] data, Camera camera) {
                  // The whole preview buffer is passed with its length and the chosen size; the
                  // size is read at each frame, so a reopen at a new size is reflected.
                  frameUpdate(data, data.length, _bestResolution.width, _bestResolution.height, 1);
                }
              }; 
            }
            
            if (_continuousFocusCallback == null)
            {
              _continuousFocusCallback = new Camera.AutoFocusMoveCallback() 
              {
                public void onAutoFocusMoving(boolean start, Camera camera) {
                  _isAdjustingFocus = start;
                }
              };
            }

            // Rotation is reported on each open because the facing may have changed since the last
            // report.
            onOrientationChanged(computeRotation());

            _camera.setAutoFocusMoveCallback(_continuousFocusCallback);
            _camera.setPreviewCallback(_previewCallback);
            _camera.startPreview();
            // Reapplies the last focus mode that was accepted, so a reopen restores it. This follows
            // startPreview because the autoFocus that auto and macro start needs a running preview.
            // Unsupported modes are skipped inside setFocusMode.
            setFocusMode(_latestFocusMode);  
            ret = true;
          }

        }
      }
    }

    return ret;
  }

  /**
   * When no camera is open only the index, preview callback and texture are reset, so open can
   * call this unconditionally.
   */
  public static void close()
  {
    if (_camera != null) {
      _camera.stopPreview();
      _camera.setPreviewCallback(null);
      _camera.setAutoFocusMoveCallback(null);
      _camera.release();
      _camera = null;
    }

    _cameraIndex = -1;
    // Cleared so the next open builds a fresh preview callback and SurfaceTexture; the old texture
    // is released. The focus-move callback is kept.
    _previewCallback = null;
    if (_surface != null) {
      _surface.release();
    }
    _surface = null;
  }

  /**
   * True when the camera reports at least one flash mode; false when no camera is open.
   */
  public static boolean isTorchAvailable()
  {
    if (_camera == null) {
      return false;
    }
    // The list is null when the camera has no flash.
    List<String> flashModes = _camera.getParameters().getSupportedFlashModes();
    return ((flashModes != null) && (flashModes.size() > 0));
  }

  public static int torchMode()
  {
    // Only off, torch and auto map to codes 0, 1 and 2; any other flash mode the camera reports is
    // returned as 0.
    int ret = 0; // off by default
    
    if (_camera != null) {
      String flashMode = _camera.getParameters().getFlashMode();
      if (flashMode != null) {
        switch (flashMode) {
          case Camera.Parameters.FLASH_MODE_OFF:   ret = 0; break;
          case Camera.Parameters.FLASH_MODE_TORCH: ret = 1; break;
          case Camera.Parameters.FLASH_MODE_AUTO:  ret = 2; break;
        }
      }
    }
    
    return ret;
  }

  /**
   * Codes 0, 1 and 2 select off, torch and auto; any other code leaves the flash mode as it was
   * but still reapplies the parameters.
   */
  public static void setTorchMode(int mode)
  {
    if (_camera != null)
    {
      Camera.Parameters params = _camera.getParameters();
      
      switch (mode) {
        case 0: params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);   break;
        case 1: params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH); break;
        case 2: params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);  break;
      }
      
      try { _camera.setParameters(params); } catch (Exception e) {}
    }    
  }

  /**
   * The value is expected in 0 to maxZoom; if setParameters rejects it, the exception is swallowed
   * and the zoom stays unchanged.
   */
  public static void setZoom(int value)
  {
    if (_camera != null)
    {
      Camera.Parameters params = _camera.getParameters();
      params.setZoom(value);
      try { _camera.setParameters(params); } catch (Exception e) {}
    }
  }

  public static boolean isZoomSupported()
  {
    boolean ret = false;
    
    if (_camera != null) {
      Camera.Parameters params = _camera.getParameters();
      ret = params.isZoomSupported();
    }
    
    return ret;
  }

  /**
   * Returns 0 when no camera is open, the same as a camera with no zoom steps.
   */
  public static int maxZoom()
  {
    int ret = 0;

    if (_camera != null) {
      Camera.Parameters params = _camera.getParameters();
      ret = params.getMaxZoom();
    }
    
    return ret;
  }

  public static int zoom()
  {
    int ret = 0;
    
    if (_camera != null) {
      Camera.Parameters params = _camera.getParameters();
      ret = params.getZoom();
    }
    
    return ret;
  }

  /**
   * Codes 0 to 3 map to fixed, auto, continuous video and macro; every other code falls back to
   * continuous video.
   */
  private static String focusModeConvert(int value)
  {
    String ret = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO; // Default for unknown values
    
    switch (value) {
      case 0: ret = Camera.Parameters.FOCUS_MODE_FIXED; break;
      case 1: ret = Camera.Parameters.FOCUS_MODE_AUTO; break;
      case 2: ret = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO; break;
      case 3: ret = Camera.Parameters.FOCUS_MODE_MACRO; break;
    }
    
    return ret;
  }

  public static boolean isFocusModeSupported(int value)
  {
    boolean ret = false;
    
    if (_camera != null)
    {
      Camera.Parameters params = _camera.getParameters();     
      String mode = focusModeConvert(value);
      // Compares against the camera's supported list, so the answer is for the open camera only
      // and false when none is open.
      ret = params.getSupportedFocusModes().contains(mode);
    }
    
    return ret;
  }

  /**
   * Unsupported modes are ignored without error and leave _latestFocusMode unchanged.
   */
  public static void setFocusMode(int value)
  {
    if (_camera != null)
    {
      Camera.Parameters params = _camera.getParameters();     
      String mode = focusModeConvert(value);
      if (params.getSupportedFocusModes().contains(mode)) {
        params.setFocusMode(mode);
        try {
          _camera.setParameters(params);
          _latestFocusMode = value;
          // Auto and macro focus only once per autoFocus call, so one focus pass is started right
          // after switching; continuous and fixed modes need none.
          if ((mode == Camera.Parameters.FOCUS_MODE_AUTO) || (mode == Camera.Parameters.FOCUS_MODE_MACRO)) {
            _camera.autoFocus(_autoFocusCallback);
          }
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Builds a 40 by 40 focus rectangle in the camera's -1000 to 1000 space; for example (0.5, 0.5)
   * gives center (0, 0) and Rect(-20, -20, 20, 20), while (0, 0) gives left -1020 clamped to -1000
   * and right -980.
   */
  private static List<Camera.Area> computeFocusArea(float normalizedX, float normalizedY)
  {
    // Android has focus zones that range from [-1000,-1000] to [1000,1000],
    // so we need to scale our normalized space to that.
    float computedX = (2000 * normalizedX) - 1000;
    float computedY = (2000 * normalizedY) - 1000;
    
    // Create an area of 40 units by 40 units.
    float left   = computedX - 20;
    float top    = computedY - 20;
    float right  = computedX + 20;
    float bottom = computedY + 20;
    
    // Clamp the edges so they don't exceed the focus zone bounds.
    if (left < -1000)
      left = -1000;
    
    if (top < -1000)
      top = -1000;
    
    if (right > 1000)
      right = 1000;
    
    if (bottom > 1000)
      bottom = 1000;    
    
    Rect area = new Rect((int) left, (int) top, (int) right, (int) bottom);
    // The single area gets weight 100; with one area the weight has no other area to compete with.
    return Collections.singletonList(new Camera.Area(area, 100));
  }
  
  public static boolean focusPointOfInterest(float normalizedX, float normalizedY)
  {
    boolean ret = false;
    
    if (_camera != null)
    {
      Camera.Parameters params = _camera.getParameters();     
      // Switches to auto focus without updating _latestFocusMode, so a later reopen restores the
      // earlier mode instead.
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      
      List<Camera.Area> area = computeFocusArea(normalizedX, normalizedY);
      
      params.setFocusAreas(area);
      try {
        _camera.setParameters(params);
        _camera.autoFocus(_autoFocusCallback); 
      }
      catch (Exception e) {}
      // Returns true whenever a camera is open, whether or not the parameters or autoFocus call
      // succeeded.
      ret = true;
    }
    
    return ret;
  }

  public static boolean isFocusPointOfInterestSupported()
  {
    boolean ret = false;
    
    if (_camera != null)
    {
      Camera.Parameters params = _camera.getParameters();     
      // Focus areas can be set only when the camera accepts at least one.
      ret = (params.getMaxNumFocusAreas() > 0);
    }
    
    return ret;
  }

  public static boolean isAdjustingFocus()
  {
    return _isAdjustingFocus;
  }

  /**
   * Always puts white balance in auto mode; code 0 locks the current auto white balance and 1 or 2
   * unlock it. Nothing is applied when the lock is unsupported.
   */
  public static void setWhiteBalanceMode(int value)
  {
    if (_camera != null)
    {
      Camera.Parameters params = _camera.getParameters();     
      
      params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
      
      if (params.isAutoWhiteBalanceLockSupported()) {
        switch (value) {
          case 0: params.setAutoWhiteBalanceLock(true); break;
          case 1: 
          case 2: params.setAutoWhiteBalanceLock(false);  break;
        }
        
        try { _camera.setParameters(params); } catch (Exception e) {}
      }
    }
  }

  /**
   * Code 0 locks auto exposure at its current value and 1 or 2 unlock it; other codes and cameras
   * without the lock change nothing.
   */
  public static void setExposureMode(int value)
  {
    if (_camera != null)
    {
      Camera.Parameters params = _camera.getParameters();     
      
      if (params.isAutoExposureLockSupported()) {
        switch (value) {
          case 0:  params.setAutoExposureLock(true); break;
          case 1:
          case 2:  params.setAutoExposureLock(false); break;
        }
        
        try { _camera.setParameters(params); } catch (Exception e) {}
      }
    }    
  }

  public static int camerasCount()
  {
    return Camera.getNumberOfCameras();
  }

  /**
   * Opens each camera briefly to read its facing and flash support and reports it to the native
   * side. Every camera gets the same device-wide name, and the first failure, for example a camera
   * already in use, ends the scan so later cameras go unreported.
   */
  public static void refreshDeviceStatus()
  {
    Camera camera = null;
    
    int cameraCount = Camera.getNumberOfCameras();
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo(); 
    
    for (int currentCamera = 0; currentCamera < cameraCount; currentCamera++)
    {
      try {
        camera = Camera.open(currentCamera);
        Camera.getCameraInfo(currentCamera, cameraInfo);
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        boolean hasTorch = ((flashModes != null) && (flashModes.size() > 0));
        String cameraName = Build.MANUFACTURER + " " + Build.MODEL + " camera";
        appendCameraInfo(cameraName, hasTorch, cameraInfo.facing);
        camera.release();
      }
      catch (Exception e) {
        return;
      }
    }
  }

  /**
   * Opens the camera at this index and reports each preview size with one frame rate: the preview
   * range's maximum, which the API gives in thousandths, so 30000 becomes 30.
   */
  public static void getSupportedFormats(int device)
  {
    try {
      Camera camera = Camera.open(device);
    
      Camera.Parameters params = camera.getParameters();
      List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        
      int[] fpsRange = new int[2]; // min|max
      params.getPreviewFpsRange(fpsRange);
    
      for (int index = 0; index < previewSizes.size(); index++) {
        Camera.Size size = previewSizes.get(index);
      
        appendCaptureFormat(size.width, size.height, fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
      }
    
      camera.release();
    }
    catch (Exception e) {}
  }

  /**
   * Implemented in native code; the Java side only calls these to report cameras, rotation,
   * formats and frames.
   */
  static native void appendCameraInfo(String name, boolean hasFlash, int cameraPosition);
  static native void onOrientationChanged(int rotation);
  static native void appendCaptureFormat(int width, int height, int fps);
  static native void frameUpdate(byte[] data, int bufferSize, int width, int height, int format); 
}
