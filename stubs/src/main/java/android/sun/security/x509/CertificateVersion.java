// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

/** BouncyCastle's builder writes version 3, the only one asked for. */
public class CertificateVersion {
    public static final int V3 = 2;

    public CertificateVersion(int version) {
    }
}
