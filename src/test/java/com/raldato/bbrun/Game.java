package com.raldato.bbrun;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import android.app.Activity;

import com.mellario.appui.bbrun.v1001.common.XMLLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.Robolectric;

/**
 * The game com.raldato.bbrun as the tests need it: its Activity, with the built plug-in APK in the
 * game's files folder, where XMLLoader looks for it.
 */
public final class Game
{
    public static final Path PLUGIN_APK = Paths.get("target/com.mellario.appui.bbrun.apk");

    private Game()
    {
    }

    /** Starts the game's Activity and puts the plug-in APK beside it, as in a new process. */
    public static Activity start() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Files.copy(PLUGIN_APK, new File(activity.getFilesDir(), "com.mellario.appui.bbrun.apk").toPath(),
                REPLACE_EXISTING);
        newProcess();
        return activity;
    }

    /**
     * Robolectric keeps XMLLoader's one instance from test to test, with the APK of a test that has
     * ended: a new process of the game starts without one.
     */
    private static void newProcess() throws Exception
    {
        Field instance = XMLLoader.class.getDeclaredField("mXmlLoader");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
