/*
 * Tests the bike firmware update from SbmController.startDfu through SbmService to the DFU service
 * and back to the controller's callbacks. BikeRig connects the bike, and each update() finds the
 * DfuService intent that SbmService started and runs that service under Robolectric. The test then
 * compares the onDfu events in order, first for a dummy firmware file and then for a path with no
 * file.
 */
package com.cyvitix.tag_sync.dfu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import bridge.BikeRig;
import bridge.SbmController;
import example.SbmExample;

/** Firmware update of the bike: SbmController.startDfu, SbmService's DFU, the callback. */
@RunWith(RobolectricTestRunner.class)
public class BikeDfuTest {
    /**
     * An address of its own, separate from the one SbmControllerTest uses.
     */
    static final String BIKE = "C0:FF:EE:00:0D:F0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    BikeRig rig;
    SbmExample.Events events = new SbmExample.Events();
    SbmController controller;

    @Before
    public void start() throws Exception {
        rig = new BikeRig(BIKE);
        // The connection waits on the connectivity check, which the cloud stand-in answers.
        rig.startCloud();
        controller = new SbmController(rig.app, SbmExample.sasParameters(), "client-1", events);
        rig.startService();
    }

    @After
    public void stop() {
        rig.stop();
    }

    @Test
    public void startDfuUpdatesTheConnectedBikeAndReportsProgressAndResult() throws Exception {
        File firmware = tmp.newFile("sbm-fw.zip");
        // The file holds 200 zero bytes; the DFU test only needs a file that exists.
        Files.write(firmware.toPath(), new byte[200]);
        // Before any connection, startDfu returns 401 even for a file that exists.
        assertEquals(401, controller.startDfu(firmware.getPath()).code);

        rig.connect(controller);
        assertEquals(201, controller.startDfu(firmware.getPath()).code);
        update();
        rig.await(() -> events.list.contains("onDfuResult true"));
        List<String> expected = new ArrayList<>();
        expected.add("onDfuProgress -1");
        // Ten steps from 10 to 100, so with -1 and the result the expected list has 12 entries.
        for (int percent = 10; percent <= 100; percent += 10) {
            expected.add("onDfuProgress " + percent);
        }
        expected.add("onDfuResult true");
        assertEquals(expected, dfuEvents());

        // A file that is not there ends the next update with a failure.
        assertEquals(201, controller.startDfu(new File(tmp.getRoot(), "gone.zip").getPath()).code);
        update();
        rig.await(() -> events.list.contains("onDfuResult false"));
        // The failed run starts again with -1 at index 12 and adds only a false result, so there
        // are 12 + 2 = 14 DFU events in all.
        assertEquals("onDfuProgress -1", dfuEvents().get(expected.size()));
        assertEquals(expected.size() + 2, dfuEvents().size());
    }

    /** Android runs the DFU service that SbmService started for the connected bike. */
    private void update() {
        rig.idle();
        Intent started;
        do {
            // Other services started earlier on the shadow queue are discarded until the
            // DfuService intent turns up.
            started = shadowOf(rig.app).getNextStartedService();
        } while (!DfuService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(BIKE, started.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        Robolectric.buildService(DfuService.class, started).create().startCommand(0, 1);
    }

    private List<String> dfuEvents() {
        List<String> dfu = new ArrayList<>();
        for (String event : events.list) {
            if (event.startsWith("onDfu")) dfu.add(event);
        }
        return dfu;
    }
}
