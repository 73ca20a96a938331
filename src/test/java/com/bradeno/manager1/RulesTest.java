/*
 * Checks, under Robolectric, the rules the plug sync applies: numeric version order, date and
 * host-version windows read from a plug's para map, can_use matching against saved preferences,
 * host support by package and version, a one-second guard against repeat installs, and how bundle
 * states and events map onto the installed-plug list. Tests that need the bundle running call
 * TestHost.start first, which clears the shared PlugManager singleton. Tests that change the
 * static PluginManager.hostVersion put it back in a finally block, so later tests see the original
 * value.
 */
package com.bradeno.manager1;

import android.content.Context;
import android.content.ContextWrapper;

import com.bradeno.interf.PlugInterface.PlugState;
import com.bradeno.interf.PlugInterface.TfPlugInfo;
import com.bradeno.manager1.core.PlugManager;
import com.bradeno.manager1.event.ActionType;
import com.bradeno.manager1.event.EventBus;
import com.bradeno.manager1.plug.PlugItem;
import com.bradeno.manager1.setting.PluginSettings;
import com.bradeno.manager1.util.PluginManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import host.HostFramework;
import host.HostStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleEvent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Host data with no installed, cloud or asset plugs, in the single-quoted form TestHost turns
     * into JSON; the throttle test splices one cloud entry into it.
     */
    private static final String EMPTY_HOST = "{'host_version': '3.2.0', 'installed': [], 'cloud': [], 'assets': []}";

    /**
     * Builds a plug info whose name equals its id; para is read as alternating key and value, so
     * it needs an even length, and with no para the map stays null rather than empty.
     */
    private static TfPlugInfo info(String id, String installedVersion, String version, String... para) {
        TfPlugInfo info = new TfPlugInfo();
        info.plug_id = id;
        info.plug_name = id;
        info.installedVersion = installedVersion;
        info.version = version;
        if (para.length > 0) {
            info.para = new HashMap<>();
            for (int i = 0; i < para.length; i += 2) {
                info.para.put(para[i], para[i + 1]);
            }
        }
        return info;
    }

    /**
     * Stores the info as the only installed plug in the core PlugManager, then asks the
     * PlugManager of the event package whether its cloud version is newer than installedVersion.
     */
    private static boolean newer(String installedVersion, String version) {
        TfPlugInfo info = info("v", installedVersion, version);
        PlugManager.getInstance().setInstalledPlugs(Collections.singletonList(info));
        return com.bradeno.manager1.event.PlugManager.getInstance().hasNewerVersion(info);
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // 1.9 against 1.10 shows parts compare as numbers (9 < 10), not as text; 1.2 against 1.2.1
        // shows a missing part counts as lower, and a null installed version is never newer.
        assertTrue(newer("1.2", "1.2.1"));
        assertTrue(newer("1.9", "1.10"));
        assertFalse(newer("1.10", "1.9"));
        assertFalse(newer("1.2.0", "1.2.0"));
        assertFalse(newer("1.2.1", "1.2"));
        assertFalse(newer(null, "1.0"));
    }

    private static boolean inRange(String... para) {
        return new PlugItem(info("r", "1.0", "1.0", para)).isWithinValidRange();
    }

    @Test
    public void dateAndHostVersionWindows() {
        // One day in milliseconds, used to move the date strings a day either side of today.
        long day = 24L * 3600 * 1000;
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        // A start and end of today is in range, so a bare end date covers the whole of that day;
        // an end of yesterday or a start of tomorrow is not.
        assertTrue(inRange("date_start", dayFormat.format(now), "date_end", dayFormat.format(now)));
        assertFalse(inRange("date_start", dayFormat.format(new Date(now.getTime() + day))));
        assertFalse(inRange("date_end", dayFormat.format(new Date(now.getTime() - day))));
        // With a time part the exact moment counts: an end one hour ago has passed, a start one
        // hour ago has begun.
        assertFalse(inRange("date_end", timeFormat.format(new Date(now.getTime() - 3600 * 1000))));
        assertTrue(inRange("date_start", timeFormat.format(new Date(now.getTime() - 3600 * 1000))));

        // hostVersion is static and shared by all tests, so it is saved here and restored in
        // finally.
        String hostVersion = PluginManager.hostVersion;
        try {
            PluginManager.hostVersion = "3.2.1";
            // With host 3.2.1 both bounds are inclusive; start 3.10 is above it because 2 < 10,
            // and end 3.2 is below it because the extra part 1 makes 3.2.1 larger.
            assertTrue(inRange("version_start", "3.2", "version_end", "3.2.1"));
            assertFalse(inRange("version_start", "3.10"));
            assertFalse(inRange("version_end", "3.2"));
            assertTrue(inRange("version_end", "3.10"));
            PluginManager.hostVersion = "2.1";
            // Host 2.1 is below a start of 2.1.0, the same rule as 1.2 < 1.2.1: the longer version
            // counts as higher even when its extra part is zero.
            assertFalse(inRange("version_start", "2.1.0"));
        } finally {
            PluginManager.hostVersion = hostVersion;
        }
    }

    @Test
    public void canUseNeedsEverySettingOfPairsOrJson() throws Exception {
        // Resets the plug singletons and starts the bundle, then stores the values can_use is
        // matched against; commit writes them before canUse runs.
        TestHost.start(EMPTY_HOST);
        RuntimeEnvironment.getApplication().getSharedPreferences("saveDataGrobal", 0).edit()
                .putString("role", "owner").putString("city", "hz").commit();
        // can_use may be comma-separated key=value pairs or a JSON object, and each pair must
        // equal the stored value: city sh fails against the stored hz.
        assertTrue(new PlugItem(info("u", null, "1", "can_use", "role=owner,city=hz")).canUse());
        assertFalse(new PlugItem(info("u", null, "1", "can_use", "role=owner,city=sh")).canUse());
        assertTrue(new PlugItem(info("u", null, "1", "can_use", "{\"role\":\"owner\"}")).canUse());
        assertFalse(new PlugItem(info("u", null, "1", "can_use", "{\"role\":\"driver\"}")).canUse());
    }

    @Test
    public void hostSupportDependsOnPackageGroupAndVersion() {
        String hostVersion = PluginManager.hostVersion;
        try {
            PluginManager.hostVersion = "2.0.0";
            // At host 2.0.0 the tradedriver package is accepted but the tradeowner and
            // com.bradeno.manager packages are not; 3.0.0 accepts the galdezo package and 1.9.9
            // rejects the project.uc one, so support depends on both package and host version.
            assertTrue(PluginManager.isHostSupported(withPackage("tf56.tradedriver.test")));
            assertFalse(PluginManager.isHostSupported(withPackage("tf56.tradeowner.test")));
            assertFalse(PluginManager.isHostSupported(withPackage("com.bradeno.manager")));
            PluginManager.hostVersion = "3.0.0";
            assertTrue(PluginManager.isHostSupported(withPackage("com.galdezo.chlogistics.phone")));
            PluginManager.hostVersion = "1.9.9";
            assertFalse(PluginManager.isHostSupported(withPackage("com.bradeno56.project.uc")));
        } finally {
            PluginManager.hostVersion = hostVersion;
        }
    }

    /**
     * Wraps the Robolectric application and changes only the package name it reports, so
     * isHostSupported sees the given package with everything else unchanged.
     */
    private static Context withPackage(final String packageName) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void installOfOnePlugIsRefusedWithinOneSecondOfTheLast() throws Exception {
        // A single cloud plug, t-throttle, with auto_install off; the listener counts each
        // INSTALLED or UPDATED bundle event as one install.
        HostFramework framework = TestHost.start(EMPTY_HOST.replace("'cloud': []",
                "'cloud': [{'plug_id': 't-throttle', 'plug_name': 't-throttle', 'version': '1.0', 'para': {'auto_install': 'false'}}]"));
        final AtomicInteger installs = new AtomicInteger();
        framework.addBundleListener(event -> {
            if (event.getType() == BundleEvent.INSTALLED || event.getType() == BundleEvent.UPDATED) {
                installs.incrementAndGet();
            }
        });
        // An installed-list entry with no installed version, put back before each sync so the plug
        // again looks not installed and only the time since the last install can hold a sync back.
        List<TfPlugInfo> stale = Collections.singletonList(info("t-throttle", null, "1.0"));
        // Two syncs in a row: the first installs (count 1) and the second, within a second, leaves
        // the count at 1.
        for (int expected : new int[]{1, 1}) {
            PlugManager.getInstance().setInstalledPlugs(stale);
            PluginSettings.getInstance().syncPlugList();
            HostStart.settle();
            assertEquals(expected, installs.get());
        }
        // After more than a second the same sync installs again, and the count of 2 is already
        // reached when syncPlugList returns, with no settle.
        Thread.sleep(1100);
        PlugManager.getInstance().setInstalledPlugs(stale);
        PluginSettings.getInstance().syncPlugList();
        assertEquals(2, installs.get());
    }

    @Test
    public void mergeMapsBundleStatesAndStateEventsPatchTheList() throws Exception {
        // m-active has a newer cloud version with auto_update off; m-other shares its plug_name
        // but has its own id; m-idle has no state and auto_start off; m-stopped is active and is
        // stopped next; m-local has no cloud entry.
        HostFramework framework = TestHost.start("{'host_version': '3.2.0', 'assets': [], 'installed': ["
                + "{'plug_name': 'm-active', 'plug_id': 'm-active', 'version': '1.0', 'state': 'ACTIVE'},"
                + "{'plug_name': 'm-idle', 'plug_id': 'm-idle', 'version': '1.0'},"
                + "{'plug_name': 'm-stopped', 'plug_id': 'm-stopped', 'version': '1.0', 'state': 'ACTIVE'},"
                + "{'plug_name': 'm-local', 'plug_id': 'm-local', 'version': '0.5', 'state': 'ACTIVE'}],"
                + "'cloud': [{'plug_id': 'm-active', 'plug_name': 'm-active', 'version': '1.1', 'para': {'auto_update': 'false'}},"
                + "{'plug_id': 'm-other', 'plug_name': 'm-active', 'version': '9.0', 'para': {'auto_install': 'false'}},"
                + "{'plug_id': 'm-idle', 'plug_name': 'm-idle', 'version': '1.0', 'para': {'auto_start': 'false'}},"
                + "{'plug_id': 'm-stopped', 'plug_name': 'm-stopped', 'version': '1.0'}]}");
        ManagerTest.bundle(framework, "m-stopped").stop();
        EventBus.getInstance().dispatchAction(ActionType.ACTION_TYPE_GET_PLUG_LIST, null);
        HostStart.settle();

        // Keyed by plug_id; an entry with a null id lands under the null key.
        Map<String, TfPlugInfo> byId = new HashMap<>();
        for (TfPlugInfo info : PlugManager.getInstance().getInstalledPlugs()) {
            byId.put(info.plug_id, info);
        }
        assertEquals(PlugState.STATE_ACTIVE, byId.get("m-active").plugState);
        // m-active keeps installedVersion 1.0 since auto_update is off, and m-other gets none, so
        // a bundle is matched to a cloud entry by id, not by plug_name.
        assertEquals("1.0", byId.get("m-active").installedVersion);
        assertNull(byId.get("m-other").installedVersion);
        // A bundle that was never started maps to STATE_INSTALLED and a stopped one to
        // STATE_RESOLVED.
        assertEquals(PlugState.STATE_INSTALLED, byId.get("m-idle").plugState);
        assertEquals(PlugState.STATE_RESOLVED, byId.get("m-stopped").plugState);
        // The installed plug with no cloud entry is still listed, without a plug_id, and keeps its
        // name, state and installed version from the bundle.
        TfPlugInfo local = byId.get(null);
        assertEquals("m-local", local.plug_name);
        assertEquals(PlugState.STATE_ACTIVE, local.plugState);
        assertEquals("0.5", local.installedVersion);

        ((HostFramework.HostBundle) ManagerTest.bundle(framework, "m-idle")).start();
        // start is declared on HostBundle, not on Bundle, hence the cast above; after settling,
        // the STARTED event alone has moved m-idle to STATE_ACTIVE, with no new sync.
        HostStart.settle();
        assertEquals(PlugState.STATE_ACTIVE, plug("m-idle").getPlugState());
        ManagerTest.bundle(framework, "m-idle").stop();
        HostStart.settle();
        // A stop event gives STATE_INSTALLED here, whereas the merge above gave a stopped bundle
        // STATE_RESOLVED.
        assertEquals(PlugState.STATE_INSTALLED, plug("m-idle").getPlugState());
    }

    /**
     * Looks up an item of the plug list, not the installed list, by id, and returns null when none
     * has it.
     */
    private static PlugItem plug(String id) {
        for (PlugItem item : PlugManager.getInstance().getPlugList()) {
            if (item.getPlugId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
