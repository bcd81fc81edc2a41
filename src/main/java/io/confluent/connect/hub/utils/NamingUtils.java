package io.confluent.connect.hub.utils;

public final class NamingUtils {
    private NamingUtils() {
    }

    /** Lowercase hex, two digits a byte, as md5sum and sha1sum print a digest. */
    public static String byteArray2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
