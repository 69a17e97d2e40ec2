// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

import java.util.HashMap;
import java.util.Map;

public class X509CertInfo {
    public static final String VERSION = "version";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String ALGORITHM_ID = "algorithmID";
    public static final String SUBJECT = "subject";
    public static final String KEY = "key";
    public static final String VALIDITY = "validity";
    public static final String ISSUER = "issuer";

    final Map<String, Object> fields = new HashMap<>();

    public void set(String name, Object value) {
        fields.put(name, value);
    }
}
