// Replacement for libadb-android's connection manager, which no registry serves: only the members
// that this project calls. It talks over TCP to the stand-in watch (standin.Watch) in a small
// protocol of its own: pairing sends the code and this client's certificate; connecting proves,
// by signing the watch's challenge, that the key of a paired certificate is here; each stream then
// names its service, carries its payload and returns the watch's answer.
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager {
    private int api;
    private int timeoutMs = 10_000;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public abstract PrivateKey getPrivateKey();

    public abstract Certificate getCertificate();

    public abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        timeoutMs = (int) unit.toMillis(timeout);
    }

    /** Returns whether the watch took the code. */
    public boolean pair(String host, int port, String code) throws IOException {
        try (Socket s = open(host, port)) {
            DataOutputStream o = new DataOutputStream(s.getOutputStream());
            o.writeUTF("pair");
            o.writeUTF(code);
            o.writeUTF(getDeviceName());
            writeBytes(o, encodedCertificate());
            o.flush();
            return new DataInputStream(s.getInputStream()).readBoolean();
        }
    }

    /** Returns whether the watch knows this client from an earlier pairing. */
    public boolean connect(String host, int port) throws IOException {
        disconnect();
        Socket s = open(host, port);
        DataInputStream i = new DataInputStream(s.getInputStream());
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        o.writeUTF("connect");
        o.writeUTF("api " + api);
        writeBytes(o, encodedCertificate());
        o.flush();
        byte[] challenge = readBytes(i);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(getPrivateKey());
            signature.update(challenge);
            writeBytes(o, signature.sign());
        } catch (GeneralSecurityException e) {
            s.close();
            throw new IOException(e);
        }
        o.flush();
        if (!i.readBoolean()) {
            s.close();
            return false;
        }
        socket = s;
        in = i;
        out = o;
        return true;
    }

    public void disconnect() throws IOException {
        if (socket != null) socket.close();
        socket = null;
    }

    public AdbStream openStream(String service) throws IOException {
        if (socket == null) throw new IOException("not connected");
        out.writeUTF(service);
        out.flush();
        return new AdbStream(in, out);
    }

    private Socket open(String host, int port) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeoutMs);
        s.setSoTimeout(timeoutMs);
        return s;
    }

    private byte[] encodedCertificate() throws IOException {
        try {
            return getCertificate().getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static void writeBytes(DataOutputStream o, byte[] b) throws IOException {
        o.writeInt(b.length);
        o.write(b);
    }

    static byte[] readBytes(DataInputStream i) throws IOException {
        byte[] b = new byte[i.readInt()];
        i.readFully(b);
        return b;
    }
}
