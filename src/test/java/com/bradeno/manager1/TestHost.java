package com.bradeno.manager1;

import com.bradeno.manager1.core.PlugManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import host.HostFramework;
import host.HostStart;

/**
 * Starts the bundle in the host stand-in over a data file written by the test; JSON is given with
 * single quotes for readability.
 */
class TestHost {
    static File data(String json) throws Exception {
        return write(File.createTempFile("plugs", ".json"), json);
    }

    /** Replaces what the host reads from the data file. */
    static File write(File file, String json) throws Exception {
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The bundle's singletons outlive a test; this forgets what an earlier test left in them. */
    static HostFramework start(File data) throws Exception {
        PlugManager.getInstance().setPlugStates(new ConcurrentHashMap<>());
        PlugManager.getInstance().setInstalledPlugs(new ArrayList<>());
        PlugManager.getInstance().setPlugList(new ArrayList<>());
        PlugManager.getInstance().setSelectedPlug(null);
        return HostStart.startBundle(data);
    }

    static HostFramework start(String json) throws Exception {
        return start(data(json));
    }

    static HostFramework startDefault() throws Exception {
        return start(new File("stubs/plugs.json"));
    }
}
