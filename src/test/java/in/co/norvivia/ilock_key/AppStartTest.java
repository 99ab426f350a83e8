/*
 * Resolves the launcher activity from the manifest as the system would, builds it with Robolectric
 * and checks it is the login screen with its login form visible. It then draws the window's decor
 * view into a bitmap and writes it as a PNG. The backend is started first so its proxy properties
 * are set before the screen is created.
 */
package in.co.norvivia.ilock_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.co.norvivia.ilock_key.app.AppController;
import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

/**
 * Starts the app as Android does and saves a picture of its first screen under target/ (a real
 * picture with -Drobolectric.graphicsMode=NATIVE, as the README's start command gives).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherFromTheManifestShowsTheLoginForm() throws Exception {
        TestBackend.server();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        assertEquals(RuntimeEnvironment.getApplication(), AppController.getInstance());

        // setPackage limits resolution to this app; resolveActivity returns null when no launcher
        // entry exists, and the next line would then throw.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() runs create through resume and makes the window visible, so the decor view has
        // been laid out before it is drawn.
        Activity screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        assertTrue(screen instanceof BaseLoginActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llay_login).getVisibility());

        View root = screen.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The screenshot.dir property overrides the folder; it is not created here, so it must
        // already exist.
        File file = new File(System.getProperty("screenshot.dir", "target"), "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
