// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

import java.security.PublicKey;

public class CertificateX509Key {
    final PublicKey key;

    public CertificateX509Key(PublicKey key) {
        this.key = key;
    }
}
