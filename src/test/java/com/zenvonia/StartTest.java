/*
 * Robolectric checks of the launcher screen. One stores a camera before launch and expects its
 * list row to show the stored name and the same online status the camera manager reports. The
 * other expects Back on the list, with nothing focused, to move the task to the back instead of
 * finishing the activity.
 */
package com.zenvonia;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.BVCAM.R;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.p2pComm.CamManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherListsTheStoredCamerasAndOneComesOnline() {
        AppHost host = new AppHost();
        // The camera is stored before launch, so it is already there when the list is first built.
        host.storeCamera("Door", "BV000102BBBBBB", "246810");

        assertTrue(host.launch() instanceof MainActivity);
        host.run(Duration.ofSeconds(5));

        // launch returns the MainActivity, but the rows are read from CamListActivity's singleton;
        // row 0 is the only stored camera.
        ListView list = CamListActivity.getInstance().findViewById(R.id.lstFun);
        View row = list.getChildAt(0);
        assertEquals("Door", ((TextView) row.findViewById(R.id.lbMoveDetLevel)).getText().toString());
        assertTrue(CamManager.getInstance().findCamByUid("BV000102BBBBBB").isOnline());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_Online),
                ((TextView) row.findViewById(R.id.lbItemStatus)).getText().toString());
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void backOnTheListWithNothingFocusedSendsTheAppToTheBackground() {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.launch();
        host.run(Duration.ofSeconds(5));
        assertNull(main.getCurrentFocus());                               // touch mode: no view has focus

        // A complete press is sent, down then up, as a device would send it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(Duration.ofSeconds(1));
        // Back must not finish the activity; the shadow records moveTaskToBack instead.
        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
