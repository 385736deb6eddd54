/*
 * Checks that PacketParser decodes a five-byte door packet into a DoorRecord whose exponent and
 * intensity are kept as decimal strings.
 */
package app.nrf;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.metrics.DoorRecord;

/** Records decoded from a synced GATT packet. */
@RunWith(RobolectricTestRunner.class)
public class PacketParserTest {

    @Test
    public void doorLightWordSplitsIntoExponentAndMantissa() {
        // battery 90, light word 0x4064, time offset 5
        byte[] packet = {90, 0x40, 0x64, 0, 5};
        // The parser gets an empty map and a MAC string. Only parseDoorRecord is exercised, with
        // the arguments 5, 0, 0.
        DoorRecord record = new PacketParser(packet, new HashMap<>(), "AA:00:00:00:00:05").parseDoorRecord(5, 0, 0);
        // These two strings fix the expected split of the light word 0x4064.
        assertEquals("2.0", record.exponent);
        assertEquals("4.0", record.getIntensity());
    }
}
