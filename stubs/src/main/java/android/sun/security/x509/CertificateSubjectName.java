// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

public class CertificateSubjectName {
    final X500Name name;

    public CertificateSubjectName(X500Name name) {
        this.name = name;
    }
}
