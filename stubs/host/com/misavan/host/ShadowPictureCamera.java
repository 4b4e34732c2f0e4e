// Stand-in for the phone's camera: a Robolectric shadow of android.hardware.Camera that opens with
// the flash off and whose takePicture hands the JPEG callback the picture the console set (the
// flash picture while the flash is on, if one was set), as the camera delivers it, on the main looper.
package com.misavan.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    private static byte[] picture;
    private static byte[] flashPicture;

    @RealObject
    private Camera camera;

    /** What the camera sees from now on: the JPEG bytes without flash and, if not null, with it. */
    public static void setPictures(byte[] withoutFlash, byte[] withFlash) {
        picture = withoutFlash;
        flashPicture = withFlash;
    }

    /** A camera that the app opens starts with the flash off, as on a phone. */
    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        return camera;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        boolean flash = Camera.Parameters.FLASH_MODE_ON.equals(getParameters().getFlashMode());
        byte[] bytes = flash && flashPicture != null ? flashPicture : picture;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(bytes, camera);
            }
        });
    }
}
