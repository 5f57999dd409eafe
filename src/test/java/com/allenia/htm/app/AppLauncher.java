/*
 * Boots the app under Robolectric the way the device launcher would, then prints the texts on
 * screen. launch asks the package manager for the launch intent, loads the activity class it names
 * and drives that activity to the resumed state. start shows the latest dialog if it is still
 * showing, and the activity window otherwise. textViews walks that view tree depth-first and
 * collects the text views that have text. The splash tests reuse launch and textViews, so the
 * indexes they use depend on this traversal order.
 */
package com.allenia.htm.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host does: creates and starts the launcher activity that the manifest
 * names, then prints what the screen shows. Run it with {@code mvn -q test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        Activity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is showing sits above the activity, so its window is what the user sees; a
        // missing or dismissed dialog falls back to the activity's own decor view.
        View screen = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println(activity.getClass().getSimpleName() + " shows:");
        for (TextView text : textViews(screen)) {
            System.out.println("  " + text.getText());
        }
    }

    /** Creates, starts and resumes the activity that the manifest launches. */
    static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent names the activity that the manifest marks as launcher; with no such activity
        // this is null and the next step throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible in order, so any dialog
            // shown in those callbacks is already up when this returns.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text views under {@code view} that show a text, in the order they are drawn. */
    static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        // A text view with text ends the walk on that branch; an empty one adds nothing. Example:
        // a dialog with a title, a body and two buttons yields four entries in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(textViews(group.getChildAt(i)));
            }
        }
        return found;
    }
}
