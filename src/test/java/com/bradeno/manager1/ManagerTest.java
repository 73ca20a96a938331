package com.bradeno.manager1;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.bradeno.interf.Interface;
import com.bradeno.interf.PlugInterface;
import com.bradeno.interf.PlugInterface.PlugState;
import com.bradeno.interf.PlugInterface.TfPlugInfo;
import com.bradeno.manager.R;
import com.bradeno.manager1.bundle.TestBundle;
import com.bradeno.manager1.component.TopBarView;
import com.bradeno.manager1.core.PlugManager;
import com.bradeno.manager1.event.ActionType;
import com.bradeno.manager1.event.EventBus;
import com.bradeno.manager1.plug.PlugItem;
import com.bradeno.manager1.util.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import host.HostFramework;
import host.HostPlugService;
import host.HostStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the list screen and keeping the plugs in step with the host. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    /**
     * Takes a snapshot of the singleton's installed list keyed by plug_name; if a name repeats,
     * the later entry wins.
     */
    static Map<String, TfPlugInfo> installedPlugs() {
        Map<String, TfPlugInfo> map = new HashMap<>();
        for (TfPlugInfo info : PlugManager.getInstance().getInstalledPlugs()) {
            map.put(info.plug_name, info);
        }
        return map;
    }

    /**
     * Searches the bundles by name and returns the first match or null; tests use null to assert
     * that a plug was never installed or was removed.
     */
    static Bundle bundle(HostFramework framework, String name) {
        for (Bundle bundle : framework.getBundles()) {
            if (bundle.getName().equals(name)) {
                return bundle;
            }
        }
        return null;
    }

    /** What the host app does to re-query the plugs: the "manager" service's checkUpdate action. */
    private static void checkUpdate(HostFramework framework) {
        // Looks up the manager service with the same filter the host app uses and takes the first
        // match.
        Interface manager = (Interface) framework.getService(
                framework.getServiceReferences(Interface.class.getName(), "(serviceName=manager)")[0]);
        // checkUpdate needs no context or parameters, so null and 0 are passed.
        manager.doAction("manager", "checkUpdate", null, 0, null);
    }

    /**
     * The assertions expect the default data to install orders at 1.0.0 as active and to list
     * notice with no installed version. After TestBundle.stop, a newly installed plug no longer
     * reaches the installed list, which shows that the listener is gone.
     */
    @Test
    public void startRegistersManagerAndMergesFirstQueryAndStopRemovesListener() throws Exception {
        HostFramework framework = TestHost.startDefault();

        assertEquals(1, framework.getServiceReferences(Interface.class.getName(), "(serviceName=manager)").length);
        assertEquals("3.2.0", PluginManager.hostVersion);
        TfPlugInfo orders = installedPlugs().get("orders");
        assertEquals("1.0.0", orders.installedVersion);
        assertEquals(PlugState.STATE_ACTIVE, orders.plugState);
        assertNull(installedPlugs().get("notice").installedVersion);

        // A bundle installed after start must appear in the installed list once the looper
        // settles.
        framework.install("extra", "1.0.0", "p-extra");
        HostStart.settle();
        assertTrue(installedPlugs().containsKey("extra"));

        new TestBundle().stop(framework);
        framework.install("late", "1.0.0", "p-late");
        HostStart.settle();
        assertFalse(installedPlugs().containsKey("late"));
    }

    @Test
    public void managerListsEnabledThenDisabledPlugsAndRowsOpenDetails() throws Exception {
        HostFramework framework = TestHost.startDefault();
        // Disabling orders before the screen opens moves it into the second section. The screen
        // text is split on the disabled header, which leaves the enabled rows in sections[0].
        PlugManager.getInstance().setPlugState(installedPlugs().get("orders"), PlugState.STATE_RESOLVED);

        MainActivity activity = HostStart.openManager(framework);
        String[] sections = HostStart.screen(activity).split("\\[未启用的功能\\]\n");
        assertTrue(sections[0].startsWith("[已启用的功能]\n"));
        for (String name : new String[]{"钱包", "导航", "公告"}) {
            assertTrue(name, sections[0].contains("  " + name + "\n"));
        }
        assertEquals("  我的运单\n", sections[1]);
        // Hidden: the manager itself, a plug past its date window and one outside the host range.
        assertFalse(sections[0].contains("管理插件") || sections[0].contains("活动") || sections[0].contains("旧版工具"));
        assertNull(bundle(framework, "legacy"));

        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Position 0 is the enabled header row, and tapping it starts nothing.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The last row is orders, the only disabled plug, so tapping it opens PlugDetailActivity
        // and selects that plug.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last);
        assertEquals(PlugDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("我的运单", PlugManager.getInstance().getSelectedPlug().getDisplayName());

        ((TopBarView) activity.findViewById(R.id.topbar)).getLeftBox().performClick();
        // The top bar's left box finishes the manager screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void managerShowsEmptyViewWhenNoPlugIsVisible() throws Exception {
        // The only cloud plug's date window ended long ago, so no row is visible.
        HostFramework framework = TestHost.start("{'host_version': '3.2.0', 'installed': [], 'assets': [], 'cloud': ["
                + "{'plug_id': 'e-old', 'plug_name': 'e-old', 'version': '1.0', 'para': {'date_end': '2001-01-01'}}]}");
        MainActivity activity = HostStart.openManager(framework);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_empty).getVisibility());
        // The list is made INVISIBLE, not GONE, while the empty view shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listview).getVisibility());
    }

    @Test
    public void aClosedListScreenIsNoLongerUpdated() throws Exception {
        // The screen opens on empty data and is destroyed before d-new is added to the data. A
        // GET_PLUG_LIST dispatched on the event bus afterwards must not refresh it, so it still
        // reads as empty.
        File data = TestHost.data("{'host_version': '3.2.0', 'installed': [], 'assets': [], 'cloud': []}");
        TestHost.start(data);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        HostStart.settle();
        screen.pause().stop().destroy();
        TestHost.write(data, "{'host_version': '3.2.0', 'installed': [], 'assets': [], 'cloud': ["
                + "{'plug_id': 'd-new', 'plug_name': 'd-new', 'version': '1.0', 'para': {'auto_install': 'false'}}]}");
        EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_GET_PLUG_LIST, null);
        HostStart.settle();
        assertEquals("(暂无功能)\n", HostStart.screen(screen.get()));
    }

    @Test
    public void checkUpdateRequeriesTheHostAndTheSyncUpdatesAndInstalls() throws Exception {
        // c-up starts installed and active at the same version the cloud lists, so the first sync
        // has nothing to do.
        File data = TestHost.data("{'host_version': '3.2.0', 'assets': [],"
                + "'installed': [{'plug_name': 'c-up', 'plug_id': 'c-up', 'version': '1.0.0', 'state': 'ACTIVE'}],"
                + "'cloud': [{'plug_id': 'c-up', 'plug_name': 'c-up', 'version': '1.0.0'}]}");
        HostFramework framework = TestHost.start(data);
        MainActivity activity = HostStart.openManager(framework);
        // The rewrite adds a newer c-up and a new c-new; the checkUpdate below makes a fresh query
        // see them.
        TestHost.write(data, "{'host_version': '3.2.0', 'assets': [],"
                + "'installed': [{'plug_name': 'c-up', 'plug_id': 'c-up', 'version': '1.0.0', 'state': 'ACTIVE'}],"
                + "'cloud': [{'plug_id': 'c-up', 'plug_name': 'c-up', 'version': '1.2.0'},"
                + "{'plug_id': 'c-new', 'plug_name': 'c-new', 'version': '1.0.0'}]}");

        checkUpdate(framework);
        HostStart.settle();

        // The sync updated c-up to 1.2.0 and left it active, installed and started c-new, and the
        // open list gained a row for c-new.
        assertEquals("1.2.0", bundle(framework, "c-up").getVersion());
        assertEquals(Bundle.ACTIVE, bundle(framework, "c-up").getState());
        assertEquals(Bundle.ACTIVE, bundle(framework, "c-new").getState());
        assertTrue(HostStart.screen(activity).contains("  c-new\n"));
    }

    @Test
    public void aQueryMadeBeforeTheHostServesItsPlugsLeavesLaterQueriesRunning() throws Exception {
        // The bundle starts before the host has registered its plug service, so the first query throws.
        PlugManager.getInstance().setInstalledPlugs(new ArrayList<>());
        // The singleton's list was cleared first so that plugs left by an earlier test in the same
        // process cannot satisfy the final check. The framework here is bare rather than built by
        // HostPlugService.boot, so no plug service exists while the bundle starts.
        HostFramework framework = new HostFramework(RuntimeEnvironment.getApplication());
        new TestBundle().start(framework);
        HostStart.settle();
        // The plug service is registered only after the failed first query has settled.
        framework.registerService(PlugInterface.class.getName(), new HostPlugService(framework, new File("stubs/plugs.json")), null);

        // This later query must still run and bring in the default plugs.
        checkUpdate(framework);
        HostStart.settle();
        assertTrue(installedPlugs().containsKey("orders"));
    }

    @Test
    public void wifiComingUpRequeriesTheHostAndMobileDoesNot() throws Exception {
        // The data gains w-new after start, so any broadcast that re-queries the host installs it.
        File data = TestHost.data("{'host_version': '3.2.0', 'installed': [], 'assets': [], 'cloud': []}");
        HostFramework framework = TestHost.start(data);
        TestHost.write(data, "{'host_version': '3.2.0', 'installed': [], 'assets': [], 'cloud': ["
                + "{'plug_id': 'w-new', 'plug_name': 'w-new', 'version': '1.0'}]}");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile goes first so that w-new's absence is checked before the Wi-Fi broadcast can
        // install it. Each round sets the active network, sends the connectivity broadcast and
        // settles.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            HostStart.settle();
            assertEquals(type == ConnectivityManager.TYPE_WIFI, bundle(framework, "w-new") != null);
        }
    }

    @Test
    public void syncUninstallsOutOfRangeForcesUpdatesStartsAndSkipsUnusable() throws Exception {
        // The stored role is owner, so the plug limited to role=owner is usable and the one
        // limited to role=driver is not. The role is written before start so that the first sync
        // already sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("saveDataGrobal", 0).edit().putString("role", "owner").commit();
        HostFramework framework = TestHost.start("{'host_version': '3.2.0', 'assets': [], 'installed': ["
                + "{'plug_name': 's-force', 'plug_id': 's-force', 'version': '1.0', 'state': 'ACTIVE'},"
                + "{'plug_name': 's-expired', 'plug_id': 's-expired', 'version': '1.0', 'state': 'ACTIVE'},"
                + "{'plug_name': 's-idle', 'plug_id': 's-idle', 'version': '1.0'}],"
                + "'cloud': [{'plug_id': 's-force', 'plug_name': 's-force', 'version': '2.0', 'para': {'force_update': 'true', 'auto_update': 'false'}},"
                + "{'plug_id': 's-expired', 'plug_name': 's-expired', 'version': '1.0', 'para': {'date_end': '2001-01-01'}},"
                + "{'plug_id': 's-idle', 'plug_name': 's-idle', 'version': '1.0'},"
                + "{'plug_id': 's-driver', 'plug_name': 's-driver', 'version': '1.0', 'para': {'can_use': 'role=driver'}},"
                + "{'plug_id': 's-owner', 'plug_name': 's-owner', 'version': '1.0', 'para': {'can_use': 'role=owner'}},"
                + "{'plug_id': 's-manual', 'plug_name': 's-manual', 'version': '1.0', 'para': {'auto_install': 'false'}}]}");

        // force_update wins over auto_update false: s-force moved from 1.0 to 2.0.
        assertEquals("2.0", bundle(framework, "s-force").getVersion());
        // s-expired is past its date_end, so its installed bundle was removed.
        assertNull(bundle(framework, "s-expired"));
        // s-idle was listed as installed with no state, and the sync left it active.
        assertEquals(Bundle.ACTIVE, bundle(framework, "s-idle").getState());
        // s-driver fails its can_use check and is not installed.
        assertNull(bundle(framework, "s-driver"));
        assertEquals(Bundle.ACTIVE, bundle(framework, "s-owner").getState());
        // auto_install false leaves s-manual uninstalled, yet its item does not count as disabled.
        assertNull(bundle(framework, "s-manual"));
        assertFalse(new PlugItem(installedPlugs().get("s-manual")).isDisabled());
    }
}
