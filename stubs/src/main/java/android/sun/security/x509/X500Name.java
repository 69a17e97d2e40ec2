// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

public class X500Name {
    final org.bouncycastle.asn1.x500.X500Name name;

    public X500Name(String name) {
        this.name = new org.bouncycastle.asn1.x500.X500Name(name);
    }
}
