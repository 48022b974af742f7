package com.welmerel.bizcal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The host's part of a start, with Robolectric as the phone: registers the host stand-ins of stubs/
 * (HostStandIns), hands the intent given as -Dintent=... to the app as Android would, and prints what
 * a user would see. Run with `mvn -q test -Plaunch [-Dintent=...]`; left out of the normal test run.
 * -Dintent takes an intent URI (Intent.toUri(Intent.URI_INTENT_SCHEME), e.g.
 * "intent:#Intent;component=com.welmerel.bizcal.huawei/com.welmerel.bizcal.ui.MainActivity;end")
 * or a component's class name; -DwidgetId=N with a widget provider sends APPWIDGET_UPDATE for it;
 * -Dgrant=true grants the app's permissions first, as a user allowing them in the system's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostStandIns.register(context);
        if (Boolean.getBoolean("grant")) {
            // The user answers the system's permission dialog with "Allow" for every permission the app declares.
            String[] declared = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(declared);
        }
        Intent intent = parseIntent(context, System.getProperty("intent", ""));
        ComponentName component = intent.getComponent();
        PackageManager pm = context.getPackageManager();
        Class<?> cls = Class.forName(component.getClassName());
        System.out.println("== " + component.flattenToShortString());
        if (Activity.class.isAssignableFrom(cls)) {
            startActivity(intent, cls);
        } else if (android.appwidget.AppWidgetProvider.class.isAssignableFrom(cls)) {
            updateWidget(context, cls);
        } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            context.sendBroadcast(intent);
            idle();
            printNotifications(context);
        } else if (Service.class.isAssignableFrom(cls)) {
            Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
            idle();
            printNotifications(context);
        } else {
            System.out.println("not a component: " + cls);
        }
    }

    private static Intent parseIntent(Context context, String value) throws Exception {
        if (value.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
            ActivityInfo info = found.get(0).activityInfo;
            return main.setComponent(new ComponentName(context.getPackageName(), info.name));
        }
        if (value.startsWith("intent:")) {
            return Intent.parseUri(value, Intent.URI_INTENT_SCHEME);
        }
        return new Intent().setComponent(new ComponentName(context.getPackageName(), value));
    }

    private static void startActivity(Intent intent, Class<?> cls) throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
        idle();
        Activity activity = controller.get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("-> starts " + next.getComponent().getClassName());
            Class<?> nextCls = Class.forName(next.getComponent().getClassName());
            if (Activity.class.isAssignableFrom(nextCls)) {
                activity = Robolectric.buildActivity(nextCls.asSubclass(Activity.class), next).setup().get();
                idle();
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("title: " + activity.getTitle());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("asks for permissions: " + java.util.Arrays.toString(asked.requestedPermissions));
        }
        printTexts(root, "");
        File out = new File("target/launch-" + activity.getClass().getSimpleName() + ".png");
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void updateWidget(Context context, Class<?> cls) throws InterruptedException {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager shadow = Shadows.shadowOf(manager);
        int id = Integer.getInteger("widgetId", 1);
        shadow.createWidgets(cls.asSubclass(android.appwidget.AppWidgetProvider.class),
                android.R.layout.simple_list_item_1, 1);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, cls));
        if (ids.length > 0) id = ids[ids.length - 1];
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, cls))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        context.sendBroadcast(update);
        idle();
        View view = shadow.getViewFor(id);
        System.out.println("widget " + id + ":");
        if (view != null) printTexts(view, "  ");
    }

    private static void printNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            Bundle extras = n.extras;
            System.out.println("notification: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    /** Lets the main looper run what is due within a few seconds, as a user would wait for the screen to settle. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }
}
