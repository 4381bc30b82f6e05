/*
 * Provides the app's mixed-key encryption helpers: random key strings, AES in ECB mode with PKCS5
 * padding keyed directly by a string's UTF-8 bytes, and RSA with PKCS1 padding under a key pair
 * held as Base64 constants. A caller can pick a random string as an AES key, encrypt a payload
 * with aesEncrypt and wrap the key with encrypt. The reverse path unwraps a key with rsaDecrypt
 * and opens the payload with aesDecrypt. Each method builds its Cipher and key anew per call, and
 * nothing is shared between calls.
 */
package com.bralatia.lianlian.iqiyi;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's encryption for the login and pay tokens: an AES key made per message, sent RSA-encrypted
 * with the app's public key; the server's tokens come back with the AES key encrypted for the app's
 * private key.
 */
public class EncryptUtil {
    private static final String AES = "AES/ECB/PKCS5Padding";
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    /**
     * There are 62 symbols, and getRandomString indexes them uniformly.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** The app's RSA public key (X.509, Base64). */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzoExZrmYOdPz/b0YuyeE2p9Hh1fqn+AKZNwKkHZQ37w/"
            + "T875lS6v9wZSF8CHboOxjR5KgCX0czwJqJUgVA3XZ3lF1p74J5EqAjFtvb2eeEQGxydkl7mBU87n7hOGt6QYqRLc"
            + "jr8dzcmZONy49Reb5V2smxf+s/BHLuZeA80DYt6kVQNR6MSYK2e9gXVHm3f0dbwRwQ7L/ooc8knqfpjVQXnjako1"
            + "LH4IlZSGSGTG8V2LYSp+sWk3yaIQ9VTWdAfD/KvoY87UHoCJZPPmVcAiXkfR7Eg2up2WawfRtGEn0SVE3DqAwvZU"
            + "e6dA8d9nF3l4bIrlj+85MTV5TowOZMqx1QIDAQAB";

    /** The app's RSA private key (PKCS#8, Base64). */
    private static final String PRIVATE_KEY = "MIIEfTUYTWLBBrnzooxB9d9QACEEHLZROZXbgeBtRtOAUeXFWNCUbKPmwTu91/H4dVi7C7Kaw5bYE+uj9Nef0HjF"
            + "dlDfwO0ToorFQu/1ObHTvIinf8WKXeiPEhEeKOngaYFPCkyeaOGOupmwaEzHMM10gC35MXhKA9PWmNAQervjK8u6"
            + "pBipBmiEeq9LtRa84Yq2A2rwZmmbR/1l4Ypz7w9UmYFv4mCQI0VeqHyiW11HgCasi/X4cKWDGfa+oumhUta+cRJH"
            + "eeNqEhKamqhSmKPTDCvrNRsvRb3hbFoXfmV6ZRC3A2F9g+thoqVtfOik7+EFyBIsB7KoLHd1kNAjB2A1BPpBLJVz"
            + "OoDC9hX3g8Pb73zMbYrwokRZ9xakIAcHrK8kozFKVaUPQJMAnpJOSBJYXgk02o3Yd1SDST0G/YO5EazNX7SQe4+8"
            + "AmjNEno9IpDaesSYHx38nhALlhcII+dw3kJbM8/dLZOUQWXvjog8TUxU3n+EHKxBC3w1mS211w6jomf+VYttblRD"
            + "ElJ0IdeSrxpInm2etFCROcmfbTyS/2yLkDeOvSpa2phn4t+7I9BZHHdWG2LTpTkuP48+2F0qJP9QGZLxxpUakPvr"
            + "WFlrGDibgCICydycm3EqXO9eEf7fl/GukNNEemJkoKxCmPblfIeSE46MfWXsoMAbPq+MJg94bqGoXJie6SHJ6U+q"
            + "NdCSadct6FanSYclq3pmt3WSJVXX/ugH1JsoeYTjwLDBaFW3HLIEGRzmHTK+AGEgVAf2gssLCZ+6bAVNCp6V4mh4"
            + "YdmXMUK5B0rlIHfkqC4BznhrnuAUDmDPuz4YWA+YpNrBJ8XGF3ouCJENjUfbN2atpbrFn2p40R+ziJ2fmlMJhOI3"
            + "wiUQutdPTErD2h9NRZ4qTOqJc6tkDrjiFc9vGjWCvTDQtPJMWVcIXdbExBtye+RqYVpMOb1rN+i7vE1byho2uOjX"
            + "dRCJqKWEz8aBC5m//zLoD2o6oRpwSzh+O7Iy82lBz+WpUi8QeBaZWPNFpkdZTMid/QtoQuQdG43tiCZonFNfaTJW"
            + "xJY/sBIfv2ayz60mrhgf0ttc6TsWiIC/CfUUh2k3OFUWjYsxUIGAO6coyz3hOUIcOcoIR76A2FJrUQUh1HHKEk6t"
            + "laOMLjXdynraQIzryZ7FrlTgj8h9C6ZDA+XM5XTgBfRMc2OUcffZ1+4PVWXlTFS0cO0dU9Lhs90e43CISr44ovk2"
            + "0kDG835PPWQZGUALIjYVatcD9K7az9HKPl7k7ILsAmAQZCEHipE0U7NZ6A8Gt3bqogPgYJ5Cn6tG71w0KERQITQL"
            + "f3EyCYyLpuguwqdGuc0Q7IM0lVFz+FBlRzdtyleqd1HgJpfY8t1Ss1q/Opve3FcT/9wlrQia9/VJMcDDPRM/IfI+"
            + "LlQpZ/SKuM/uAUxPRiNMouWe0wIOczg+kD7ShASCvGPIzUCkXDXDRrZV/j547nc0inWCkwrBCVwmFs1jQtQTtDMk"
            + "uW5stX8yUeUUGW7YSqmtxd0OBFZUtkGvkw0wsjkHRly7uT8+nGip7JwksnVWcaeX4VDK+zUWcJECFz/gES7WexZq"
            + "0SXYKJhIQiVrUiRJYQEuvqGal9ATEq+XgJYXjV==";

    /** Letters and digits, length characters long. */
    public static String getRandomString(int length) {
        // Each character is an independent draw from 0..61, and all of them are ASCII, so a
        // 16-character result is exactly 16 UTF-8 bytes and fits aesEncrypt as a key directly.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** AES with the key's UTF-8 bytes (16, 24 or 32 of them); the result in Base64. */
    public static String aesEncrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        // The key's bytes are used as they are, with no derivation; any other byte length makes
        // init throw InvalidKeyException, and a non-ASCII character counts as several bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, unlike the
        // NO_WRAP output of encrypt.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    /**
     * Reverses aesEncrypt with the same key string; a wrong key or altered text usually ends in
     * BadPaddingException from the padding check.
     */
    public static String aesDecrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /** RSA with the app's public key; the result in Base64. */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA);
        // The public key is parsed from its Base64 constant again on every call.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
        // PKCS#1 v1.5 padding caps the input at the modulus length in bytes minus 11, so this
        // suits short text such as an AES key; longer text makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** Decrypts Base64 RSA text made for the app's public key, with its private key. */
    public static String rsaDecrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA);
        // The private key is parsed from its PKCS#8 constant on every call, in the same way
        // encrypt parses the public key.
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT))));
        // The plain bytes are read as UTF-8, mirroring how encrypt turns its text into bytes.
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
