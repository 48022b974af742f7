package com.welmerel.bizcal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The host's part of a start, with Robolectric as the phone: registers the host stand-ins of stubs/
 * (HostStandIns), hands the intent given as -Dintent=... to the app as Android would, and prints what
 * a user would see. Run with `mvn -q test -Plaunch [-Dintent=...]`; left out of the normal test run.
 * -Dintent takes an intent URI (Intent.toUri(Intent.URI_INTENT_SCHEME), e.g.
 * "intent:#Intent;component=com.welmerel.bizcal.huawei/com.welmerel.bizcal.ui.MainActivity;end")
 * or a component's class name; a widget provider is placed as a home screen places it, under the id
 * -DwidgetId=N (default 1), and configured and saved as a user would;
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
            placeWidget(context, cls);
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

    /**
     * Places a widget as a home screen does: binds a new id to the provider, starts the configure
     * activity that the provider's appwidget-provider XML names and saves there as the user would,
     * then sends APPWIDGET_UPDATE and prints what the widget shows, a list with the rows its
     * service gives.
     */
    private static void placeWidget(Context context, Class<?> cls) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = Integer.getInteger("widgetId", 1);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, cls);
        Bundle metaData = context.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA).metaData;
        XmlResourceParser xml = context.getResources().getXml(metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG) {
            // up to <appwidget-provider>
        }
        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Shadows.shadowOf(manager).addBoundWidget(id, info);
        if (configure != null) {
            info.configure = new ComponentName(context, configure);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            Activity activity = Robolectric.buildActivity(Class.forName(configure).asSubclass(Activity.class), intent).setup().get();
            idle();
            // the user saves the settings as shown
            Shadows.shadowOf(activity).clickMenuItem(R.id.appwidget_config_menu_save);
            idle();
            boolean saved = Shadows.shadowOf(activity).getResultCode() == Activity.RESULT_OK;
            System.out.println("-> configured in " + configure + (saved ? ", saved" : ", cancelled"));
        }
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        View view = Shadows.shadowOf(manager).getViewFor(id);
        System.out.println("widget " + id + ":");
        if (view != null) {
            printTexts(view, "  ");
            printListRows(view);
        }
    }

    /**
     * The rows of a widget's list as the home screen gets them: it starts the service the list's
     * intent names and has the service's factory load them.
     */
    private static void printListRows(View view) throws Exception {
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() instanceof RemoteViewsAdapter) {
            Intent intent = ((RemoteViewsAdapter) ((AbsListView) view).getAdapter()).getRemoteViewsServiceIntent();
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(cls, intent).create().get();
            RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
            factory.onCreate();
            factory.onDataSetChanged();
            System.out.println("  list, " + factory.getCount() + " rows:");
            for (int i = 0; i < factory.getCount(); i++) {
                RemoteViews row = factory.getViewAt(i);
                if (row != null) printTexts(row.apply(view.getContext(), new FrameLayout(view.getContext())), "    ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printListRows(group.getChildAt(i));
        }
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
