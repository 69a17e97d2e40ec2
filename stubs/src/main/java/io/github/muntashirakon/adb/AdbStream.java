// Replacement for libadb-android's stream (see AbsAdbConnectionManager): the payload goes to the
// watch in frames, each an int length and its bytes; the watch answers the same way and ends its
// answer with an empty frame.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AdbStream implements Closeable {
    private final DataInputStream in;
    private final DataOutputStream out;
    private boolean ended;
    private byte[] frame = new byte[0];
    private int at;

    AdbStream(DataInputStream in, DataOutputStream out) {
        this.in = in;
        this.out = out;
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (len == 0) return;
                out.writeInt(len);
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }
        };
    }

    public InputStream openInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (at == frame.length) {
                    if (ended) return -1;
                    frame = AbsAdbConnectionManager.readBytes(in);
                    at = 0;
                    ended = frame.length == 0;
                }
                int n = Math.min(len, frame.length - at);
                System.arraycopy(frame, at, b, off, n);
                at += n;
                return n;
            }
        };
    }

    /** The watch ends each stream with its answer, so nothing is left to send. */
    @Override
    public void close() {
        ended = true;
    }
}
