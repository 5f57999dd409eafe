/*
 * Drives the splash screen through first-run consent. Each test boots the app with
 * AppLauncher.launch and takes the latest dialog as the consent dialog. It finds the dialog's
 * texts by position in the order textViews returns them: title, body, decline, agree. Consent is
 * kept under FIRST_START in the NB_FIRST_START preferences, so the tests also check what a later
 * launch does with or without that flag. Each test method gets a fresh Robolectric application, so
 * every test starts as a first run.
 */
package com.allenia.htm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // lays out text with real font metrics, for the tap on the link
public class SplashActivityTest {
    /**
     * The dialog body must match this exactly; the link test also finds the bracketed policy title
     * in it by index.
     */
    private static final String TEXT = "欢迎您使用一和健康APP，根据个人信息安全规范的要求，尊重并保护用户的个人隐私安全，"
            + "请您在使用前仔细阅读《隐私政策》条款，同意后开启我们的服务。";

    @Test
    public void firstStartShowsConsentDialog() {
        Activity splash = AppLauncher.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(splash instanceof SplashActivity);
        assertTrue(dialog.isShowing());
        assertEquals(List.of("隐私政策", TEXT, "不同意", "同意"),
                views(dialog).stream().map(view -> view.getText().toString()).collect(Collectors.toList()));
        assertFalse(shadowOf(dialog).isCancelable());
        int screenWidth = splash.getResources().getDisplayMetrics().widthPixels;
        // The width is 80% of the screen width, truncated: a 1080-pixel screen gives 864.
        assertEquals((int) (screenWidth * 0.8f), dialog.getWindow().getAttributes().width);
    }

    @Test
    public void tappingPolicyLinkOpensPrivacyPage() {
        Activity splash = AppLauncher.launch();
        TextView content = views(ShadowDialog.getLatestDialog()).get(1);
        Layout layout = content.getLayout();
        // One past the opening bracket is the first character of the title, so the tap lands
        // inside the linked words.
        int offset = TEXT.indexOf("《隐私政策》") + 1;
        int line = layout.getLineForOffset(offset);
        // Layout coordinates are relative to the text area, so padding is added to get view
        // coordinates. The extra pixel moves past the character's leading edge, and y is the
        // middle of its line.
        float x = content.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        float y = content.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // A down and then an up at the same point make one tap on the text.
        content.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        content.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs any work the tap posted to the main looper before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://private.example/privates/privacy-android.html", opened.getDataString());
    }

    @Test
    public void agreeingStoresFlagAndLaterStartsSkipTheDialog() {
        Activity splash = AppLauncher.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Index 3 is the agree button.
        views(dialog).get(3).performClick();
        assertFalse(dialog.isShowing());
        // With true as the default, a missing key fails this check; only a stored false passes.
        assertFalse(firstStart().getBoolean("FIRST_START", true));
        assertStartsMainAndFinishes(splash);

        Activity next = AppLauncher.launch();
        ShadowLooper.idleMainLooper();
        // The second launch shows no new dialog, so the latest one is still the dialog from the
        // first launch.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertStartsMainAndFinishes(next);
    }

    @Test
    public void decliningClosesWithoutFlagAndAsksAgain() {
        Activity splash = AppLauncher.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Index 2 is the decline button.
        views(dialog).get(2).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Declining writes nothing, so the key is absent rather than set to true.
        assertFalse(firstStart().contains("FIRST_START"));

        AppLauncher.launch();
        // With no flag stored, the next launch builds and shows a new dialog.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backIsConsumedOtherKeysPassOn() {
        Activity splash = AppLauncher.launch();
        // Back returns true, meaning handled, and the splash stays open; another key returns
        // false, so the default handling goes on.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    private static void assertStartsMainAndFinishes(Activity splash) {
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static SharedPreferences firstStart() {
        // The file name must match the one the splash code writes, or these checks read an empty
        // file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("NB_FIRST_START", Context.MODE_PRIVATE);
    }

    private static List<TextView> views(Dialog dialog) {
        return AppLauncher.textViews(dialog.getWindow().getDecorView());
    }
}
