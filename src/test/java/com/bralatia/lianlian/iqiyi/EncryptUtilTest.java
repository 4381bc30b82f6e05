/*
 * Checks the token scheme with a random 16-character key: data is AES-encrypted with the key, the
 * key is encrypted with EncryptUtil.encrypt, and rsaDecrypt must give back the key that decrypts
 * the data.
 */
package com.bralatia.lianlian.iqiyi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {

    /** The login token (app → server) and the pay token (server → app) both round-trip. */
    @Test
    public void tokensRoundTrip() throws Exception {
        StandInServer.start();
        String key = EncryptUtil.getRandomString(16);
        assertEquals(16, key.length());
        assertNotEquals(key, EncryptUtil.getRandomString(16));

        String info = "[\"1600000000\",\"order-1\",\"签名\"]";
        // Whitespace is stripped from the cipher text, so it decrypts below as one unbroken
        // string.
        String tokenInfo = EncryptUtil.aesEncrypt(info, key).replaceAll("\\s", "");
        String tokenKey = EncryptUtil.encrypt(key);
        assertNotEquals(key, tokenKey);

        String det = EncryptUtil.rsaDecrypt(tokenKey);
        assertEquals(key, det);
        assertEquals(info, EncryptUtil.aesDecrypt(tokenInfo, det));
    }
}
