package com.welmerel.bizcal.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.bizcal.HostStandIns;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.welmerel.bizcal.util.ProUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the first-start tests share: a phone with the host stand-ins (with the Android calendar
 * storage) and the app's provider, the activity a screen starts next, and finding and tapping shown text.
 */
public final class FirstStart {

    private FirstStart() {
    }

    /** A phone on which the app was just installed: no permission granted, nothing set up. */
    public static Context newPhone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostStandIns.register(context);
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        // A new install runs in a new process: nothing of an earlier test's purchases or sale is cached.
        ReflectionHelpers.setStaticField(ProUtil.class, "sFeatureSet", null);
        ReflectionHelpers.setStaticField(UserActivation.class, "mUserActivationInstance", null);
        return context;
    }

    public static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Starts the activity the given one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        ContentViews.idle();
    }

    /** Idles the main thread until the condition holds, at most five seconds. */
    public static boolean waitFor(Callable<Boolean> condition) {
        return ContentViews.waitFor(condition);
    }

    /** The shown text view holding exactly this text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    public static Callable<Boolean> showing(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity, text);
            }
        };
    }

    /** Taps the shown text, or the nearest clickable view around it. */
    public static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("not shown: " + text);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }
}
