/*
 * Drives one startAppUI call from start to finish and reports on stdout: the plug-in's log, the
 * return code, the view tree with ids, tags and texts, a PNG of the drawn window, and the output
 * of the two listeners. The drawing needs native graphics mode. The buttons are looked up by
 * resource name, so an orderInfo with no screen skips the clicks.
 */
package com.raldato.bbrun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.appui.bbrun.R;
import com.mellario.appui.bbrun.v1001.common.XMLLoader;
import com.mellario.appui.bbrun.v1001.sdk.SkyPayPluginServer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: it does the payment host's part inside the game com.raldato.bbrun, under
 * Robolectric. It starts the game's Activity, copies the built plug-in APK into the game's files
 * folder, where XMLLoader looks for it, and calls startAppUI with the orderInfo of -DorderInfo=.
 * It prints what the screen then shows, saves it as target/pay-screen.png, and clicks confirm and
 * close. Run it with: mvn -B test -Dtest=GameExample -DorderInfo='payPointNum=16&'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample
{
    @Test
    public void run() throws Exception
    {
        // Routes the plug-in's log calls to stdout beside the example's own lines.
        ShadowLog.stream = System.out;
        // Without -DorderInfo, pay point 16 is shown.
        String orderInfo = System.getProperty("orderInfo", "payPointNum=16&");
        Activity activity = Game.start();

        int result = new SkyPayPluginServer().startAppUI(activity, new Handler(Looper.getMainLooper()), orderInfo,
                v -> System.out.println("confirm listener ran"), v -> System.out.println("cancel listener ran"));
        System.out.println("startAppUI(\"" + orderInfo + "\") returned " + result);
        ViewGroup content = activity.findViewById(android.R.id.content);
        print(content, "");

        // Running the pending main-looper work lays the window out; before that its size can be 0,
        // and createBitmap rejects a zero width or height.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/pay-screen.png"))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/pay-screen.png");

        XMLLoader loader = XMLLoader.getInstance(activity);
        View confirm = loader.findViewById(content, "image_view_pay_dialog_confirm");
        View close = loader.findViewById(content, "image_view_pay_dialog_close");
        // Either lookup is null when no pay screen was shown, and then nothing is clicked.
        if (confirm != null && close != null)
        {
            System.out.println("click confirm:");
            confirm.performClick();
            System.out.println("click close:");
            close.performClick();
        }
    }

    /**
     * Prints one line per view, depth first, indenting each level two spaces deeper.
     */
    private static void print(View v, String indent) throws IllegalAccessException
    {
        String line = indent + v.getClass().getSimpleName() + " id=" + idName(v.getId()) + " tag=" + v.getTag();
        if (v instanceof TextView)
        {
            line += " text=" + ((TextView) v).getText();
        }
        System.out.println(line);
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Finds by reflection the R.id field whose value equals the id and returns its name, the first
     * match winning; failing that, the content frame gets its own label and anything else,
     * including views with no id, gets "none".
     */
    private static String idName(int id) throws IllegalAccessException
    {
        for (Field f : R.id.class.getFields())
        {
            if (f.getInt(null) == id)
            {
                return f.getName();
            }
        }
        return id == android.R.id.content ? "android:content" : "none";
    }
}
