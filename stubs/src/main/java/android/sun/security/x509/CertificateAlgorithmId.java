// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

/** See AlgorithmId: the signing algorithm comes with X509CertImpl.sign. */
public class CertificateAlgorithmId {
    public CertificateAlgorithmId(AlgorithmId algorithm) {
    }
}
