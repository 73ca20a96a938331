/*
 * The start: plays the host app's part. It boots the host stand-in (stubs/host) over a data file,
 * starts the bundle as the framework would, lets the first sync finish, asks the registered
 * "manager" service to "init" as the host app does, and prints what the feature manager shows.
 * Run: mvn -q test -Dtest=HostStart [-Dplugs=path/to/plugs.json]
 */
package host;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeno.interf.ContextWrapper;
import com.bradeno.interf.Interface;
import com.bradeno.manager.R;
import com.bradeno.manager1.MainActivity;
import com.bradeno.manager1.bundle.TestBundle;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

    /** Boots the host over the data file and starts the bundle in it, then lets the sync run. */
    public static HostFramework startBundle(File data) throws Exception {
        HostFramework framework = HostPlugService.boot(RuntimeEnvironment.getApplication(), data);
        new TestBundle().start(framework);
        settle();
        return framework;
    }

    /**
     * Runs the main looper, its clock moving on with the time, until it has stayed empty for a
     * while, so background work and delayed starts are done.
     */
    public static void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /** What the host app does to open the manager: the "manager" service's init action. */
    public static MainActivity openManager(BundleContext context) throws Exception {
        Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Interface manager = (Interface) context.getService(
                context.getServiceReferences(Interface.class.getName(), "(serviceName=manager)")[0]);
        manager.doAction("manager", "init", new ContextWrapper(hostActivity), 0, new Bundle());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(hostActivity).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    /** The rows of the list as the screen shows them, one line each. */
    public static String screen(MainActivity activity) {
        if (activity.findViewById(R.id.lay_empty).getVisibility() == View.VISIBLE) {
            return "(暂无功能)\n";
        }
        ListView list = (ListView) activity.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.tv_plug_status);
            out.append(header != null ? "[" + header.getText() + "]"
                    : "  " + ((TextView) row.findViewById(R.id.plug_name)).getText()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void start() throws Exception {
        HostFramework framework = startBundle(new File(System.getProperty("plugs", "stubs/plugs.json")));
        System.out.print(screen(openManager(framework)));
    }
}
