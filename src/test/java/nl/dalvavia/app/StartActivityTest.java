/*
 * Drives the app's launcher activity the way the platform does, under Robolectric, through its
 * storage-permission check and its 1.5 s delay into MainActivity. launch sets the storage
 * permission and starts the activity resolved from the manifest, afterDelay advances the main
 * looper across the delay, and startApp chains the two and builds MainActivity from the started
 * intent; MainActivityTest reuses startApp. The tests then check the resources copied into the
 * storage directory, the version file that decides recopying, the libraries reported to SDL, and
 * how each permission answer ends the launch.
 */
package nl.dalvavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
    /**
     * permissionAnswers compares the requested permissions to this array and sends it back as the
     * answered names, so its order matters.
     */
    static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
    /**
     * Each path is relative both to src/main/assets and to the copied resources folder, and every
     * one must be a file after launch.
     */
    static final String[] ASSETS = { "explanations/placeholder.txt", "fonts/DejaVuSans.ttf", "glyphs/device/device.png",
        "glyphs/display/display.png", "glyphs/language/language.png", "languages/placeholder.txt",
        "personalities/placeholder.personality", "skin/skin.png" };

    /** Launches the manifest's launcher activity as the launcher does. */
    static Activity launch(boolean granted) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The platform sets this when it installs the app; Robolectric leaves it unset.
        app.getApplicationInfo().nativeLibraryDir = "/data/app/" + app.getPackageName() + "/lib/arm64";
        // The permission state is set before the activity is built, so the check made during setup
        // already sees it.
        if (granted)
            shadowOf(app).grantPermissions(STORAGE);
        else
            shadowOf(app).denyPermissions(STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved from the manifest's launch intent rather than named, so the test
        // covers whichever activity the manifest declares as launcher.
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, launcher).setup().get();
    }

    /** Lets the 1.5 s delay pass and returns the activity that the launch screen started, if any. */
    static Intent afterDelay(Activity start)
    {
        // Starting the activity itself takes some milliseconds of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        // Nothing may be started by 1400 ms of looper time; the extra 100 ms then reaches the 1.5
        // s delay, so the start is pinned to that window.
        assertNull(shadowOf(start).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(start).getNextStartedActivity();
    }

    /** Starts the app as a user does, with storage granted, up to MainActivity in front. */
    static MainActivity startApp() throws Exception
    {
        Activity start = launch(true);
        Intent next = afterDelay(start);
        // The launch screen finishes itself once MainActivity is started.
        assertTrue(start.isFinishing());
        // Building from the started intent passes along whatever the launch screen put in it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static File resources(String asset)
    {
        return new File(StartActivity.getStorageDirectory() + "/Visual Productions/Programmer/.Resources/" + asset);
    }

    static File version()
    {
        return new File(StartActivity.getStorageDirectory() + "/Visual Productions/Programmer/version.txt");
    }

    @Test
    public void launchCopiesResourcesAndStartsMainScreen() throws Exception
    {
        // Routing logs to standard output makes the SDL lines visible when the test runs.
        ShadowLog.stream = System.out;
        MainActivity main = startApp();
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir("Documents");
        // The storage directory is the app's external files directory for "Documents".
        assertEquals(storage.toString(), StartActivity.getStorageDirectory());
        for (String asset : ASSETS)
            assertTrue(asset, resources(asset).isFile());
        // The source asset is read relative to the module directory the tests run in and compared
        // byte for byte with its copy.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/skin/skin.png").toPath()), Files.readAllBytes(resources("skin/skin.png").toPath()));
        assertTrue(new File(storage, "Visual Productions/Programmer/App_data").isDirectory());
        // After a first launch, the version file holds "19".
        assertEquals("19", Files.readString(version().toPath()));

        List<String> loaded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL"))
            loaded.add(item.msg);
        // The main shared object's path is the nativeLibraryDir set in launch followed by
        // "libmain-lib.so", and the libraries must be reported in this order.
        assertEquals(List.of("load library SDL2", "load library SDL2_image", "load library SDL2_mixer", "load library SDL2_net",
            "load library SDL2_ttf", "load library main-lib", "main shared object /data/app/org.dalvavia.cuety/lib/arm64/libmain-lib.so"), loaded);
        System.out.println("Storage directory: " + StartActivity.getStorageDirectory());
        System.out.println("In front: " + main.getClass().getName());
    }

    @Test
    public void recordedVersionDecidesWhetherToCopyAgain() throws Exception
    {
        startApp();
        File skin = resources("skin/skin.png");
        assertTrue(skin.delete());
        // With the version file unchanged, a relaunch does not copy again, so the deleted skin
        // stays missing.
        startApp();
        assertFalse(skin.exists());

        // A different recorded version, "18" here, makes the next launch copy every resource again
        // and write "19" back.
        Files.writeString(version().toPath(), "18");
        startApp();
        assertTrue(skin.exists());
        assertEquals("19", Files.readString(version().toPath()));
    }

    @Test
    public void permissionAnswers() throws Exception
    {
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        Activity start = launch(false);
        assertArrayEquals(STORAGE, shadowOf(start).getLastRequestedPermission().requestedPermissions);
        // Clearing the started activities before answering lets afterDelay see only what follows
        // the answer.
        shadowOf(start).clearNextStartedActivities();
        start.onRequestPermissionsResult(0, STORAGE, new int[]{ granted, granted });
        assertEquals(MainActivity.class.getName(), afterDelay(start).getComponent().getClassName());
        assertTrue(start.isFinishing());

        // Any answer with a denial, or the empty arrays that an interrupted request delivers, must
        // toast, finish, and start nothing even two seconds later.
        int[][] answers = { { granted, denied }, { denied, granted }, {} };
        for (int[] answer : answers)
        {
            start = launch(false);
            shadowOf(start).clearNextStartedActivities();
            start.onRequestPermissionsResult(0, answer.length == 0 ? new String[0] : STORAGE, answer);
            assertEquals("Permission error", ShadowToast.getTextOfLatestToast());
            assertTrue(start.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(shadowOf(start).getNextStartedActivity());
        }
    }
}
