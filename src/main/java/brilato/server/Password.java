package brilato.server;

import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.apache.logging.log4j.Logger;

/**
 * The robot's login password, kept as "salt:hash" (hex; SHA-256 of the salt and the UTF-8
 * password) in properties/password under the root folder.
 * <p>
 * Until a password is stored the robot has none, which is the empty password: isCorrect accepts
 * only "", both to log in and as the old password of the first change.
 */
public class Password {

    private static final Logger logger = CommonUtils.getLogger(Password.class);

    private static final int SALT_BYTES = 16;

    private static File getFile() {
        return new File(FurhatUtil.getRootDir("properties/"), "password");
    }

    public static boolean isCorrect(String password) {
        File file = getFile();
        if (!file.exists()) {
            return "".equals(password);
        }
        try {
            String[] stored = Files.readString(file.toPath()).trim().split(":");
            byte[] salt = HexFormat.of().parseHex(stored[0]);
            return MessageDigest.isEqual(hash(salt, password), HexFormat.of().parseHex(stored[1]));
        } catch (IOException e) {
            logger.error("Could not read the password file " + file.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Stores the new password with a fresh salt. A write failure is logged and the old password
     * stays.
     */
    public static void change(String newPassword) {
        File file = getFile();
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(hash(salt, newPassword)));
        } catch (IOException e) {
            logger.error("Could not write the password file " + file.getAbsolutePath(), e);
        }
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
