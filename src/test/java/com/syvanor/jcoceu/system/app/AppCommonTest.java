/*
 * Checks Manager.initStaticValue and AppCommon's encryption round trip. initStaticValue must log
 * one "Encrypted: " line under the tag Manager, made of three colon-separated Base64 parts and
 * without the plain sample. The test then encrypts the sample with keys derived from app_right and
 * COMMON_KEY, decrypts it back, and changes one bit of the cipher text to require a
 * GeneralSecurityException.
 */
package com.syvanor.jcoceu.system.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.syvanor.jcoceu.R;
import com.syvanor.jcoceu.common.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class AppCommonTest {

    @Test
    public void initStaticValueEncryptsTheSampleThatDecryptsBackAndRefusesAChangedCipherText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String sample = context.getString(R.string.base_d);
        Manager.initStaticValue(context);
        String logged = ShadowLog.getLogsForTag("Manager").get(0).msg;
        // The logged value must be three Base64 fields joined by colons.
        assertTrue(logged, logged.matches("Encrypted: [A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertFalse(logged.contains(sample));

        AppCommon.SecretKeys keys = AppCommon.generateKeyFromPassword(context.getString(R.string.app_right), Manager.COMMON_KEY);
        AppCommon.CipherTextIvMac cipherText = AppCommon.encrypt(sample, keys);
        assertEquals(sample, AppCommon.decryptString(cipherText, keys));

        // XOR with 1 flips the lowest bit of the first cipher byte. decryptString must refuse the
        // changed text rather than return anything.
        cipherText.cipherText[0] ^= 1;
        try {
            AppCommon.decryptString(cipherText, keys);
            fail("a changed cipher text was decrypted");
        } catch (GeneralSecurityException expected) {
        }
    }
}
