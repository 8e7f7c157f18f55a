package ag.shape.groupvox.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding in UTF-8. UTF-8 is always supported, so no checked exception is passed on.
 */
public class URLHelper {
    private static final String ENCODING = "UTF-8";

    /**
     * Form encoding: a space becomes '+'.
     */
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * '+' becomes a space and "%XX" escapes are decoded as UTF-8.
     */
    public static String decode(String str) {
        try {
            return URLDecoder.decode(str, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For values inside gate commands. The gate decodes only "%XX" escapes, so a space becomes
     * "%20" rather than '+'. '(' and ')' are escaped as well, so the value can't end the command
     * field.
     */
    public static String gateSpecificURLEncoding(String str) {
        return encode(str).replace("+", "%20");
    }
}
