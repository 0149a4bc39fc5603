/*
 * Stand-in for Windows DPAPI (jna-platform's Crypt32Util) on systems other than Windows, where the
 * real one can't work. Like DPAPI it protects data for the current user: AES-GCM under a random key
 * made once and kept in a file of the user's home that only the user can read.
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypt32Util {
    private static final Path KEY_FILE = Paths.get(System.getProperty("user.home"), ".valvaro-dpapi.key");
    private static final int NONCE_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypt32Util() {
    }

    /**
     * Returns the nonce followed by the sealed data. flags are accepted and ignored.
     */
    public static byte[] cryptProtectData(byte[] data, int flags) {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        byte[] sealed = apply(Cipher.ENCRYPT_MODE, nonce, data, 0, data.length);
        return ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
    }

    /**
     * Throws an unchecked exception for data that was tampered with or protected under another key.
     */
    public static byte[] cryptUnprotectData(byte[] data, int flags) {
        if (data.length < NONCE_LENGTH) {
            throw new IllegalArgumentException("Protected data is too short");
        }
        byte[] nonce = Arrays.copyOf(data, NONCE_LENGTH);
        return apply(Cipher.DECRYPT_MODE, nonce, data, NONCE_LENGTH, data.length - NONCE_LENGTH);
    }

    private static byte[] apply(int mode, byte[] nonce, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(userKey(), "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException | IOException exception) {
            throw new IllegalStateException("Data protection failed", exception);
        }
    }

    private static synchronized byte[] userKey() throws IOException {
        if (!Files.exists(KEY_FILE)) {
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            try {
                Files.write(Files.createFile(KEY_FILE,
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))), key);
            } catch (FileAlreadyExistsException ignored) {
                // Made by another process in the meantime: its key is the one to use.
            }
        }
        return Files.readAllBytes(KEY_FILE);
    }
}
