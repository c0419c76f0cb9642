/*
 * Checks the host heartbeat end to end against a ReceiverRig. Starting MainActivity with a
 * remembered receiver starts HostHeartbeatService, whose beats are counted among the lines the
 * receiver gets. Odd replies, a key event and a report-info request are then sent in.
 * MirrorConstants.carPicMode and the EventBus are global, so setUp and tearDown set the mode to 1
 * and register and unregister the Marks listener around each test.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.ReceiverRig.count;
import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.hwcar.service.HostHeartbeatService;
import com.belnenex.hwcar.tool.BelneNexUtil;
import com.belnenex.hwcar.tool.EventCollections;
import com.belnenex.hwcar.tool.SpUtil;
import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.mirror.MirrorConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.receiver.ReceiverStandIn;

/**
 * J13: once the host port connects, HostHeartbeatService beats, follows the receiver's picture
 * mode, reports the client's info on request and stops on EVENT_FINISH_HOST_SERVICE.
 */
@RunWith(RobolectricTestRunner.class)
public class J13HeartbeatTest {
    private Application app;
    private ReceiverRig rig;
    private final Marks marks = new Marks();

    public static class Marks {
        /**
         * Copy-on-write because EventBus may post from another thread while the test thread reads
         * the list.
         */
        final List<Integer> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(EventCollections event) {
            seen.add(event.getEventMark());
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MirrorConstants.carPicMode = 1;
        rig = new ReceiverRig(app, "Car-A");
        rig.remember(rig.rx.get(0));
        SpUtil.putString(app, "belnenex_client_name", "Tom's phone");
        EventBus.getDefault().register(marks);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(marks);
        rig.stop();
        MirrorConstants.carPicMode = 1;
    }

    @Test
    public void beatsFollowPictureModeReportInfoAndStop() throws Exception {
        ReceiverStandIn carA = rig.rx.get(0);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] started = new Intent[1];
        // Drains every recorded service start and keeps the heartbeat one, since MainActivity may
        // start other services as well.
        waitFor("heartbeat service started", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (HostHeartbeatService.class.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        ServiceController<HostHeartbeatService> service =
                Robolectric.buildService(HostHeartbeatService.class, started[0]).create().startCommand(0, 1);

        waitFor("two beats", () -> count(carA, "host {\"carbeat\"") >= 2);
        // a blank line, a line that is no object and a mode that is no number don't stop the beats
        carA.addOddReplies(" ", "[1]", "{\"replyCarbeat\":3,\"carPicMode\":\"far\"}");
        // At least four more beats after the first two show the loop kept running past all three
        // replies.
        waitFor("beats past the odd replies", () -> count(carA, "host {\"carbeat\"") >= 6);
        BelneNexAPI.init(app).event().sendKeyEvent(705);
        // Waits for both the new mode and an EVENT_CAR_PIC_MODE_CHANGED post seen by Marks after
        // the key event.
        waitFor("picture mode 2", () -> MirrorConstants.carPicMode == 2
                && marks.seen.contains(EventCollections.EVENT_CAR_PIC_MODE_CHANGED));
        carA.requestReportInfo();
        waitFor("client info", () -> carA.received().stream().anyMatch(line -> line.startsWith("host {\"replyInfo\"")
                && line.contains("\"clientName\":\"Tom's phone\"") && line.contains("\"clientType\":1")));

        // Stopping the heartbeat must make the service stop itself, which the shadow records.
        BelneNexUtil.stopHostHeartBeat();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        long beats = count(carA, "host {\"carbeat\"");
        // After destroy, at most one more beat may arrive, to allow for one already in flight; the
        // pause gives a loop that kept running time to send more.
        Thread.sleep(1300);
        assertTrue(count(carA, "host {\"carbeat\"") <= beats + 1);
    }
}
