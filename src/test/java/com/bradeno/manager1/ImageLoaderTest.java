/*
 * Serves a PNG from a local HTTP server and starts the host with three cloud plugs. Their icons
 * are the served URL, a URL the server answers with 404, and a local file path. The test then
 * opens the manager and polls the list rows until both working icons have bitmaps. The row whose
 * icon gets a 404 must stay without a bitmap.
 */
package com.bradeno.manager1;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.bradeno.manager.R;
import com.bradeno.manager1.plug.PlugItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import host.HostStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The list rows show icons from a URL and from a local file. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Returns null when the view has no drawable or a drawable that is not a BitmapDrawable, so
     * the assertions treat both cases as no icon.
     */
    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void rowsShowIconsFromAUrlAndALocalFileAndAFailedUrlLeavesItsRowEmpty() throws Exception {
        final byte[] png = Files.readAllBytes(new File("stubs/icons/navi.png").toPath());
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/icon.png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            MainActivity activity = HostStart.openManager(TestHost.start("{'host_version': '3.2.0', 'installed': [], 'assets': [], 'cloud': ["
                    + "{'plug_id': 'i-url', 'plug_name': 'i-url', 'version': '1', 'icon': '" + base + "/icon.png', 'para': {'auto_install': 'false'}},"
                    + "{'plug_id': 'i-bad', 'plug_name': 'i-bad', 'version': '1', 'icon': '" + base + "/missing.png', 'para': {'auto_install': 'false'}},"
                    + "{'plug_id': 'i-file', 'plug_name': 'i-file', 'version': '1', 'icon': '"
                    + new File("stubs/icons/wallet.png").getAbsolutePath() + "', 'para': {'auto_install': 'false'}}]}"));
            ListView list = (ListView) activity.findViewById(R.id.listview);
            Map<String, ImageView> icons = new HashMap<>();
            // Polls for up to 100 settle rounds until the map is filled and both expected icons
            // have loaded. The map is refilled each round from the rows on screen, so it holds the
            // views shown at that moment.
            for (int round = 0; round < 100 && (icons.isEmpty() || bitmap(icons.get("i-url")) == null
                    || bitmap(icons.get("i-file")) == null); round++) {
                HostStart.settle();
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Child i sits at adapter position first visible plus i, and the item's plug
                    // name keys the map.
                    PlugItem item = (PlugItem) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
                    icons.put(item.getPlugName(), (ImageView) list.getChildAt(i).findViewById(R.id.plug_icon));
                }
            }
            assertNotNull(bitmap(icons.get("i-url")));
            assertNotNull(bitmap(icons.get("i-file")));
            assertNull(bitmap(icons.get("i-bad")));
        } finally {
            server.stop(0);
        }
    }
}
