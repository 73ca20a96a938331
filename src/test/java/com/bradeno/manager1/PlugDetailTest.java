/*
 * Drives PlugDetailActivity the way a user reaches it. openDetail opens the manager, taps the row
 * with a given display name, and builds the detail screen from the intent that tap started,
 * keeping both screens in fields for later checks. Tests then read the page's texts and
 * visibilities and tap the auto-update switch, the enable or disable button and the jump button.
 * They check the stored settings, the bundle states, toasts, dialogs and the manager list, using
 * ManagerTest's helpers to find installed plugs and bundles by name.
 */
package com.bradeno.manager1;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeno.interf.ContextWrapper;
import com.bradeno.interf.Interface;
import com.bradeno.interf.PlugInterface.PlugState;
import com.bradeno.manager.R;
import com.bradeno.manager1.core.PlugManager;
import com.bradeno.manager1.plug.PlugItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import host.HostFramework;
import host.HostStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plug's page, its auto-update switch, enable, disable and the jump. */
@RunWith(RobolectricTestRunner.class)
public class PlugDetailTest {
    /**
     * The manager screen from the latest openDetail; tests read its list after acting on the
     * detail page.
     */
    private MainActivity list;
    /**
     * Controller of the latest detail screen, kept so that a test can drive its lifecycle through
     * to destroy.
     */
    private ActivityController<PlugDetailActivity> detailScreen;

    /** Opens the manager and taps the row of the plug with that display name. */
    private PlugDetailActivity openDetail(HostFramework framework, String name) throws Exception {
        list = HostStart.openManager(framework);
        ListView listView = (ListView) list.findViewById(R.id.listview);
        ListAdapter adapter = listView.getAdapter();
        // Every row whose display name matches is tapped, with its position passed as both
        // position and id.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((PlugItem) adapter.getItem(i)).getDisplayName())) {
                listView.performItemClick(null, i, i);
            }
        }
        // The intent the tap started opens the detail screen, which then settles so that its data
        // is loaded.
        detailScreen = Robolectric.buildActivity(PlugDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        HostStart.settle();
        return detailScreen.get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only records the plug as resolved and leaves its bundle as it is, which is why the enable
     * test also stops the bundle.
     */
    private static void disable(String plugName) {
        PlugManager.getInstance().setPlugState(ManagerTest.installedPlugs().get(plugName), PlugState.STATE_RESOLVED);
    }

    @Test
    public void detailShowsThePlugAndOnlyTheRowsItsStateAllows() throws Exception {
        // An enabled plug's page shows its name, status, description, a stop button, the jump
        // button and the update settings.
        PlugDetailActivity detail = openDetail(TestHost.startDefault(), "我的运单");
        assertEquals("我的运单", text(detail, R.id.tv_center_title));
        assertEquals("我的运单", text(detail, R.id.tv_plug_name));
        assertEquals("已启用", text(detail, R.id.tv_plug_status));
        assertEquals("查看和管理运单", text(detail, R.id.tv_desc));
        assertEquals("停用", text(detail, R.id.submit));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jump).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.updateSet).getVisibility());

        // On a fresh host with notice disabled, the page offers enabling and hides the jump and
        // update rows.
        HostFramework framework = TestHost.startDefault();
        disable("notice");
        detail = openDetail(framework, "公告");
        assertEquals("未启用", text(detail, R.id.tv_plug_status));
        assertEquals("启用该功能", text(detail, R.id.submit));
        assertEquals(View.GONE, detail.findViewById(R.id.jump).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.updateSet).getVisibility());
    }

    @Test
    public void aClosedPlugPageIsNoLongerRebuilt() throws Exception {
        HostFramework framework = TestHost.startDefault();
        PlugDetailActivity detail = openDetail(framework, "公告");
        // The page is destroyed before notice is installed and must not be rebuilt, so its status
        // still reads as not enabled.
        detailScreen.pause().stop().destroy();
        framework.install("notice", "1.0.0", "p-notice");
        HostStart.settle();
        assertEquals("未启用", text(detail, R.id.tv_plug_status));
    }

    @Test
    public void autoUpdateSwitchStoresTheChoiceInTheSettingsFile() throws Exception {
        PlugDetailActivity detail = openDetail(TestHost.startDefault(), "钱包");
        View switchButton = detail.findViewById(R.id.switchBtn);
        assertTrue(((android.widget.CompoundButton) switchButton).isChecked());
        // Showing the stored value told nobody: nothing was stored.
        assertFalse(PlugManager.getInstance().getPlugStates().containsKey("p-wallet"));

        // Tapping turns auto-update off for the selected plug.
        switchButton.performClick();
        HostStart.settle();
        assertFalse(PlugManager.getInstance().getSelectedPlug().isPinned());
        // The settings file sits in tfplug_setting beside the cache directory, in the app's data
        // directory, and must hold content after the tap.
        File settings = new File(RuntimeEnvironment.getApplication().getCacheDir().getParent(), "tfplug_setting/settings");
        assertTrue(settings.length() > 0);

        // The next start reads the choice back.
        PlugManager.getInstance().setPlugStates(new ConcurrentHashMap<>());
        // With the in-memory states cleared, re-reading the file must bring back the wallet's
        // update flag as false.
        com.bradeno.manager1.setting.PluginSettings.getInstance().initSettingsFile(RuntimeEnvironment.getApplication());
        assertEquals("false", PlugManager.getInstance().getPlugStates().get("p-wallet").get("update"));
        // Reading and writing the file left none of it open.
        List<String> open = new ArrayList<>();
        // Each entry of /proc/self/fd links to what that descriptor has open, so the settings
        // file's path appears there while any stream on it is still open; this check needs Linux.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                // A descriptor that closes during the listing fails to resolve and is skipped.
                try {
                    open.add(Files.readSymbolicLink(fd).toString());
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        // The comparison uses the canonical path because the links resolve to real paths.
        assertFalse(open.contains(settings.getCanonicalPath()));
    }

    @Test
    public void switchThumbTakesOneStepPerFrameWhenTappedAgainMidSlide() throws Exception {
        View switchButton = openDetail(TestHost.startDefault(), "钱包").findViewById(R.id.switchBtn);
        // Off, on, off within one frame: the first slide's queued frame must not step the thumb too.
        switchButton.performClick();
        switchButton.performClick();
        switchButton.performClick();
        // An offscreen 100 by 100 canvas records each circle drawn, and the switch's onDraw draws
        // one circle per call.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Each frame draws first and then moves the main looper on by 16 ms so that the queued
        // slide step can run.
        for (int frame = 0; frame < 4; frame++) {
            switchButton.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        StringBuilder thumb = new StringBuilder();
        // Three taps from checked end unchecked, with a target of 0. A centre of 15 is thumb x 0
        // plus a radius of 15, and the repeated 15 shows the slide stopped at its target.
        for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
            thumb.append(shadowOf(canvas).getDrawnCircle(i).centerX).append(' ');
        }
        // The thumb's centre, drawn once a frame: 7 pixels a frame to its left end at 15.
        assertEquals("28.0 21.0 15.0 15.0 ", thumb.toString());
    }

    @Test
    public void enableInstallsFromTheCloudWithLoadingAndRefreshesPageAndList() throws Exception {
        HostFramework framework = TestHost.startDefault();
        // A disabled plug: its state recorded as resolved and its bundle stopped.
        disable("orders");
        // Stopping the bundle as well makes the plug fully disabled, since disable only records
        // the state.
        ManagerTest.bundle(framework, "orders").stop();
        PlugDetailActivity detail = openDetail(framework, "我的运单");

        detail.findViewById(R.id.submit).performClick();
        HostStart.settle();
        // The latest dialog is the loading spinner, and it was closed once the enable finished.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing());
        assertEquals("停用", text(detail, R.id.submit));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jump).getVisibility());
        assertEquals(org.osgi.framework.Bundle.ACTIVE, ManagerTest.bundle(framework, "orders").getState());
        // The manager list is refreshed too: orders now sits before the disabled header.
        assertTrue(HostStart.screen(list).split("\\[未启用的功能\\]")[0].contains("  我的运单\n"));
    }

    @Test
    public void failedEnableShowsTheHostMessageOrTheGenericOneWhenLong() throws Exception {
        // The name is long enough that the host's failure message for it is replaced by the
        // generic one.
        String longName = "f-a-plug-whose-name-makes-the-host-message-long";
        File data = TestHost.data("{'host_version': '3.2.0', 'installed': [], 'assets': [], 'cloud': ["
                + "{'plug_id': 'f-gone', 'plug_name': 'f-gone', 'version': '1.0', 'para': {'auto_install': 'false'}},"
                + "{'plug_id': 'f-long', 'plug_name': '" + longName + "', 'version': '1.0', 'para': {'auto_install': 'false'}}]}");
        HostFramework framework = TestHost.start(data);
        // Both plugs are listed in the cloud but not auto-installed, and both are then disabled,
        // so their pages offer enabling.
        disable("f-gone");
        disable(longName);
        PlugDetailActivity gone = openDetail(framework, "f-gone");
        // The second openDetail replaces the list and detailScreen fields, and the first page
        // stays reachable through gone.
        PlugDetailActivity long_ = openDetail(framework, longName);
        // Emptying the cloud list makes both enables fail on the host side.
        TestHost.write(data, "{'host_version': '3.2.0', 'installed': [], 'assets': [], 'cloud': []}");
        List<String> toasts = new ArrayList<>();
        for (PlugDetailActivity detail : new PlugDetailActivity[]{gone, long_}) {
            detail.findViewById(R.id.submit).performClick();
            HostStart.settle();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        // The short name gets the host's own message in the toast.
        assertEquals("没有可安装的f-gone (Cloud)", toasts.get(0));
        assertEquals("功能启用失败", toasts.get(1));
    }

    @Test
    public void disableAsksFirstThenReinstallsTheHostCopy() throws Exception {
        HostFramework framework = TestHost.startDefault();
        PlugDetailActivity detail = openDetail(framework, "钱包");

        detail.findViewById(R.id.submit).performClick();
        // Tapping stop first opens a confirmation dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The negative button closes the dialog and leaves the wallet enabled and its bundle
        // active.
        dialog.findViewById(R.id.negetiveBtn).performClick();
        HostStart.settle();
        assertFalse(dialog.isShowing());
        assertFalse(PlugManager.getInstance().getSelectedPlug().isDisabled());
        assertEquals(org.osgi.framework.Bundle.ACTIVE, ManagerTest.bundle(framework, "wallet").getState());

        detail.findViewById(R.id.submit).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("该功能停用后，将不在app上显示且无法使用，你也可以随时重新启用。",
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // Confirming disables the wallet: its bundle is put back at version 1.0.0 in the INSTALLED
        // state, and the list shows it as the only disabled row.
        dialog.findViewById(R.id.positiveBtn).performClick();
        HostStart.settle();
        assertEquals("启用该功能", ((Button) detail.findViewById(R.id.submit)).getText().toString());
        assertEquals("1.0.0", ManagerTest.bundle(framework, "wallet").getVersion());
        assertEquals(org.osgi.framework.Bundle.INSTALLED, ManagerTest.bundle(framework, "wallet").getState());
        assertTrue(HostStart.screen(list).endsWith("[未启用的功能]\n  钱包\n"));
    }

    @Test
    public void jumpCallsInitOnThePlugsOwnService() throws Exception {
        HostFramework framework = TestHost.startDefault();
        // Records each doAction as plugUuid:action, so the check can show that exactly one init
        // reached the plug's own service.
        final List<String> calls = new ArrayList<>();
        Hashtable<String, String> properties = new Hashtable<>();
        // The plug's service is found by a serviceName equal to its plug id.
        properties.put("serviceName", "p-orders");
        framework.registerService(Interface.class.getName(), new Interface() {
            @Override
            public void doAction(String plugUuid, String action, ContextWrapper kContext, int plugCallback, Bundle para) {
                calls.add(plugUuid + ":" + action);
            }
        }, properties);

        openDetail(framework, "我的运单").findViewById(R.id.jump).performClick();
        // Exactly one call arrived, with the plug id as uuid and init as action.
        assertEquals("[p-orders:init]", calls.toString());
    }
}
