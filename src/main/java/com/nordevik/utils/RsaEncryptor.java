/*
 * Encrypts data of any length with an RSA public key given as X.509-encoded bytes. It splits the
 * input into blocks small enough for PKCS#1 v1.5 padding and concatenates the encrypted blocks.
 */
package com.nordevik.utils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {
    private static int keySize = 1024;
    private static int paddingSize = 11;//填充长度11
    /**
     * With a 1024-bit key, a block is 128 bytes; minus 11 padding bytes, that leaves 117 input
     * bytes per block.
     */
    private static int keyByteSize = keySize / 8; //密钥字节数,即公钥加密长度限制
    private static int maxEncryptBlock = keyByteSize - paddingSize; //加密会出现站位情况 所以要减11

    /**
     * 得到公钥
     */
    public static PublicKey parsePublicKey(byte[] pubKey) throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    public static byte[] encrypt(byte[] data, byte[] pubKey) throws Exception {

        // The block count rounds up: 300 bytes give 2 full blocks plus a 66-byte remainder, so 3
        // blocks. It only sizes the initial buffer.
        int size = (data.length / maxEncryptBlock);

        if (data.length % maxEncryptBlock != 0) {
            size += 1;
        }
        //输出到的流
        ByteArrayOutputStream ops = new ByteArrayOutputStream(size * maxEncryptBlock);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, parsePublicKey(pubKey));

        // doFinal encrypts each block on its own; with a 1024-bit key each yields 128 bytes, so
        // 300 input bytes become 384. Empty input skips the loop and returns an empty array.
        for (int offset = 0; offset < data.length; offset += maxEncryptBlock) {
            int inputLen = (data.length - offset);
            if (inputLen > maxEncryptBlock) {
                inputLen = maxEncryptBlock;
            }

            // 得到分段加密结果
            byte[] encryptedData = cipher.doFinal(data, offset, inputLen);
            // 追加结果到ops中
            ops.write(encryptedData);
        }
        ops.close();
        return ops.toByteArray();
    }
}
