// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

import java.util.Date;

public class CertificateValidity {
    final Date notBefore;
    final Date notAfter;

    public CertificateValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }
}
