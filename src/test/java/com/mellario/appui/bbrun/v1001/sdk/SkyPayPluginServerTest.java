/*
 * Tests SkyPayPluginServer.startAppUI, which reads payPointNum out of an orderInfo string and puts
 * the matching pay screen into the Activity's content. A run is judged by its return code, the
 * first child of android.R.id.content, the backgrounds of that screen's views, the keep-screen-on
 * window flag and the order in which the two listeners add to clicks. A package other than the
 * game's gets -1, and an unknown pay point gets 0 with nothing shown.
 */
package com.mellario.appui.bbrun.v1001.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mellario.appui.bbrun.R;
import com.raldato.bbrun.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SkyPayPluginServerTest
{
    /**
     * JUnit makes a new test object for each test, so the list starts empty in each.
     */
    private final List<String> clicks = new ArrayList<>();

    private int start(Activity activity, String orderInfo)
    {
        // The confirm listener records "confirm" and the cancel listener "cancel", so the list
        // shows which ran and in what order.
        return new SkyPayPluginServer().startAppUI(activity, new Handler(Looper.getMainLooper()), orderInfo,
                v -> clicks.add("confirm"), v -> clicks.add("cancel"));
    }

    private static ViewGroup content(Activity activity)
    {
        return activity.findViewById(android.R.id.content);
    }

    private static boolean keepsScreenOn(Activity activity)
    {
        // Tests the single FLAG_KEEP_SCREEN_ON bit in the window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void assertDrawable(int drawable, View v)
    {
        assertEquals(drawable, shadowOf(v.getBackground()).getCreatedFromResId());
    }

    @Test
    public void gamePayPointShowsItsTextsAndButtons() throws Exception
    {
        Activity activity = Game.start();

        // The parameters around payPointNum are expected to be ignored; 17 picks the screen whose
        // texts and drawables follow.
        assertEquals(0, start(activity, "a=1&payPointNum=17&b=2"));

        View screen = content(activity).getChildAt(0);
        assertEquals(R.id.background, screen.getId());
        assertEquals("升级技能需要消耗钻石本次将获得60颗钻石一次收取6元信息费（不含通信费）。",
                ((TextView) screen.findViewById(R.id.text_view_charge_hint)).getText().toString());
        assertEquals("信息费由合作伙伴代为收取，收费成功后运营商会发送短信到您的收件箱。客服热线: 400-0123-456 ",
                ((TextView) screen.findViewById(R.id.text_view_tel)).getText().toString());
        View close = screen.findViewById(R.id.image_view_pay_dialog_close);
        View confirm = screen.findViewById(R.id.image_view_pay_dialog_confirm);
        assertDrawable(R.drawable.charge_dialog_bg, screen);
        assertDrawable(R.drawable.charge_dialog_close, close);
        assertDrawable(R.drawable.confirm_charge, confirm);
        // Confirm is clicked before close, so the list must read confirm then cancel, which also
        // shows that close is wired to the cancel listener.
        confirm.performClick();
        close.performClick();
        assertEquals(Arrays.asList("confirm", "cancel"), clicks);
        assertTrue(keepsScreenOn(activity));
        assertTrue(ShadowLog.getLogsForTag("skymobipay").stream()
                .anyMatch(log -> log.msg.startsWith("[V1001][SkyPayPluginServer]set Content View")));
    }

    /** Shows the pay point and checks that, of its titles and hints, only the given two are dressed. */
    private void assertDressedOnly(Activity activity, String payPoint, int title, int titleDrawable, int hint,
            int hintDrawable)
    {
        assertEquals(0, start(activity, "payPointNum=" + payPoint + "&"));
        ViewGroup screen = (ViewGroup) content(activity).getChildAt(0);
        // Only direct children are checked; image buttons are not checked at all, and every other
        // view besides the title and hint must have no background.
        for (int i = 0; i < screen.getChildCount(); i++)
        {
            View v = screen.getChildAt(i);
            if (v.getId() == title)
            {
                assertDrawable(titleDrawable, v);
            }
            else if (v.getId() == hint)
            {
                assertDrawable(hintDrawable, v);
            }
            else if (!(v instanceof ImageButton))
            {
                assertNull(v.getBackground());
            }
        }
    }

    @Test
    public void giftAndStagePayPointsDressOnlyTheirTitleAndHint() throws Exception
    {
        Activity activity = Game.start();

        assertDressedOnly(activity, "19", R.id.title_brilliant, R.drawable.gift_dialog_title_brilliant,
                R.id.hint_brilliant, R.drawable.gift_charge_hint_brilliant);
        // The gift screen also takes its own dialog background; the second call reads child 0
        // again, so its screen is expected to take the first one's place.
        assertDrawable(R.drawable.gift_charge_dialog_bg, content(activity).getChildAt(0));
        assertDressedOnly(activity, "20", R.id.titile_comment, R.drawable.dialog_title_comment,
                R.id.hint_comment, R.drawable.charge_hint_comment);
    }

    /** An Activity of a game that is not com.raldato.bbrun. */
    public static class OtherGameActivity extends Activity
    {
        @Override
        public String getPackageName()
        {
            // Any name but the game's package should make startAppUI refuse.
            return "com.example.othergame";
        }
    }

    @Test
    public void anotherPackageGetsMinusOneAndNothingChanges()
    {
        Activity activity = Robolectric.buildActivity(OtherGameActivity.class).setup().get();

        // Refusal returns -1 and must leave both the window flag and the content untouched.
        assertEquals(-1, start(activity, "payPointNum=16&"));

        assertFalse(keepsScreenOn(activity));
        assertEquals(0, content(activity).getChildCount());
    }

    @Test
    public void unknownPayPointShowsNothing() throws Exception
    {
        Activity activity = Game.start();

        // Pay point 30 has no screen, yet the result is still 0.
        assertEquals(0, start(activity, "a=1&payPointNum=30&b=2"));

        assertEquals(0, content(activity).getChildCount());
    }
}
