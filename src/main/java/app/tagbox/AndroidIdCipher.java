/*
 * Encrypts and decrypts strings with AES-CBC keyed by the device's Android ID, and writes a string
 * to a file. encrypt puts a fresh random 16-byte IV in front of the ciphertext and Base64-encodes
 * the whole; decrypt splits that same layout apart, so a value decrypts only with the same Android
 * ID. Both methods swallow every exception and return null on failure.
 */
package app.tagbox;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AndroidIdCipher {

    // Input is Base64 of IV (16 bytes) followed by the ciphertext; key is the Android ID padded to 16 chars
    public static String decrypt(Context context, String encrypted) {
        String res = null;
        try{
             byte[] encData = Base64.decode(encrypted, Base64.DEFAULT);
             byte[] ivData = Arrays.copyOfRange(encData, 0 , 16);
             // If the decoded data is shorter than 16 bytes, this range starts past the end and
             // throws, so null is returned.
             byte[] cipherText = Arrays.copyOfRange(encData, 16 , encData.length);

             String secureId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
             // Appending sixteen '0' characters and cutting to 16 always gives a 16-character key,
             // e.g. an ID "abc" becomes "abc" followed by thirteen zeros; a null ID turns into the
             // text "null" padded the same way.
             secureId = (secureId + "0000000000000000").substring(0, 16);
            
             IvParameterSpec iv = new IvParameterSpec(ivData);
             SecretKeySpec skeySpec = new SecretKeySpec(secureId.getBytes("UTF-8"), "AES");
             Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
             cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
             byte[] decrypted = cipher.doFinal(cipherText);
             res = new String(decrypted, StandardCharsets.UTF_8);

        } catch (Exception ignored) {
        }
        return res;
    }
    
    public static String encrypt(Context context, String value) {
        String res = null;
        try {
            byte[] ivData = new byte[16];

            String secureId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            secureId = (secureId + "0000000000000000").substring(0, 16);

            new SecureRandom().nextBytes(ivData);
            IvParameterSpec iv = new IvParameterSpec(ivData);
            SecretKeySpec skeySpec = new SecretKeySpec(secureId.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal(value.getBytes());

            // Output layout: bytes 0 to 15 are the IV and the rest is the ciphertext, matching
            // what decrypt slices apart.
            byte[] out = new byte[encrypted.length + 16];

            System.arraycopy(ivData, 0 , out, 0 , 16);
            System.arraycopy(encrypted, 0 , out, 16 , encrypted.length);

            res = Base64.encodeToString(out, Base64.DEFAULT);
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Writes with the platform default charset, replacing any earlier file content; IO failures
     * are only logged.
     */
    public static void writeFile(File file, String encrypted) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(encrypted);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
