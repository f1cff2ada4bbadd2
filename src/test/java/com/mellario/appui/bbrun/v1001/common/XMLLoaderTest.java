/*
 * Tests XMLLoader under Robolectric: where it finds the plug-in APK, how it resolves drawables by
 * name and by tag, the package name it reports, and copying an asset out of the APK. Every test
 * gets its Activity from Game.start(), which copies the built APK into the files folder and clears
 * XMLLoader's single instance, so the next getInstance call picks the APK path anew. The chosen
 * path shows only in the loader's log, which loggedApkPath reads back.
 */
package com.mellario.appui.bbrun.v1001.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mellario.appui.bbrun.R;
import com.raldato.bbrun.Game;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class XMLLoaderTest
{
    /**
     * The SD card copy is first signed with a key other than the game's, so the files folder copy
     * is expected; once the archive carries the game's own key and a new process starts, the SD
     * card copy is expected instead.
     */
    @Test
    public void sdCardPluginsFolderComesBeforeFilesFolderOnlyWithTheGamesKey() throws Exception
    {
        Activity activity = Game.start();
        // Marked mounted so that the external storage, and the plugins folder on it, count as a
        // place to look.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File plugins = new File(Environment.getExternalStorageDirectory(), XMLLoader.APK_DIR);
        plugins.mkdirs();
        Files.copy(Game.PLUGIN_APK, new File(plugins, "com.mellario.appui.bbrun.apk").toPath());
        String onSdCard = Environment.getExternalStorageDirectory() + "/" + XMLLoader.APK_DIR + "com.mellario.appui.bbrun.apk";
        Signature gameKey = new Signature("0102");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The game's own signatures become the key that the SD card archive is compared against.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {gameKey};
        PackageInfo plugin = new PackageInfo();
        plugin.signatures = new Signature[] {new Signature("0304")};
        packages.setPackageArchiveInfo(onSdCard, plugin);

        XMLLoader.getInstance(activity);
        assertEquals(activity.getFilesDir() + "/com.mellario.appui.bbrun.apk", loggedApkPath());

        plugin.signatures = new Signature[] {gameKey};
        // Game.start() clears the instance built above; without it getInstance would return that
        // instance and the path would not be chosen again.
        XMLLoader.getInstance(Game.start());
        assertEquals(onSdCard, loggedApkPath());
    }

    /**
     * Takes the newest log line of tag skymobipay with the prefix, as the test above loads twice,
     * and cuts out the path before the process marker: "[V1001][XMLLoader]apkPath =
     * /a/b.apk[prcessid=7]" gives "/a/b.apk". With no such line, get(-1) throws.
     */
    private static String loggedApkPath()
    {
        String prefix = "[V1001][XMLLoader]apkPath = ";
        List<LogItem> paths = ShadowLog.getLogsForTag("skymobipay").stream()
                .filter(log -> log.msg.startsWith(prefix)).collect(Collectors.toList());
        String last = paths.get(paths.size() - 1).msg;
        return last.substring(prefix.length(), last.indexOf("[prcessid="));
    }

    @Test
    public void drawablesByName() throws Exception
    {
        Activity activity = Game.start();
        XMLLoader loader = XMLLoader.getInstance(activity);

        // A known name must map to the resource it was built from and an unknown one to null; both
        // setters must leave the view untouched for an unknown name.
        assertEquals(R.drawable.confirm_share, shadowOf(loader.getDrawable("confirm_share")).getCreatedFromResId());
        assertNull(loader.getDrawable("no_such_drawable"));

        ImageView image = new ImageView(activity);
        loader.setImageDrawable(image, "no_such_drawable");
        assertNull(image.getDrawable());
        loader.setImageDrawable(image, "dialog_title_share");
        assertEquals(R.drawable.dialog_title_share, shadowOf(image.getDrawable()).getCreatedFromResId());

        View view = new View(activity);
        loader.setBackgroundDrawable(view, "no_such_drawable");
        assertNull(view.getBackground());
        loader.setBackgroundDrawable(view, "charge_hint_share");
        assertEquals(R.drawable.charge_hint_share, shadowOf(view.getBackground()).getCreatedFromResId());
    }

    @Test
    public void tagWithoutBgLeavesTheViewBare() throws Exception
    {
        Activity activity = Game.start();
        FrameLayout screen = new FrameLayout(activity);
        View child = new View(activity);
        child.setId(R.id.background);
        child.setTag("charge_dialog_bg");
        screen.addView(child);

        // Although the child's tag names an existing drawable, its background is expected to stay
        // unset.
        XMLLoader.getInstance(activity).setBackgroundByTag(screen, "background");

        assertNull(child.getBackground());
    }

    @Test
    public void packageNameIsThePluginsWithoutItsVersion()
    {
        assertEquals("com.mellario.appui.bbrun", XMLLoader.Get_JAR_PACKAGE_NAME());
    }

    @Test
    public void retrieveApkFromAssetsCopiesAnAsset() throws Exception
    {
        Activity activity = Game.start();
        Path apk = activity.getFilesDir().toPath().resolve("com.mellario.appui.bbrun.apk");
        byte[] note = "note of the plug-in".getBytes(StandardCharsets.UTF_8);
        // Opening the copied APK as a zip file system and closing it writes the new asset back, so
        // this must come before getInstance; createDirectory throws if the APK already has an
        // assets folder.
        try (FileSystem zip = FileSystems.newFileSystem(apk))
        {
            Files.createDirectory(zip.getPath("assets"));
            Files.write(zip.getPath("assets/note.txt"), note);
        }
        XMLLoader loader = XMLLoader.getInstance(activity);
        File copy = new File(activity.getCacheDir(), "note.txt");

        assertTrue(loader.retrieveApkFromAssets("note.txt", copy.getPath()));
        assertArrayEquals(note, Files.readAllBytes(copy.toPath()));
        // An asset the APK lacks makes the copy report false rather than throw.
        assertFalse(loader.retrieveApkFromAssets("missing.txt", new File(activity.getCacheDir(), "missing").getPath()));
    }
}
