/*
 * Checks Crypto under Robolectric: text encrypted by one instance must decrypt in a fresh one, so
 * its keys outlive the instance, and after clearKeys the same plaintext encrypts differently yet
 * still decrypts.
 */
package com.renvavia.foreandroidapp.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordsRoundTripThroughTheStoredKeys() throws Exception {
        // Covers non-ASCII letters and a password past 16 characters as well as a short ASCII one.
        for (String password : new String[] {"secret", "Žluťoučký kůň 16+ chars"}) {
            String encrypted = new Crypto(context).encrypt(password);

            assertNotEquals(password, encrypted);
            assertEquals(password, new Crypto(context).decrypt(encrypted));
        }
    }

    @Test
    public void clearedKeysAreReplacedByANewKey() throws Exception {
        Crypto crypto = new Crypto(context);
        String before = crypto.encrypt("secret");

        crypto.clearKeys();
        String after = crypto.encrypt("secret");

        assertNotEquals(before, after);
        assertEquals("secret", crypto.decrypt(after));
    }
}
