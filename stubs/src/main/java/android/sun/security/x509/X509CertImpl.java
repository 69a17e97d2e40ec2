// Replacement for Android's hidden android.sun.security.x509, which no registry serves: the part that
// GramochiAdb uses to make its self-signed certificate, handed on to BouncyCastle (see X509CertImpl).
package android.sun.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertImpl {
    private final X509CertInfo info;
    private byte[] encoded;

    public X509CertImpl(X509CertInfo info) {
        this.info = info;
    }

    /** Builds the certificate from the info's fields and signs it with [key]. */
    public void sign(PrivateKey key, String algorithm) throws IOException, OperatorCreationException {
        CertificateValidity validity = (CertificateValidity) info.fields.get(X509CertInfo.VALIDITY);
        CertificateX509Key publicKey = (CertificateX509Key) info.fields.get(X509CertInfo.KEY);
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                ((CertificateIssuerName) info.fields.get(X509CertInfo.ISSUER)).name.name,
                BigInteger.valueOf(((CertificateSerialNumber) info.fields.get(X509CertInfo.SERIAL_NUMBER)).serial),
                validity.notBefore,
                validity.notAfter,
                ((CertificateSubjectName) info.fields.get(X509CertInfo.SUBJECT)).name.name,
                SubjectPublicKeyInfo.getInstance(publicKey.key.getEncoded()));
        encoded = builder.build(new JcaContentSignerBuilder(algorithm).build(key)).getEncoded();
    }

    /** The signed certificate in DER; null before sign. */
    public byte[] getEncoded() {
        return encoded;
    }
}
