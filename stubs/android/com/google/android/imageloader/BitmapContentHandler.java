// A small replacement, written for this app, for the image loader library's content handler:
// it decodes the bytes of a URL connection into a Bitmap.
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Reads a connection's stream as an image. A missing resource surfaces as the connection's
 * FileNotFoundException; bytes that are no image give an IOException.
 */
public class BitmapContentHandler extends ContentHandler {

    @Override
    public Bitmap getContent(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
            if (bitmap == null) {
                throw new IOException("Image could not be decoded: " + connection.getURL());
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
