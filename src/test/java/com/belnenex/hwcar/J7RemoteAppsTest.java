/*
 * Drives the remote-app screen end to end against a ReceiverStandIn. The main screen reconnects to
 * the remembered receiver, the remote-control screen opens the app grid, and a tap asks the
 * receiver to start an app. AppManager's singleton keeps the fetched list across screens, so each
 * test clears it first. The first test relies on that kept list to go on showing five apps after a
 * second fetch gets a broken answer. The second test covers a broken answer with nothing kept, and
 * a fetch with no receiver at all.
 */
package com.belnenex.hwcar;

import static com.belnenex.hwcar.J2FindConnectTest.item;
import static com.belnenex.hwcar.ReceiverRig.next;
import static com.belnenex.hwcar.ReceiverRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.hwcar.remoteapp.AppManager;
import com.belnenex.hwcar.ui.activity.MainActivity;
import com.belnenex.hwcar.ui.activity.RemoteAppActivity;
import com.belnenex.hwcar.ui.activity.RemoteControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

import standin.receiver.ReceiverStandIn;

/**
 * J7: the receiver's apps show in a grid and start on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class J7RemoteAppsTest {
    private ReceiverRig rig;
    private ReceiverStandIn carA;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared before each test so a list kept from an earlier test cannot fill the grid
        // without a fetch.
        AppManager.getSingleton().setData(null);
        rig = new ReceiverRig(app, "Car-A");
        carA = rig.rx.get(0);
        // Remembering the receiver makes MainActivity reconnect to it at start, which the tests
        // wait for through clientName.
        rig.remember(carA);
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void appsShowInFourColumnsAndTapStartsTheSecond() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("connected", () -> carA.clientName() != null);
        main.findViewById(R.id.btn_main_remote_entry).performClick();
        RemoteControlActivity remote = next(main, RemoteControlActivity.class).get();
        remote.findViewById(R.id.btn_remote_keyboard).performClick();
        RemoteAppActivity apps = next(remote, RemoteAppActivity.class).get();
        RecyclerView grid = apps.findViewById(R.id.rv_remote_app);

        // The list comes from a background fetch, so the adapter can still be null or empty when
        // the screen resumes; the receiver hands out five apps.
        waitFor("app list", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 5);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.INVISIBLE, apps.findViewById(R.id.pb_remote_app).getVisibility());
        View second = item(grid, 1);
        assertEquals("Music", ((TextView) second.findViewById(R.id.tv_item_program)).getText().toString());
        assertNotNull(((ImageView) second.findViewById(R.id.iv_item_program)).getDrawable());

        second.performClick();
        waitFor("app started", () -> "com.car.music".equals(carA.startedApp()));

        // opened again: the last list shows, and a refused fresh list leaves both grids as they are
        carA.cutAppList(100);
        RemoteAppActivity again = Robolectric.buildActivity(RemoteAppActivity.class).setup().get();
        // a task queued behind the fetch on AppManager's worker tells when the refused list is parsed
        ReflectionHelpers.<ExecutorService>getField(AppManager.getSingleton(), "mExecutorService")
                .submit(() -> { }).get();
        // Idling once the worker task has finished delivers whatever the parse posted to the main
        // thread, so the counts below see its outcome.
        shadowOf(Looper.getMainLooper()).idle();
        // Two requests prove the reopened screen fetched again instead of only showing the kept
        // list.
        assertEquals(2, ReceiverRig.count(carA, "GetAppList"));
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.rv_remote_app)).getAdapter().getItemCount());
        // The first screen's grid is checked too, because the refused answer must not clear the
        // shared list it shows.
        assertEquals(5, grid.getAdapter().getItemCount());
    }

    @Test
    public void brokenOrMissingListHidesLoadingAndShowsNothing() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("connected", () -> carA.clientName() != null);
        // setUp cleared the list, so this broken answer is all the screen gets.
        carA.cutAppList(100);
        RemoteAppActivity broken = Robolectric.buildActivity(RemoteAppActivity.class).setup().get();
        waitFor("list refused", () -> ReceiverRig.count(carA, "GetAppList") == 1
                && broken.findViewById(R.id.pb_remote_app).getVisibility() == View.INVISIBLE);
        // When no list was parsed, no adapter is set at all, not even an empty one.
        assertNull(((RecyclerView) broken.findViewById(R.id.rv_remote_app)).getAdapter());

        // Stopping the rig disconnects the phone and shuts the receiver, so the next screen has
        // nobody to ask; tearDown's second stop then finds nothing left.
        rig.stop();
        AppManager.getSingleton().setData(null);
        RemoteAppActivity none = Robolectric.buildActivity(RemoteAppActivity.class).setup().get();
        waitFor("no list", () -> none.findViewById(R.id.pb_remote_app).getVisibility() == View.INVISIBLE);
        assertNull(((RecyclerView) none.findViewById(R.id.rv_remote_app)).getAdapter());
    }
}
