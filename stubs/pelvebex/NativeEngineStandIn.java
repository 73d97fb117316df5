// Stand-in for the native engine library, which is a host program and is not rebuilt here.
// A Robolectric shadow of CameraCapture that implements only its four static native methods:
// each call is printed as one line, starting with the method's name, and kept in calls.
package pelvebex;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraCapture.class)
public class NativeEngineStandIn
{
  public static final List<String> calls = new ArrayList<>();

  private static void record(String call)
  {
    System.out.println(call);
    calls.add(call);
  }

  @Implementation
  protected static void appendCameraInfo(String name, boolean hasFlash, int cameraPosition)
  {
    record("appendCameraInfo " + name + " " + hasFlash + " " + cameraPosition);
  }

  @Implementation
  protected static void onOrientationChanged(int rotation)
  {
    record("onOrientationChanged " + rotation);
  }

  @Implementation
  protected static void appendCaptureFormat(int width, int height, int fps)
  {
    record("appendCaptureFormat " + width + " " + height + " " + fps);
  }

  @Implementation
  protected static void frameUpdate(byte[] data, int bufferSize, int width, int height, int format)
  {
    record("frameUpdate " + bufferSize + " " + width + " " + height + " " + format);
  }
}
