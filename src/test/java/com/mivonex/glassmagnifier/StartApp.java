package com.mivonex.glassmagnifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone does, from the manifest's launcher entry, writes what each screen
 * shows to target/*.png and taps Start. Asserts nothing; the test run leaves it out (its name
 * matches none of surefire's patterns). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher activity, and a manifest with none throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // setClassName makes the intent explicit, as a launcher's is.
        Intent first = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity start = show(first, "target/start-screen.png");

        start.findViewById(R.id.start).performClick();
        // Start may first show the posted interstitial, so the looper has to idle before the next
        // activity is there.
        shadowOf(Looper.getMainLooper()).idle();
        Activity magnifier = show(shadowOf(start).getNextStartedActivity(), "target/magnifier-screen.png");
        magnifier.finish();
    }

    /** Starts the activity of an intent, plays the host's surface callbacks and draws the screen. */
    private Activity show(Intent intent, String png) throws Exception {
        // The class comes from the intent, so both screens go through the same path.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CameraView camera_view = activity.findViewById(R.id.camera_view);
        // Only the magnifier screen has a camera view; findViewById gives null on the others.
        if (camera_view != null) {
            camera_view.surfaceCreated(camera_view.getHolder());
            // 17 is ImageFormat.NV21, and 480 wide by 640 tall is a portrait surface.
            shadowOf(camera_view).getFakeSurfaceHolder().emitSurfaceChanged(17, 480, 640);
        }
        View screen = activity.getWindow().getDecorView();
        // setup has laid out the decor view. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + activity.getClass().getSimpleName() + ": " + new File(png).getAbsolutePath());
        return activity;
    }
}
