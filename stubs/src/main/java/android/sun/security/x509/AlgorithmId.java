// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

/** The algorithm that signs is the one given to X509CertImpl.sign, so nothing is kept here. */
public class AlgorithmId {
    public static AlgorithmId get(String name) {
        return new AlgorithmId();
    }
}
