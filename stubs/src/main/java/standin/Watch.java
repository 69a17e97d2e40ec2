// Stand-in for the watch, a device reached over wireless ADB: a small program on loopback that
// pairs a client sending the right code and remembers its certificate, refuses to connect a client
// it has not paired, and serves the shell services that WatchCommand spells. It speaks the protocol
// of the libadb replacement (io.github.muntashirakon.adb) and prints what it does.
//   java -cp stubs/target/classes standin.Watch
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Watch {
    private static final Pattern PACKAGE = Pattern.compile("package: name='([^']+)'");

    public final String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
    public final Set<String> installed = ConcurrentHashMap.newKeySet();
    public volatile String face;
    /** The day that the pet was last started with. */
    public volatile String day;
    private final Set<String> paired = ConcurrentHashMap.newKeySet();
    private final ServerSocket pairing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final ServerSocket connecting = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    public Watch() throws IOException {
        serve(pairing, this::pair);
        serve(connecting, this::connect);
    }

    public static void main(String[] args) throws Exception {
        Watch watch = new Watch();
        System.out.println("pairing port " + watch.pairingPort() + ", code " + watch.code);
        System.out.println("connect port " + watch.connectPort());
        new CountDownLatch(1).await();
    }

    public int pairingPort() {
        return pairing.getLocalPort();
    }

    public int connectPort() {
        return connecting.getLocalPort();
    }

    private interface Peer {
        void talk(DataInputStream in, DataOutputStream out) throws Exception;
    }

    private static void serve(ServerSocket server, Peer peer) {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread talk = new Thread(() -> {
                        try (s) {
                            peer.talk(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
                        } catch (EOFException e) {
                            // the phone hung up
                        } catch (Exception e) {
                            System.out.println("dropped a connection: " + e);
                        }
                    });
                    talk.setDaemon(true);
                    talk.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void pair(DataInputStream in, DataOutputStream out) throws IOException {
        // Only the pairing code is checked here, compared as plain text over an unencrypted socket
        // and with the first string read and ignored, whereas real ADB wireless pairing runs
        // SPAKE2 inside TLS so the code itself never crosses the wire.
        in.readUTF();
        boolean right = in.readUTF().equals(code);
        String name = in.readUTF();
        byte[] certificate = read(in);
        if (right) paired.add(Base64.getEncoder().encodeToString(certificate));
        System.out.println(right ? "paired " + name : "refused " + name + ": wrong pairing code");
        out.writeBoolean(right);
        out.flush();
    }

    private void connect(DataInputStream in, DataOutputStream out) throws Exception {
        in.readUTF();
        in.readUTF();
        byte[] certificate = read(in);
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        write(out, challenge);
        out.flush();
        byte[] signed = read(in);
        Certificate client = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(client.getPublicKey());
        signature.update(challenge);
        boolean known = paired.contains(Base64.getEncoder().encodeToString(certificate)) && signature.verify(signed);
        System.out.println(known ? "connected" : "refused a connection from a client that has not paired");
        out.writeBoolean(known);
        out.flush();
        // This stub answers one service at a time, as one framed reply followed by an empty frame
        // on the same socket, while real ADB multiplexes many streams over one connection with
        // OPEN, WRTE and CLSE messages.
        while (known) {
            String service = in.readUTF();
            String answer = run(service, in);
            write(out, answer.getBytes(StandardCharsets.UTF_8));
            write(out, new byte[0]);
            out.flush();
        }
    }

    private String run(String service, DataInputStream in) throws IOException, InterruptedException {
        List<String> words = words(service.substring(service.indexOf(':') + 1));
        String line = String.join(" ", words);
        if (line.startsWith("cmd package install")) {
            int size = Integer.parseInt(words.get(words.indexOf("-S") + 1));
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            while (apk.size() < size) apk.write(read(in));
            String pkg = packageOf(apk.toByteArray());
            System.out.println(pkg == null ? "refused an install that is not an APK" : "installed " + pkg);
            if (pkg == null) return "Failure [INSTALL_PARSE_FAILED_NOT_APK: not an APK]";
            installed.add(pkg);
            return "Success";
        }
        if (line.startsWith("am broadcast") && line.contains("set-watchface")) {
            String id = words.get(words.indexOf("watchFaceId") + 1);
            if (!installed.contains(id)) return "Error: no watch face " + id;
            face = id;
            System.out.println("chose the face " + id);
            return "Broadcasting: Intent { act=com.google.android.wearable.app.DEBUG_SURFACE }\nBroadcast completed: result=0";
        }
        if (line.startsWith("am start -n ")) {
            String component = words.get(3);
            if (!installed.contains(component.substring(0, component.indexOf('/')))) {
                return "Error: Activity class {" + component + "} does not exist.";
            }
            int extra = words.indexOf("day");
            day = extra < 0 ? null : words.get(extra + 1);
            System.out.println("started " + component + (day == null ? "" : " with the day " + day));
            return "Starting: Intent { cmp=" + component + " }";
        }
        // Every command other than install, the face broadcast and am start gets this fixed
        // not-found reply in this stub, unlike a real Android shell, which runs commands such as
        // ls.
        return "/system/bin/sh: " + words.get(0) + ": inaccessible or not found";
    }

    /** The package that aapt reads from the APK's manifest; null when it is not an APK. */
    private static String packageOf(byte[] apk) throws IOException, InterruptedException {
        File file = File.createTempFile("install", ".apk");
        try {
            Files.write(file.toPath(), apk);
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", file.getPath()).redirectErrorStream(true).start();
            String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = PACKAGE.matcher(out);
            return aapt.waitFor() == 0 && m.find() ? m.group(1) : null;
        } finally {
            file.delete();
        }
    }

    /** The shell's words: single quotes keep their text whole, a backslash keeps the next character. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ') {
                if (word != null) words.add(word.toString());
                word = null;
                continue;
            }
            if (word == null) word = new StringBuilder();
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                word.append(line, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < line.length()) {
                word.append(line.charAt(++i));
            } else {
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    private static byte[] read(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static void write(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }
}
