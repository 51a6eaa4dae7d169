/*
 * Encrypts the session JSON with an AES-GCM key held in the Android Keystore and keeps the result
 * in one file in the no-backup directory. save and load share a packet layout of one IV-length
 * byte, then the IV, then the ciphertext with its tag. key creates the key on first use and reuses
 * it afterwards. Writes go through AtomicFile, so a failed write leaves the previous file in
 * place.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the serialized session with an Android Keystore AES/GCM key. */
final class SessionVault {
    /**
     * Name of the Keystore entry; the key stays in the Keystore, and clear leaves it there.
     */
    private static final String ALIAS = "message-center-paired-session-v1";
    private final AtomicFile file;

    SessionVault(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "paired-session.enc"));
    }

    boolean exists() { return file.getBaseFile().exists(); }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Reuses the existing key so earlier files stay decryptable; generating a new key would
        // make them unreadable.
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        // A 256-bit AES key limited to GCM with no padding, matching the AES/GCM/NoPadding cipher
        // used in save and load.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    synchronized void save(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher supplies a fresh one, which getIV reads back for storage
        // in the packet.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // For a 12-byte IV and 100 bytes of ciphertext with tag, the packet is 1 + 12 + 100 = 113
        // bytes.
        byte[] packet = ByteBuffer.allocate(1 + iv.length + encrypted.length)
                .put((byte) iv.length).put(iv).put(encrypted).array();
        FileOutputStream output = file.startWrite();
        try {
            output.write(packet);
            file.finishWrite(output);
        } catch (Exception e) {
            // failWrite discards the partial write and keeps the old file before the error is
            // rethrown.
            file.failWrite(output);
            throw e;
        }
    }

    synchronized String load() throws Exception {
        if (!exists()) {
            // A missing file means no stored session and is reported as an empty string.
            return "";
        }
        ByteBuffer packet = ByteBuffer.wrap(file.readFully());
        int ivLength = Byte.toUnsignedInt(packet.get());
        // Requires a 12-byte IV and at least 16 further bytes, the size of the 128-bit GCM tag.
        if (ivLength != 12 || packet.remaining() < ivLength + 16) {
            throw new IllegalStateException("Invalid session file");
        }
        byte[] iv = new byte[ivLength];
        packet.get(iv);
        byte[] encrypted = new byte[packet.remaining()];
        packet.get(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        // doFinal throws if the tag does not match, so altered or foreign data is rejected instead
        // of returned.
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    /**
     * Deletes the file only.
     */
    synchronized void clear() { file.delete(); }
}
