/*
 * Acts as an ADB client that connects from the app to its own device, using an RSA key and a
 * self-signed certificate. The constructor does all the setup: it registers Conscrypt, sets the
 * API level and timeout, creates and saves the key pair and certificate if needed, then loads both
 * from disk. The base class gets them through the three overrides.
 */
package lol.vibeoverflow.gramochi.companion

import android.content.Context
import android.os.Build
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo

import io.github.muntashirakon.adb.AbsAdbConnectionManager

import java.io.File
import java.io.FileInputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

import org.conscrypt.Conscrypt

/**
 * The on-device ADB client. Its RSA key and self-signed certificate are generated once and
 * kept in the app's files directory.
 */
class GramochiAdb(private val context: Context) : AbsAdbConnectionManager() {

    /**
     * Always loaded from the stored PKCS#8 file, even right after it is created, so a first run
     * and a later run take the same path.
     */
    private val key: PrivateKey
    private val cert: Certificate

    init {
        // Puts Conscrypt first in the provider list, so the lookups for KeyPairGenerator,
        // KeyFactory and CertificateFactory below go to it before any other provider.
        Security.insertProviderAt(Conscrypt.newProvider(), 1)
        setApi(Build.VERSION.SDK_INT)
        setTimeout(20, TimeUnit.SECONDS)

        // Reuse the stored key pair; generate one only if either file is missing.
        val keyFile = File(context.filesDir, "adb_key.pk8")
        val certFile = File(context.filesDir, "adb_cert.der")
        // If only one of the two files is missing, both are made again and overwritten, so the key
        // and certificate always match.
        if (!keyFile.exists() || !certFile.exists()) {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048, SecureRandom.getInstance("SHA1PRNG"))
            val pair = generator.generateKeyPair()

            val algorithm = AlgorithmId.get("SHA512withRSA")
            val now = System.currentTimeMillis()
            val info = X509CertInfo().apply {
                set(X509CertInfo.VERSION, CertificateVersion(CertificateVersion.V3))
                set(X509CertInfo.SERIAL_NUMBER, CertificateSerialNumber(Random().nextInt() and Int.MAX_VALUE))
                set(X509CertInfo.ALGORITHM_ID, CertificateAlgorithmId(algorithm))
                set(X509CertInfo.SUBJECT, CertificateSubjectName(X500Name("CN=Gramochi companion")))
                set(X509CertInfo.KEY, CertificateX509Key(pair.public))
                set(X509CertInfo.VALIDITY, CertificateValidity(Date(now), Date(now + TimeUnit.DAYS.toMillis(3650))))
                set(X509CertInfo.ISSUER, CertificateIssuerName(X500Name("CN=Gramochi companion")))
            }
            // The encoded certificate only exists after sign() runs, so the two files are written
            // after signing.
            X509CertImpl(info).apply {
                sign(pair.private, "SHA512withRSA")
                keyFile.writeBytes(pair.private.encoded)
                certFile.writeBytes(encoded)
            }
        }

        // Reads the file written by pair.private.encoded, which is PKCS#8 for RSA keys, so it
        // matches this spec.
        key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
        // The use block closes the stream even if parsing throws.
        cert = FileInputStream(certFile).use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
    }

    override fun getPrivateKey(): PrivateKey = key

    override fun getCertificate(): Certificate = cert

    override fun getDeviceName(): String = "gramochi"
}
