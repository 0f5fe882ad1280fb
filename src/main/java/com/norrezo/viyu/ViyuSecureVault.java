/*
 * Encrypts strings with an AES-256 GCM key kept in the Android Keystore and stores them as Base64
 * in a private SharedPreferences file, under names the caller picks. save and load both get the
 * key through obtenerLlave, which creates it when none is stored, so either can be called first.
 * save writes a one-byte IV length, then the IV, then the ciphertext, and load reads that same
 * layout back. Errors come back as false or null instead of exceptions.
 */
package com.norrezo.viyu;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Bóveda cifrada con la Android Keystore. Guarda cada entrada cifrada con
 * AES/GCM (valor = base64(largo_iv + iv + texto_cifrado)).
 * Si la cifra falla en el save, devuelve false.
 */
public final class ViyuSecureVault {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "viyu_vault_key_v1";
    private static final String PREFS = "viyu_vault_prefs";

    private ViyuSecureVault() { }

    /**
     * Reuses the secret-key entry stored under ALIAS; if there is none, it generates a new GCM key
     * under that alias.
     */
    private static SecretKey obtenerLlave() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            Object entry = ks.getEntry(ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        gen.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    /** @return true si quedó guardado cifrado; false si la cifra falló. */
    public static boolean save(Context ctx, String claveBloque, String contenidoClaro) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed here, so the provider picks a fresh IV on each call, and getIV reads
            // it back.
            cipher.init(Cipher.ENCRYPT_MODE, obtenerLlave());
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(contenidoClaro.getBytes("UTF-8"));
            // For example, a 12-byte IV and a 5-byte text (5 bytes plus a 16-byte tag, so 21 bytes
            // of ciphertext) give 1 + 12 + 21 = 34 bytes.
            ByteBuffer bb = ByteBuffer.allocate(1 + iv.length + ct.length);
            bb.put((byte) iv.length).put(iv).put(ct);
            String b64 = Base64.encodeToString(bb.array(), Base64.NO_WRAP);
            // commit writes synchronously, and its boolean becomes the result.
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(claveBloque, b64).commit();
        } catch (Throwable t) {
            return false;
        }
    }

    /** null si no hay bloque o si falla el descifrado. */
    public static String load(Context ctx, String claveBloque) {
        try {
            String b64 = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(claveBloque, null);
            if (b64 == null) return null;
            byte[] bb = Base64.decode(b64, Base64.NO_WRAP);
            // The mask reads the length byte as unsigned, giving 0 to 255.
            int ivLen = bb[0] & 0xFF;
            byte[] iv = new byte[ivLen];
            System.arraycopy(bb, 1, iv, 0, ivLen);
            // In the 34-byte example, with ivLen 12, the ciphertext is 34 - 1 - 12 = 21 bytes. A
            // short or altered value either throws during the copy or fails the tag check in
            // doFinal, and both cases return null.
            byte[] ct = new byte[bb.length - 1 - ivLen];
            System.arraycopy(bb, 1 + ivLen, ct, 0, ct.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, obtenerLlave(), new GCMParameterSpec(128, iv));
            byte[] pt = cipher.doFinal(ct);
            return new String(pt, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    /** Borra el bloque si existe. */
    public static void remove(Context ctx, String claveBloque) {
        try {
            // Only the stored block is deleted; the Keystore key stays.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(claveBloque).commit();
        } catch (Throwable t) {
            // se ignora: el borrado es de mejor esfuerzo.
        }
    }
}
