/*
 * Checks that AesCrypto.encrypt, given a key as a hex string, produces the standard AES-128
 * single-block result. It uses the AppUtils hex helpers both ways.
 */
package app.tagbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {
    @Test
    public void encryptsOneBlockWithTheHexKey() {
        // FIPS-197 appendix C.1: AES-128 of one block.
        byte[] out = AesCrypto.encrypt(AppUtils.hexToBytes("00112233445566778899aabbccddeeff"), "000102030405060708090a0b0c0d0e0f");
        // The expected hex is the known ciphertext for that plaintext and key, so any change to
        // mode, padding or key parsing fails here.
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", AppUtils.bytesToHex(out));
    }
}
