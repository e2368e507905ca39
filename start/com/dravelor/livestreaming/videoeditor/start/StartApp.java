/*
 * Drives one start of the app by playing the activity manager: whatever the app starts is queued
 * on the application's shadow, and settle() drains that queue until nothing new is asked. The
 * activities list serves as the back stack, with top() being its last unfinished entry. launch()
 * and finishFinished() move the entries around it through pause, stop, restart and resume.
 * Services are kept by class name, so the instance bindable() creates before launch is the one
 * that later start calls reach. actAsUser() clicks through screens found by id name and hands the
 * system prompts those clicks open to answerSystem().
 */
package com.dravelor.livestreaming.videoeditor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.host.HostDevice;
import com.dravelor.livestreaming.videoeditor.service.RecService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric as Android would, and does the host's part and no more: it
 * launches the manifest's launcher activity, starts each activity and service the app starts, and,
 * with -Dstart.allow=true, does what a user does who allows what the app asks and reads the guide
 * through. Then it prints the screen it lands on and writes a picture of it
 * (-Dstart.png, default target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Launch order, oldest first; finished entries stay until finishFinished() removes them.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Keyed by class name, the same key startService() looks up through component.getClassName(),
     * so each service class gets one instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    /**
     * The request already answered, compared by identity, because getLastRequestedPermission()
     * keeps returning the same request after it has been handled.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        // Must be set first, since launch(), bindable() and find() all read it.
        app = RuntimeEnvironment.getApplication();
        HostDevice.install();
        // The home screen binds RecService: the system creates it for that bind.
        bindable(RecService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launcher);
        settle();
        // True only when the system property start.allow equals "true", ignoring case.
        if (Boolean.getBoolean("start.allow")) {
            actAsUser();
        }
        Activity top = top();
        System.out.println("Landed on: " + (top == null ? "no screen" : top.getClass().getName()));
        if (top != null) {
            print(top.getWindow().getDecorView(), "  ");
            File png = new File(System.getProperty("start.png", "target/start-screen.png"));
            writePng(top.getWindow().getDecorView(), png);
            System.out.println("Picture: " + png.getAbsolutePath());
        }
    }

    /** The user: Allow on each permission panel, allows in the system screens, reads the guide. */
    private void actAsUser() {
        // Capped at ten clicks; each step clicks at most one view and stops as soon as none of the
        // three is shown.
        for (int step = 0; step < 10 && top() != null; step++) {
            Activity top = top();
            View allow = find(top, "tv_allow");
            View guidePage = find(top, "guide_root");
            View guideEnd = find(top, "guide_start");
            if (allow != null && allow.isShown()) {
                allow.performClick();
                answerSystem(top);
            } else if (guideEnd != null && guideEnd.isShown()) {
                guideEnd.performClick();
            } else if (guidePage != null && guidePage.isShown()) {
                guidePage.performClick();
            } else {
                return;
            }
            // Runs whatever the click started before the next step looks for the top screen again.
            settle();
        }
    }

    /** The system screens the app opened for the user: the overlay settings and the permission prompt. */
    private void answerSystem(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the next started-for-result intent off the queue whatever its action, so a later
        // call never sees it again.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        if (settings != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(settings.intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
            // Stop, result, then restart/start/resume: the activity receives its result while it
            // is away, as when it returns from the settings screen.
            controller(activity).pause().stop();
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            controller(activity).restart().start().resume();
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            // Grants on the application so later permission checks report granted, not just the
            // callback.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED entry per requested permission; two permissions give {0, 0}.
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Runs what the app asked the system for until nothing more is asked. */
    private void settle() {
        for (int round = 0; round < 50; round++) {
            // Runs the main looper's pending work first, so starts the app posted are already
            // queued when checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            // The activity queue is only read when no service is waiting, so a pending activity
            // stays queued for a later round.
            Intent activity = service == null ? shadowOf(app).getNextStartedActivity() : null;
            if (service != null) {
                startService(service);
            } else if (activity != null) {
                launch(activity);
            } else if (!finishFinished()) {
                return;
            }
        }
    }

    private void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents and other packages' components, such as system settings, are left
        // alone, as no activity of theirs can be built here.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        Activity below = top();
        if (below != null) {
            // The covered activity is paused before the new one is set up, and stopped only
            // afterwards, in the order Android uses.
            controller(below).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(component), intent);
        activities.add(controller);
        // setup() takes the new activity through create, start and resume, so it becomes top().
        controller.setup();
        // An activity that finished during the new one's setup is not stopped here;
        // finishFinished() tears it down.
        if (below != null && !below.isFinishing()) {
            controller(below).stop();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> bindable(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.put(cls.getName(), controller);
        ComponentName name = new ComponentName(app, cls);
        // Registers the binder from onBind(), so a bindService call for this component connects to
        // this already created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent().setComponent(name)));
        return controller;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            // Created once and remembered, so repeated starts reach the same instance with
            // onCreate run once.
            controller = Robolectric.buildService(StartApp.<Service>load(component), intent).create();
            services.put(component.getClassName(), controller);
        }
        // Every start is delivered with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Destroys the activities that finished and resumes the one they uncover; false when none. */
    private boolean finishFinished() {
        boolean any = false;
        // Iterates over a copy, since entries are removed from the list inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                controller.pause().stop().destroy();
                any = true;
            }
        }
        Activity top = top();
        // Only the uncovered activity comes back, through restart, start and resume, because
        // launch() stopped it when it was covered.
        if (any && top != null) {
            controller(top).restart().start().resume();
        }
        return any;
    }

    private Activity top() {
        // Scans from the newest entry and skips finishing ones not yet removed; an empty stack
        // gives null.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i).get();
            }
        }
        return null;
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        // Matched by identity, so only activities built by launch() have a controller.
        throw new IllegalStateException("not started here: " + activity);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(ComponentName component) {
        try {
            return (Class<T>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private View find(Activity activity, String idName) {
        // getIdentifier() gives 0 when the app has no id by that name, so find() returns null for
        // it; findViewById() is also null when the current layout lacks that id.
        int id = activity.getResources().getIdentifier(idName, "id", app.getPackageName());
        return id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
    }

    private void print(View view, String indent) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each level adds two spaces; a visible TextView with id title and text Hi prints as its
        // indent, then TextView #title "Hi".
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // An id made in code has no name.
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void writePng(View view, File file) throws Exception {
        // createBitmap() rejects a width or height of zero, so a view that was never laid out
        // gives a 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The absolute path always has a parent, even for a bare file name; mkdirs() creates
        // missing folders such as target.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
