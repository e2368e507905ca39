package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dravelor.livestreaming.videoeditor.activities.FakeActivity;
import com.dravelor.livestreaming.videoeditor.host.HostDevice;
import com.dravelor.livestreaming.videoeditor.service.RecService;
import com.dravelor.livestreaming.videoeditor.service.RecServiceListener;
import com.dravelor.livestreaming.videoeditor.service.RecordEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Recording and screenshot tests: RecService driven by its commands, its overlays and broadcasts. */
public abstract class CaptureTest extends AppTest {
    private ServiceController<RecService> service;
    protected final List<String> events = new ArrayList<>();

    /** Starts the service with its floating buttons as the home screen does, and binds a client. */
    protected RecService startService() {
        service = Robolectric.buildService(RecService.class, command("RecService.CMD_ATTACH_FLOAT_CENTER"));
        service.create().startCommand(0, 1);
        send("RecService.CMD_ATTACH_FLOAT_SCREEN_SHOT");
        RecService.RecBinder binder = (RecService.RecBinder) service.get().onBind(new Intent(app, RecService.class));
        binder.getService().addServiceListener(new RecServiceListener() {
            @Override
            public void onServiceStateChanged(RecordEvent event) {
                events.add(event.name());
            }

            @Override
            public void onDurationChanged(RecordEvent event, long duration) {
                events.add("tick");
            }
        });
        idle();
        return service.get();
    }

    protected Intent command(String command) {
        return new Intent(app, RecService.class).putExtra("RecService.Extra", command);
    }

    protected void send(String command) {
        service.withIntent(command(command)).startCommand(0, 2);
    }

    /** The helper activity the recorder or capturer started, created as the system would. */
    protected ActivityController<FakeActivity> fakeActivity() {
        return Robolectric.buildActivity(FakeActivity.class, started(FakeActivity.class)).setup();
    }

    /** The user's answer at the capture prompt; the finished activity then goes away. */
    protected void answer(ActivityController<FakeActivity> activity, boolean accept) {
        assertTrue(HostDevice.answerScreenCapture(activity.get(), accept));
        assertTrue(activity.get().isFinishing());
        activity.pause().stop().destroy();
    }

    /** The next activity of that class started since the last look, or null. */
    protected Intent started(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The view of that id in the topmost window holding one. */
    protected View overlay(int id) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = windows.get(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected List<String> broadcasts(String action) {
        List<String> paths = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                paths.add(intent.getStringExtra("path"));
            }
        }
        return paths;
    }
}
