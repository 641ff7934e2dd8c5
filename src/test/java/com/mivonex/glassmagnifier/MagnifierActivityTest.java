/*
 * Runs MagnifierActivity on the host against a shadowed camera, checking preview, zoom, rotation,
 * flash, filter, freezing, saved pictures, options, the rate prompt and a busy camera. camera()
 * sets the camera parameters before each test builds the screen. start() then builds it and plays
 * the surface callbacks by hand, because setup alone brings no surface. Checks read camera state
 * back through params and the shadow of activity.m_camera, and let posted work run by idling the
 * main looper.
 */
package com.mivonex.glassmagnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode gives real bitmap decoding and JPEG compression, which the saved-picture
 * and frozen-frame checks measure by size. The two shadows add a camera that can be made busy and
 * a YUV compressor bound to that native code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostShadows.CameraDevice.class, HostShadows.NativeYuvImage.class})
public class MagnifierActivityTest {
    /** The surface is 20 wide and 40 tall; the preview frames that fit it at 90 degrees are 40x20. */
    static final int WIDTH = 40, HEIGHT = 20;

    // params is read after the activity has set up its own camera, so these checks rely on the
    // shadow camera sharing one Parameters object across opens.
    Camera.Parameters params;
    ActivityController<MagnifierActivity> controller;
    MagnifierActivity activity;

    @Before
    public void camera() {
        // busy is static, so it is cleared before each test; otherwise the busy-camera test would
        // make every later open throw.
        HostShadows.CameraDevice.busy = false;
        // The camera is opened only to reach the parameters; what is set here, before start, is
        // what the activity finds when it opens its own camera.
        params = Camera.open().getParameters();
        params.set("zoom-supported", "true");
        // A max-zoom of 40 leaves room above the saved zoom of 24 and the slider value of 30 used
        // below.
        params.set("max-zoom", 40);
        shadowOf(params).setSupportedFlashModes("off", "on", "torch");
        // With two sizes, sideways views (90, 270) are expected to pick 40x20 and upright ones (0,
        // 180) 30x30, as the rotate test checks.
        params.set("preview-size-values", "30x30,40x20");
    }

    /** Builds the screen and plays the surface callbacks that the host owes. */
    void start() {
        controller = Robolectric.buildActivity(MagnifierActivity.class).setup();
        activity = controller.get();
        surface();
    }

    void surface() {
        CameraView view = activity.findViewById(R.id.camera_view);
        view.surfaceCreated(view.getHolder());
        // The argument order is format, width, height, so HEIGHT goes in as the width.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(ImageFormat.NV21, HEIGHT, WIDTH);
    }

    void resume_again() {
        controller.pause().stop();
        // Between stop and restart the effect and flash go back to plain values, so finding them
        // set after resume shows that the activity applied them again.
        params.setColorEffect(Camera.Parameters.EFFECT_NONE);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        controller.restart().start().resume();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void freeze() {
        click(R.id.freeze_2);
        Camera.Size size = params.getPreviewSize();
        // The frame is sized for NV21 at 12 bits a pixel: 40x20 gives 1200 bytes, 30x30 gives
        // 1350.
        shadowOf(activity.m_camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    File[] saved_pictures() {
        // listFiles gives null when this path is not a folder.
        return new File(Environment.getExternalStorageDirectory(), "Magnifier").listFiles();
    }

    Camera.PictureCallback jpeg() {
        // The shadow keeps the jpeg callback per camera at takePicture, so this is null until that
        // camera has been asked for a picture.
        return ((HostShadows.CameraDevice) Shadow.extract(activity.m_camera)).jpeg;
    }

    void assert_saved_picture(int width, int height) throws Exception {
        File picture = saved_pictures()[0];
        // The name is expected to have seven number groups, for example picture_1_2_3_4_5_6_7.jpg.
        assertTrue(picture.getName().matches("picture(_\\d+){7}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        assertEquals(activity.getString(R.string.picture_saved) + picture.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + picture.getAbsolutePath(), scan.getDataString());
    }

    // Both fingers sit at y=100, spread evenly about x=400, so the finger gap is twice spread:
    // spread 10 gives 20 pixels.
    static MotionEvent two_fingers(int action, float spread) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0; pointer 1 gets id 1 so that the two are told apart.
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 400 - spread;
        at[1].x = 400 + spread;
        at[0].y = at[1].y = 100;
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void previewShowsSavedZoomAndSliderZoomsCamera() {
        start();
        SeekBar slider = activity.findViewById(R.id.zoom_slider);
        TextView text = activity.findViewById(R.id.zoom_text);
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
        assertEquals(90, shadowOf(activity.m_camera).getDisplayOrientation());
        // These agree with a label of (10 + zoom) tenths: 24 gives 3.4x, 30 gives 4.0x and, in the
        // next test, 10 gives 2.0x.
        assertEquals(24, params.getZoom());
        assertEquals(24, slider.getProgress());
        assertEquals("3.4x", text.getText().toString());

        // The listener is called directly, with fromUser true as a drag would pass, without moving
        // the bar's own progress.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
        assertEquals(30, params.getZoom());
        assertEquals("4.0x", text.getText().toString());
    }

    @Test
    public void cameraLimitsClampZoomAndHideFlashWithoutTorch() {
        // A max-zoom of 10, below the saved 24, must clamp both the camera and the slider to 10. A
        // flash list without torch must hide the flash button.
        params.set("max-zoom", 10);
        shadowOf(params).setSupportedFlashModes("auto", "on", "off");
        // A fixed-focus camera must keep its fixed mode.
        shadowOf(params).setSupportedFocusModes("fixed");
        params.setFocusMode("fixed");
        start();
        assertEquals("fixed", params.getFocusMode());
        SeekBar slider = activity.findViewById(R.id.zoom_slider);
        assertEquals(10, params.getZoom());
        assertEquals(10, slider.getMax());
        assertEquals(10, slider.getProgress());
        assertEquals("2.0x", ((TextView) activity.findViewById(R.id.zoom_text)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.flash_2));
    }

    @Test
    public void rotateStepsPreviewAndWrapsAt360() {
        start();
        assertEquals(40, params.getPreviewSize().width);
        // Each click adds 90 degrees from the starting 90, so the orientation runs 180, 270, then
        // wraps to 0 and back to 90.
        int[] steps = {180, 270, 0, 90};
        for (int rotation : steps) {
            click(R.id.rotate_2);
            assertEquals(rotation, shadowOf(activity.m_camera).getDisplayOrientation());
            assertEquals(rotation % 180 == 0 ? 30 : 40, params.getPreviewSize().width);
        }
    }

    @Test
    public void leavingReleasesCameraAndComingBackOpensItAgain() {
        start();
        Camera camera = activity.m_camera;
        // A picture is asked for before leaving, so the camera released on stop still has a
        // picture pending.
        click(R.id.shot_2);
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());

        controller.restart().start().resume();
        // Resuming replays no surface callbacks, so they are played again before the new camera is
        // checked.
        surface();
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
        click(R.id.shot_2);
        // The reopened camera has its own shadow, so a non-null callback shows that the second
        // shot went to it.
        assertNotNull(jpeg());
    }

    @Test
    public void shotSavesRotatedJpegOrTheFrozenFrame() throws Exception {
        start();
        // With the preview stopped, the first shot must leave it running again; the shadow's
        // takePicture throws when no preview runs.
        activity.m_camera.stopPreview();
        click(R.id.shot_2);
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
        click(R.id.shot_2);
        Bitmap photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        jpeg().onPictureTaken(jpeg.toByteArray(), activity.m_camera);
        // The camera's picture is 40 wide and 20 tall, yet the saved file is 20 by 40, turned for
        // the 90-degree view.
        assert_saved_picture(HEIGHT, WIDTH);
        assertTrue(shadowOf(activity.m_camera).isPreviewing());

        saved_pictures()[0].delete();
        // At 180 degrees the preview size is 30x30, so the frozen frame is saved straight from the
        // frame at 30 by 30, with no jpeg callback fed.
        click(R.id.rotate_2);
        freeze();
        click(R.id.shot_2);
        assert_saved_picture(30, 30);
        // Across both saves, the shutter click is played just once.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void shotThatCannotBeSavedToastsFailure() throws Exception {
        // A plain file where the Magnifier folder belongs leaves no folder to write into, so
        // saving must fail whatever bytes arrive.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Magnifier").createNewFile());
        start();
        click(R.id.shot_2);
        jpeg().onPictureTaken(new byte[] {1, 2, 3}, activity.m_camera);
        assertEquals(activity.getString(R.string.picture_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freezeShowsRotatedFramePinchZoomsAndFreezeAgainGoesLive() {
        start();
        freeze();
        ZoomImageView frozen = activity.findViewById(R.id.freeze_view);
        assertEquals(View.VISIBLE, frozen.getVisibility());
        Bitmap frame = ((BitmapDrawable) frozen.getDrawable()).getBitmap();
        // The 40x20 frame comes out 20 wide and 40 tall, turned for the 90-degree view.
        assertEquals(HEIGHT, frame.getWidth());
        assertEquals(WIDTH, frame.getHeight());
        assertFalse(shadowOf(activity.m_camera).isPreviewing());
        // Controls that act on the live camera are GONE, while options and the slider are
        // INVISIBLE and so keep their place in the layout.
        assertEquals(View.GONE, visibility(R.id.rotate_2));
        assertEquals(View.GONE, visibility(R.id.filter_2));
        assertEquals(View.GONE, visibility(R.id.flash_2));
        assertEquals(View.INVISIBLE, visibility(R.id.option_2));
        assertEquals(View.INVISIBLE, visibility(R.id.zoom_slider));

        // The action puts pointer index 1 down, with the index held in the action's pointer-index
        // bits.
        frozen.dispatchTouchEvent(two_fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10));
        // The gap grows from 20 to 300, which only starts the gesture; the move to 600 then gives
        // a factor of 600/300, so the scale becomes 2.
        frozen.dispatchTouchEvent(two_fingers(MotionEvent.ACTION_MOVE, 150));
        frozen.dispatchTouchEvent(two_fingers(MotionEvent.ACTION_MOVE, 300));
        assertEquals(2.0f, frozen.getScaleX(), 0.01f);
        // Closing to a gap of 200 gives 2 × 200/600 ≈ 0.67, which set_scale raises to 1.
        frozen.dispatchTouchEvent(two_fingers(MotionEvent.ACTION_MOVE, 100));
        assertEquals(1.0f, frozen.getScaleX(), 0.01f);

        click(R.id.freeze_2);
        assertEquals(View.GONE, frozen.getVisibility());
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
        assertEquals(View.VISIBLE, visibility(R.id.rotate_2));
        assertEquals(View.VISIBLE, visibility(R.id.flash_2));
        assertEquals(View.VISIBLE, visibility(R.id.option_2));
    }

    @Test
    public void frameThatCannotBeConvertedToastsAndGoesBackLive() {
        start();
        // The frame keeps its size but is reported as YV12, a format the test expects the
        // conversion to refuse.
        params.setPreviewFormat(ImageFormat.YV12);
        freeze();
        assertEquals(activity.getString(R.string.freeze_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.freeze_view));
        assertEquals(View.VISIBLE, visibility(R.id.filter_2));
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
    }

    @Test
    public void flashSwitchesTorchAndTurnsItOnAgainOnResume() {
        start();
        ImageButton flash = activity.findViewById(R.id.flash_2);
        click(R.id.flash_2);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        assertEquals(R.drawable.flash_button_2, shadowOf(flash.getDrawable()).getCreatedFromResId());
        click(R.id.flash_2);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals(R.drawable.flash_button, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // The flash is left on before leaving; resume_again turns it off, so torch afterwards
        // shows that the saved state came back.
        click(R.id.flash_2);
        resume_again();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
    }

    @Test
    public void filterCyclesAndIsRestoredOnResume() {
        start();
        // Effects cycle negative, mono, none and round again; ending on negative before resume
        // checks that the choice outlives a stop.
        String[] effects = {Camera.Parameters.EFFECT_NEGATIVE, Camera.Parameters.EFFECT_MONO, Camera.Parameters.EFFECT_NONE, Camera.Parameters.EFFECT_NEGATIVE};
        for (String effect : effects) {
            click(R.id.filter_2);
            assertEquals(effect, params.getColorEffect());
        }
        resume_again();
        assertEquals(Camera.Parameters.EFFECT_NEGATIVE, params.getColorEffect());
    }

    @Test
    public void optionsKeepScreenOnHideRotateButtonAndOpenHowTo() {
        start();
        // No wake lock is taken while keep-screen-on is off.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        click(R.id.option_2);
        Intent options = shadowOf(activity).getNextStartedActivity();
        // The magnifier is paused and stopped, as it would be behind the options screen, and is
        // restarted later so that its resume reads the changed keys.
        controller.pause().stop();
        PreferenceActivi preferences = Robolectric.buildActivity(PreferenceActivi.class, options).setup().get();
        PreferenceScreen screen = preferences.getPreferenceScreen();
        // Each click flips a checkbox: keep-screen-on goes on and the rotate button goes off.
        screen.findPreference("option_keep_screen_on").performClick(screen);
        screen.findPreference("option_show_rotate_button").performClick(screen);
        // The third entry opens the how-to screen by intent; building that screen checks that it
        // starts.
        screen.getPreference(2).performClick(screen);
        Intent how_to = shadowOf(preferences).getNextStartedActivity();
        assertEquals(How_To.class.getName(), how_to.getComponent().getClassName());
        Robolectric.buildActivity(How_To.class, how_to).setup();

        controller.restart().start().resume();
        // The lock is held once resumed with keep-screen-on set and is let go on pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.GONE, visibility(R.id.rotate_2));
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void settingsAreReadBackOnTheNextStart() {
        start();
        click(R.id.rotate_2);
        SeekBar slider = activity.findViewById(R.id.zoom_slider);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
        click(R.id.filter_2);
        click(R.id.flash_2);
        // Destroying ends this activity, so the next start builds a fresh one that must read the
        // settings back from save_file.bin.
        controller.pause().stop().destroy();
        // The shared parameters outlive the activity, so effect and flash are cleared; seeing them
        // again proves the loaded settings were applied.
        params.setColorEffect(Camera.Parameters.EFFECT_NONE);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        start();
        assertEquals(180, shadowOf(activity.m_camera).getDisplayOrientation());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.zoom_slider)).getProgress());
        assertEquals(Camera.Parameters.EFFECT_NEGATIVE, params.getColorEffect());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        // On the second start of a fresh install the run count reads 1.
        assertEquals(1, activity.m_mag_option.m_run_count);
    }

    @Test
    public void rateConditionNamesRunCountsUntilDoNotShowAgain() {
        MagnifierActivity magnifier = Robolectric.buildActivity(MagnifierActivity.class).get();
        for (int run = 0; run <= 25; run++) {
            magnifier.m_mag_option.m_run_count = run;
            // Prompting runs are 1, 4, 9, 14, 19 and 24, that is, 1 and then every fifth run up to
            // 24; the loop runs to 25 to check the end.
            assertEquals("run " + run, run == 1 || run == 4 || run == 9 || run == 14 || run == 19 || run == 24, magnifier.show_rate_condition());
        }
        magnifier.m_mag_option.m_run_count = 4;
        // do_not_show_again at 1 silences even a prompting run.
        magnifier.m_mag_option.m_do_not_show_again = 1;
        assertFalse(magnifier.show_rate_condition());
    }

    @Test
    public void backAtAPromptingRunAsksAndEveryChoiceCloses() {
        // Positive and negative both set do_not_show_again to 1, neutral leaves it 0, and only
        // positive starts another activity.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        int[] do_not_show_again = {1, 0, 1};
        for (int i = 0; i < buttons.length; i++) {
            // Deleting the save file makes each round a fresh install, so two starts bring the run
            // count to 1, a prompting run.
            RuntimeEnvironment.getApplication().deleteFile("save_file.bin");
            start();
            controller.pause().stop().destroy();
            start();
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Back only asks; the activity stays until a choice is made.
            assertFalse(activity.isFinishing());
            dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertEquals(do_not_show_again[i], activity.m_mag_option.m_do_not_show_again);
            Intent market = shadowOf(activity).getNextStartedActivity();
            // The positive choice must view the app's market page, and the other two must start
            // nothing.
            assertEquals(i == 0 ? "market://details?id=app.melon.magnifier" : null, market == null ? null : market.getDataString());
        }
    }

    @Test
    public void backUnfreezesThenReleasesCameraAndCloses() {
        // A single fresh start has run count 0, not a prompting run, so the second back closes
        // without asking.
        start();
        freeze();
        // The first back only unfreezes and resumes the preview.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.freeze_view));
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
        assertFalse(activity.isFinishing());

        Camera camera = activity.m_camera;
        activity.onBackPressed();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void busyCameraToastsAndEveryButtonDoesNothing() {
        // Busy is set before building, because the camera is opened during setup, before any
        // surface callback.
        HostShadows.CameraDevice.busy = true;
        controller = Robolectric.buildActivity(MagnifierActivity.class).setup();
        activity = controller.get();
        assertEquals(activity.getString(R.string.camera_already_used), ShadowToast.getTextOfLatestToast());
        int[] buttons = {R.id.rotate_2, R.id.shot_2, R.id.flash_2, R.id.freeze_2, R.id.filter_2, R.id.option_2};
        for (int id : buttons) click(id);
        // With no camera, every button must do nothing: rotation stays at 90, nothing freezes, the
        // filter stays visible and options open nothing.
        assertEquals(90, activity.m_camera_view.get_view_rotate());
        assertEquals(View.GONE, visibility(R.id.freeze_view));
        assertEquals(View.VISIBLE, visibility(R.id.filter_2));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
