/*
 * Drives UpdateNoticeActivity under Robolectric in two modes: TYPE_UPDATE_NOTICE, raised by the
 * sync when the app is in front and an auto-update plug has a newer cloud version, and
 * TYPE_UPDATE, raised when a plug with auto-update off is started. Each test builds host data from
 * the PLUG template and starts the bundle through TestHost. It then takes the next started
 * activity intent, sets the activity up from it and presses the dialog's buttons. Finally it
 * checks bundle versions and states, the toast and whether the plug stays pending. Static state
 * kept by the activity and PluginManager is reset by reflection before and after each test.
 */
package com.bradeno.manager1;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bradeno.interf.PlugInterface.TfPlugInfo;
import com.bradeno.manager.R;
import com.bradeno.manager1.event.ActionType;
import com.bradeno.manager1.event.EventBus;
import com.bradeno.manager1.plug.PlugItem;
import com.bradeno.manager1.util.PluginManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.HostFramework;
import host.HostStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update notice the sync raises and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {
    /**
     * Template with NAME, STATE and AUTO placeholders: one installed plug at 1.0 and a cloud entry
     * at 1.1 whose display name is a fixed prefix followed by the plug name and whose auto_update
     * is AUTO.
     */
    private static final String PLUG = "{'host_version': '3.2.0', 'assets': [],"
            + "'installed': [{'plug_name': 'NAME', 'plug_id': 'NAME', 'version': '1.0', 'state': 'STATE'}],"
            + "'cloud': [{'plug_id': 'NAME', 'plug_name': 'NAME', 'version': '1.1', 'para': {'display_name': '导航NAME', 'auto_update': 'AUTO'}}]}";
    private HostFramework framework;
    /**
     * Kept so a test can recreate the activity that openStarted built.
     */
    private ActivityController<UpdateNoticeActivity> started;

    /** Forgets the notice an earlier test stored. */
    @Before
    public void forgetNotice() throws Exception {
        // The field is static, so it would otherwise carry one test's notice into the next;
        // setting a static field ignores the instance argument, hence null.
        field(UpdateNoticeActivity.class, "plugin").set(null, null);
    }

    /** The app counts as in front only after its first minute. */
    private static void appInFront(boolean inFront) throws Exception {
        // startTime 0 makes the app look started long ago, past its first minute; the current time
        // makes it look just started.
        field(PluginManager.class, "startTime").set(null, inFront ? 0L : System.currentTimeMillis());
    }

    @After
    public void appStarting() throws Exception {
        // Puts the app back to just started, so a later test raises no notice unless it asks for
        // one.
        appInFront(false);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        // getDeclaredField sees only fields declared on that class itself, private ones included,
        // which setAccessible then opens.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private UpdateNoticeActivity openStarted(String type) {
        // Takes and removes the oldest activity start Robolectric has queued, so each call sees
        // the next one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type, intent.getStringExtra("type"));
        // The flag must be set; Android needs it to start an activity from a context that is not
        // an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup runs the activity through create, start and resume, so its dialog is showing when
        // this returns.
        started = Robolectric.buildActivity(UpdateNoticeActivity.class, intent).setup();
        return started.get();
    }

    private UpdateNoticeActivity noticeFromSync(String name) throws Exception {
        // The app must count as in front before the bundle starts, or the first sync raises no
        // notice.
        appInFront(true);
        // It does not start by itself, so only the notice starts it again after the update.
        framework = TestHost.start(PLUG.replace("NAME", name).replace("STATE", "ACTIVE").replace("AUTO", "true")
                .replace("'auto_update'", "'auto_start': 'false', 'auto_update'"));
        // The first sync alone has raised the notice; the plug stays pending until the user or the
        // countdown installs 1.1.
        UpdateNoticeActivity activity = openStarted("TYPE_UPDATE_NOTICE");
        assertEquals("导航" + name + "已更新,请点击确定进行更新。", text(R.id.tv_message));
        assertTrue(new PlugItem(ManagerTest.installedPlugs().get(name)).isPending());
        return activity;
    }

    private static String text(int id) {
        // Reads a text view of the dialog Robolectric saw shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void noticeCountsDownAndInstallsByItselfThenStartsThePlug() throws Exception {
        UpdateNoticeActivity activity = noticeFromSync("n-countdown");
        // At 1.3 seconds the positive button shows a countdown of 1 to 4 seconds, and 1.0 is still
        // installed.
        Thread.sleep(1300);
        HostStart.settle();
        assertTrue(text(R.id.positiveBtn), text(R.id.positiveBtn).matches("确定\\([1-4]秒后自动更新\\)"));
        assertEquals("1.0", ManagerTest.bundle(framework, "n-countdown").getVersion());
        // Polls at most 100 times, every 100 ms, so about 10 seconds, until the bundle reports
        // 1.1.
        for (int i = 0; i < 100 && !"1.1".equals(ManagerTest.bundle(framework, "n-countdown").getVersion()); i++) {
            Thread.sleep(100);
        }
        HostStart.settle();
        // After the automatic install the notice closes itself, toasts success, clears pending and
        // starts the plug.
        assertTrue(activity.isFinishing());
        assertEquals("导航n-countdown更新成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new PlugItem(ManagerTest.installedPlugs().get("n-countdown")).isPending());
        assertEquals(Bundle.ACTIVE, ManagerTest.bundle(framework, "n-countdown").getState());
    }

    @Test
    public void noticeRecreatedOnRotationInstallsOnce() throws Exception {
        noticeFromSync("n-rotate");
        final List<String> updates = new ArrayList<>();
        framework.addBundleListener(event -> {
            if (event.getType() == BundleEvent.UPDATED) {
                updates.add(event.getBundle().getName());
            }
        });
        // Recreate destroys the activity and builds a new one from the same intent, so two
        // countdowns run.
        started.recreate();
        // Past the end of both countdowns, the destroyed activity's and the new one's.
        Thread.sleep(6500);
        HostStart.settle();
        // Exactly one UPDATED event: the two activities together install the plug only once.
        assertEquals("[n-rotate]", updates.toString());
    }

    @Test
    public void noticeCancelKeepsThePlugPendingAndOkInstallsAtOnce() throws Exception {
        UpdateNoticeActivity activity = noticeFromSync("n-choice");
        // Cancel closes the notice; a new sync right after it raises no notice and installs
        // nothing, and the plug stays pending.
        ShadowDialog.getLatestDialog().findViewById(R.id.negetiveBtn).performClick();
        assertTrue(activity.isFinishing());
        EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_GET_PLUG_LIST, null);
        HostStart.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("1.0", ManagerTest.bundle(framework, "n-choice").getVersion());
        assertTrue(new PlugItem(ManagerTest.installedPlugs().get("n-choice")).isPending());

        // Opening the notice again from the same intent and pressing OK installs at once, without
        // waiting for the countdown.
        Robolectric.buildActivity(UpdateNoticeActivity.class, activity.getIntent()).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        HostStart.settle();
        assertEquals("1.1", ManagerTest.bundle(framework, "n-choice").getVersion());
        assertEquals("导航n-choice更新成功", ShadowToast.getTextOfLatestToast());
    }

    /** An active plug with auto-update off and a newer version, started after the first sync. */
    private void promptFromStart(String name) throws Exception {
        // INSTALLED state and auto_update off: the first sync neither starts nor updates the plug.
        framework = TestHost.start(PLUG.replace("NAME", name).replace("STATE", "INSTALLED").replace("AUTO", "false"));
        ((HostFramework.HostBundle) ManagerTest.bundle(framework, name)).start();
        // Starting the bundle after that sync is what raises the TYPE_UPDATE prompt.
        HostStart.settle();
    }

    @Test
    public void promptOnStartInstallsFromTheCloudAndStartsThePlugAgain() throws Exception {
        promptFromStart("u-ok");
        UpdateNoticeActivity activity = openStarted("TYPE_UPDATE");
        assertEquals("该功能已更新，请点击确定进行更新。", text(R.id.tv_message));
        // OK installs 1.1 from the cloud, starts the plug again and closes the prompt with the
        // generic success toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        HostStart.settle();
        assertEquals("1.1", ManagerTest.bundle(framework, "u-ok").getVersion());
        assertEquals(Bundle.ACTIVE, ManagerTest.bundle(framework, "u-ok").getState());
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promptCancelOrBackStopsThePlug() throws Exception {
        promptFromStart("u-cancel");
        openStarted("TYPE_UPDATE");
        ShadowDialog.getLatestDialog().findViewById(R.id.negetiveBtn).performClick();
        HostStart.settle();
        // Cancel stops the plug, leaving the bundle RESOLVED at 1.0.
        assertEquals(Bundle.RESOLVED, ManagerTest.bundle(framework, "u-cancel").getState());

        ((HostFramework.HostBundle) ManagerTest.bundle(framework, "u-cancel")).start();
        HostStart.settle();
        // Drops any start queued by restarting the plug, so openStarted reads the one raised by
        // the action below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        TfPlugInfo info = ManagerTest.installedPlugs().get("u-cancel");
        // Raises the prompt directly through the event bus with the plug's installed info.
        EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_SHOW_UPDATE_NOTICE, new PlugItem(info));
        HostStart.settle();
        UpdateNoticeActivity activity = openStarted("TYPE_UPDATE");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back on the dialog acts like cancel: the activity finishes, and the bundle is stopped
        // and stays at 1.0.
        dialog.onBackPressed();
        HostStart.settle();
        assertTrue(activity.isFinishing());
        assertEquals(Bundle.RESOLVED, ManagerTest.bundle(framework, "u-cancel").getState());
        assertEquals("1.0", ManagerTest.bundle(framework, "u-cancel").getVersion());
    }
}
