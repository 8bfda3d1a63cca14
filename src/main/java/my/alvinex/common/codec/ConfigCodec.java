package my.alvinex.common.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The version file travels Base64-encoded (as stubs/java/updateserver/StubServer sends it).
 */
public class ConfigCodec {
    /**
     * The decoded text, or "" when the data is no Base64, which then fails to parse.
     */
    public static String decode(String data) {
        try {
            return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
