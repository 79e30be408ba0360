// Stand-in for the platform's secret decoder: holds no decoder; plain text passes unchanged, its own encrypted marker is refused.
package kd.bos.encrypt;

public final class Encrypters {

    /**
     * The form this stand-in counts as encrypted. It knows no scheme to decode such text with.
     */
    private static final String ENCRYPTED_PREFIX = "encrypted:";

    private Encrypters() {
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(ENCRYPTED_PREFIX);
    }

    public static String decode(String text) {
        if (isEncrypted(text)) {
            throw new UnsupportedOperationException("No decoder is available for encrypted text; configure the plain value");
        }
        return text;
    }
}
