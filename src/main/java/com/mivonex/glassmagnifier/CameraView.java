/*
 * Shows a live camera preview on a surface and turns one chosen frame into a rotated bitmap for
 * the activity. The camera arrives through setCamera and the activity through set_main_activity;
 * the surface callbacks then configure it. surfaceChanged registers the frame callback, clamps
 * zoom, picks a preview size for the current rotation, sets focus and starts the preview.
 * capture_view only raises a flag: the next frame delivered stops the preview and is converted
 * from NV21 through JPEG into a bitmap rotated by m_view_rotate. Rotation, zoom and surface size
 * live in fields, so each reconfiguration reuses them.
 */
package com.mivonex.glassmagnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Surface height and width from the last surfaceChanged; rotate_view reuses them to pick a
     * preview size again.
     */
    int m_height = 480;
    /**
     * One-shot flag set by capture_view and cleared by the first preview frame that sees it, so
     * one request converts one frame.
     */
    boolean m_one_time_capture_view = false;
    /**
     * Display rotation in degrees, stepped by rotate_view through 90, 180, 270 and 0. It also
     * decides the aspect used to pick a preview size and the angle applied to captured frames.
     */
    int m_view_rotate = 90;
    int m_width = 800;
    /**
     * Requested zoom index, stored unclamped; apply_zoom fits it to the camera's range only when
     * the preview is configured.
     */
    int m_zoom = 24;
    /**
     * Refers to the most recently constructed view.
     */
    static CameraView CameraView_this;
    /**
     * Receives the captured bitmap and the clamped zoom, so it must be set before the surface
     * changes or a frame is captured.
     */
    MagnifierActivity m_main_activity;
    List<Camera.Size> m_supportedPreviewSizes;
    Camera m_camera;
    Context m_context;
    public SurfaceHolder m_holder;

    /**
     * Registers the view as its holder's callback, so surface lifecycle events drive camera setup.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CameraView_this = this;
        m_context = context;
        m_holder = getHolder();
        m_holder.addCallback(this);
    }

    public void set_main_activity(MagnifierActivity magnifierActivity) {
        m_main_activity = magnifierActivity;
    }


    /**
     * Only prepares the camera: format, orientation and display target. Starting the preview waits
     * for surfaceChanged, which knows the surface size. With no camera set yet, nothing happens.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (m_camera != null) {
            Camera.Parameters parameters = m_camera.getParameters();
            // get_bitmap_from_view only converts frames in this format and returns null for any
            // other.
            parameters.setPreviewFormat(ImageFormat.NV21);
            m_camera.setParameters(parameters);
            m_camera.setDisplayOrientation(m_view_rotate);
            try {
                // A failure to attach the display is swallowed and setup goes on.
                m_camera.setPreviewDisplay(m_holder);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Stops the preview but does not release the camera or clear m_camera.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (m_camera != null) {
            m_camera.stopPreview();
        }
    }

    /**
     * Configuration does not happen here; it waits for the surface callbacks.
     */
    public void setCamera(Camera camera) {
        m_camera = camera;
        requestLayout();
    }

    /**
     * The frame callback, zoom, size and focus are all set before startPreview. Any exception ends
     * the remaining steps silently, so a failure in apply_zoom, for example, leaves the preview
     * unstarted.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        m_width = width;
        m_height = height;
        if (m_camera != null) {
            try {
                register_view_callback();
                apply_zoom(m_zoom);
                set_view_size_to_nearest_aspect(m_width, m_height);
                set_auto_focus();
                m_camera.startPreview();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Runs for every preview frame but acts only while the capture flag is set. Clearing the flag
     * and stopping the preview first means one frame reaches the activity per capture_view call;
     * the bitmap passed on is null if conversion fails.
     */
    Camera.PreviewCallback m_viewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (m_camera != null && m_one_time_capture_view) {
                m_one_time_capture_view = false;
                m_camera.stopPreview();
                m_main_activity.set_bitmap_to_freeze_view(get_bitmap_from_view(data, camera));
            }
        }
    };

    public void register_view_callback() {
        m_camera.setPreviewCallback(m_viewCallback);
    }

    public int get_view_rotate() {
        return m_view_rotate;
    }

    public void set_view_rotate(int rotate) {
        m_view_rotate = rotate;
    }

    /**
     * Stores the zoom without touching the camera; it takes effect at the next surfaceChanged.
     */
    public void set_view_zoom_only_value(int zoom) {
        m_zoom = zoom;
    }

    public int get_view_zoom() {
        return m_zoom;
    }

    /**
     * Advances by a quarter turn and wraps 360 to 0, then picks the preview size again, since the
     * aspect swaps between portrait and landscape. Without a camera, rotation stays unchanged.
     */
    public void rotate_view() {
        if (m_camera != null) {
            m_view_rotate += 90;
            if (m_view_rotate == 360) {
                m_view_rotate = 0;
            }
            m_camera.setDisplayOrientation(m_view_rotate);
            set_view_size_to_nearest_aspect(m_width, m_height);
        }
    }

    /**
     * Only arms the flag; the conversion happens later in the frame callback.
     */
    public void capture_view() {
        m_one_time_capture_view = true;
    }

    /**
     * The frame dimensions come from the current preview size, so data must match it. Returns null
     * for a non-NV21 format or any failure during conversion.
     */
    public Bitmap get_bitmap_from_view(byte[] data, Camera camera) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getPreviewFormat() != ImageFormat.NV21) {
                return null;
            }
            Camera.Size previewSize = parameters.getPreviewSize();
            return yuv_to_rotated_bitmap(new YuvImage(data, parameters.getPreviewFormat(), previewSize.width, previewSize.height, null), m_view_rotate);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Writes the frame as a rotated JPEG under external storage, then has the activity's helper
     * scan the file; every failure is swallowed.
     */
    private void save_image_file_from_view(byte[] data, Camera camera) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getPreviewFormat() == ImageFormat.NV21) {
                Camera.Size previewSize = parameters.getPreviewSize();
                YuvImage yuvImage = new YuvImage(data, parameters.getPreviewFormat(), previewSize.width, previewSize.height, null);
                String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                MagnifierActivity.make_save_folder(absolutePath);
                String file_name = MagnifierActivity.get_path_name(absolutePath, MagnifierActivity.getFileNameFromCalendar());
                save_yuv_image_with_rotate(new File(file_name), yuvImage, m_view_rotate);
                MagnifierActivity.scan_media_file(file_name, m_context);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Writes the frame unrotated, as JPEG at quality 100.
     */
    private void save_yuv_image(File file, YuvImage yuvImage) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100, fileOutputStream);
        } catch (Exception unused) {
        }
    }

    /**
     * Returns false if opening, compressing or flushing the file fails.
     */
    private boolean save_yuv_image_with_rotate(File file, YuvImage yuvImage, float rotation) {
        Bitmap bitmap = yuv_to_rotated_bitmap(yuvImage, rotation);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    // Encodes the frame as JPEG, decodes it and rotates it by the given degrees.
    private static Bitmap yuv_to_rotated_bitmap(YuvImage yuvImage, float rotation) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100, outputStream);
        byte[] jpeg = outputStream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Matrix matrix = new Matrix();
        // createBitmap with this matrix sizes the result to the rotated bounds, so an 800x480
        // frame at 90 degrees becomes 480x800.
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Clamps the request into 0 to getMaxZoom(), so 24 with a maximum of 10 gives 10. It applies
     * that value and reports it to the activity's slider. Cameras without zoom are left alone and
     * the slider is not updated.
     */
    private void apply_zoom(int zoom) {
        if (m_camera != null) {
            Camera.Parameters parameters = m_camera.getParameters();
            if (parameters.isZoomSupported()) {
                int maxZoom = parameters.getMaxZoom();
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                }
                if (zoom < 0) {
                    zoom = 0;
                }
                parameters.setZoom(zoom);
                m_camera.setParameters(parameters);
                m_main_activity.set_zoom_slider(zoom);
            }
        }
    }

    /**
     * Keeps the latest size that beats the current pick on height or on width, so [640x480,
     * 1280x720] picks 1280x720. An empty list leaves size null and falls back to the requested
     * size. Focus is set on the same parameter object, so one setParameters call applies both.
     */
    public void set_view_size_to_max_(int width, int height) {
        if (m_camera != null) {
            m_supportedPreviewSizes = m_camera.getParameters().getSupportedPreviewSizes();
            Camera.Parameters parameters = m_camera.getParameters();
            if (m_supportedPreviewSizes == null) {
                parameters.setPreviewSize(width, height);
            } else {
                Camera.Size size = null;
                int maxHeight = 0;
                int maxWidth = 0;
                for (Camera.Size next : m_supportedPreviewSizes) {
                    if (next.height > maxHeight) {
                        maxWidth = next.width;
                        size = next;
                        maxHeight = next.height;
                    }
                    if (next.width > maxWidth) {
                        maxWidth = next.width;
                        size = next;
                        maxHeight = next.height;
                    }
                }
                if (size == null) {
                    parameters.setPreviewSize(width, height);
                } else {
                    parameters.setPreviewSize(size.width, size.height);
                }
            }
            requestLayout();
            set_auto_focus(parameters);
            m_camera.setParameters(parameters);
        }
    }

    // Picks the first supported size whose aspect is nearest to the surface's as the rotated
    // preview fills it. Without a list, the preview is given the requested surface size.
    public void set_view_size_to_nearest_aspect(int width, int height) {
        try {
            if (m_camera != null) {
                m_supportedPreviewSizes = m_camera.getParameters().getSupportedPreviewSizes();
                Camera.Parameters parameters = m_camera.getParameters();
                if (m_supportedPreviewSizes == null) {
                    parameters.setPreviewSize(width, height);
                } else {
                    // At 90 or 270 degrees the surface axes are swapped before comparing with
                    // preview width/height. A 1080x1920 surface at 90 gives 1920/1080 ≈ 1.78,
                    // matching a 1920x1080 preview.
                    double aspect = m_view_rotate % 180 == 0 ? (double) width / height : (double) height / width;
                    // Starts from the first entry and replaces it only on a strictly smaller
                    // difference, so ties keep the earlier size. An empty list throws here; the
                    // catch swallows it, leaving the parameters unchanged.
                    Camera.Size size = m_supportedPreviewSizes.get(0);
                    for (Camera.Size next : m_supportedPreviewSizes) {
                        if (Math.abs((double) next.width / next.height - aspect) < Math.abs((double) size.width / size.height - aspect)) {
                            size = next;
                        }
                    }
                    parameters.setPreviewSize(size.width, size.height);
                }
                m_camera.setParameters(parameters);
                requestLayout();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads, adjusts and writes back the parameters itself; the private overload only edits a
     * parameter object that its caller applies.
     */
    public void set_auto_focus() {
        if (m_camera != null) {
            Camera.Parameters parameters = m_camera.getParameters();
            set_auto_focus(parameters);
            m_camera.setParameters(parameters);
        }
    }

    private void set_auto_focus(Camera.Parameters parameters) {
        // Prefers continuous video focus and falls back to auto focus where the device lists it. A
        // camera with neither, such as a fixed-focus one, keeps its own mode.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }
}
