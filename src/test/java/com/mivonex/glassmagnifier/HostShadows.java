package com.mivonex.glassmagnifier;

import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.OutputStream;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The parts of a phone that the host lacks, played for the tests and no more. */
public class HostShadows {
    /**
     * The camera service: busy on a test's word; takePicture refuses without a running preview, as
     * a phone's camera does, and otherwise keeps the jpeg callback for the test.
     */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        /**
         * Static, so it outlives a test; tests reset it before opening a camera.
         */
        static boolean busy;
        Camera.PictureCallback jpeg;

        @Implementation
        protected static Camera open() {
            // Throws before any camera exists, as a camera held by another app does.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is kept, and shutter, raw and postview are never invoked, so
            // a test calls onPictureTaken itself.
            if (!isPreviewing()) throw new RuntimeException("takePicture failed");
            this.jpeg = jpeg;
        }
    }

    /** Forwards YuvImage's JPEG compression to the native function that NATIVE graphics mode registers. */
    @Implements(YuvImage.class)
    public static class NativeYuvImage {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets, int[] strides, int quality, OutputStream stream, byte[] storage) throws Exception {
            // This is the binding that NATIVE mode generates. If a Robolectric names it otherwise,
            // getDeclaredMethod throws NoSuchMethodException.
            Method binding = YuvImage.class.getDeclaredMethod("$$robo$$nativeCompressToJpeg$nativeBinding",
                    byte[].class, int.class, int.class, int.class, int[].class, int[].class, int.class, OutputStream.class, byte[].class);
            binding.setAccessible(true);
            return (Boolean) binding.invoke(null, yuv, format, width, height, offsets, strides, quality, stream, storage);
        }
    }
}
