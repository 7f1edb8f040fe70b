/*
 * Wraps the stream that the multipart body is written to, so each write is counted and the running
 * total is reported to the listener straight after it.
 */
package by.eltafen.android.vk.common.upload;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart entity that tells its listener how many bytes have been written so far.
 */
public class CountingMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CountingMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A new wrapper on each writeTo call starts the count at zero, so a repeated send reports
        // from the start.
        super.writeTo(new FilterOutputStream(out) {

            private long transferred;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writing the whole slice to the wrapped stream skips FilterOutputStream's
                // default, which would write byte by byte through the overridden single-byte write
                // and count every byte twice.
                out.write(b, off, len);
                transferred += len;
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.transferred(++transferred);
            }
        });
    }
}
