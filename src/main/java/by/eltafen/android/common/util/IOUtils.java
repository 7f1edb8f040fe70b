package by.eltafen.android.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Bytes are decoded only at the end, so a multibyte character split across two reads
            // stays whole.
            return out.toString("UTF-8");
        } finally {
            // Closed even when reading fails; the caller must not use the stream afterwards.
            in.close();
        }
    }

    /**
     * Writes the data to the file; false when it could not.
     */
    public static boolean write(File file, byte[] data) {
        FileOutputStream out = null;
        try {
            // Any existing file is overwritten.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            // A write that fails part way can leave a partial file behind.
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
