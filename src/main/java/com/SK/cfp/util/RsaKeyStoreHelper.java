/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android Keystore under one
 * fixed alias. encrypt and decrypt each load the keystore, create the pair on first use, and then
 * run RSA with PKCS#1 padding. Ciphertext travels as Base64 text. decrypt needs the same pair that
 * encrypt used, so if a new pair is generated, older ciphertext makes decrypt return null.
 */
package com.SK.cfp.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class RsaKeyStoreHelper {
    /**
     * Reassigned on every encrypt or decrypt call, so no state is carried between calls.
     */
    private static KeyStore keyStore;

    /**
     * Reverses encrypt: it Base64-decodes with DEFAULT flags, decrypts with the private key and
     * builds a string in the platform default charset. Any failure, such as input that is not
     * Base64 or that was made with another key, returns null.
     */
    public static String decrypt(String str, Context context) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before aliases or keys can be
            // read.
            keyStore.load(null);
            if (!keyStore.containsAlias("iFutureNews")) {
                ensureKey(context);
            }

            PrivateKey privateKey = (PrivateKey) keyStore.getKey("iFutureNews", null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] keyBytes = cipher.doFinal(Base64.decode(str, Base64.DEFAULT));
            return new String(keyBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This is the API 23+ path. It makes a 2048-bit pair allowed to encrypt and decrypt with
     * PKCS#1 padding, matching the cipher transformation used by encrypt and decrypt.
     */
    private static void createKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(
                "iFutureNews",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setKeySize(2048)
                .build());
        generator.generateKeyPair();
    }

    private static void ensureKey(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // KeyGenParameterSpec needs API 23 (M). Older devices use KeyPairGeneratorSpec, which also
        // creates a self-signed certificate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            createKey();
        }else
        {
            createCertificate(context);
        }
    }

    /**
     * Encrypts the string's platform-charset bytes with the public key from the alias's
     * certificate and returns Base64 with DEFAULT flags, which inserts line breaks. With a
     * 2048-bit key and PKCS#1 padding, the input is limited to 256 - 11 = 245 bytes. Longer input,
     * or any other failure, returns null.
     */
    public static String encrypt(String str, Context context) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias("iFutureNews")) {
                ensureKey(context);
            }
            PublicKey publicKey = keyStore.getCertificate("iFutureNews").getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(str.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This is the pre-API 23 path. The subject, serial number and validity dates are needed to
     * build the self-signed certificate that holds the public key.
     */
    private static void createCertificate(Context mContext) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid for 99 years from now.
        end.add(Calendar.YEAR, 99);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyPairGeneratorSpec.Builder(mContext).setAlias("iFutureNews").setSubject(new X500Principal("CN=iFutureNews")).setSerialNumber(BigInteger.TEN).setStartDate(start.getTime()).setEndDate(end.getTime()).setKeySize(2048).build());
        generator.generateKeyPair();
    }
}
