/*
 * Checks the HTTP client's XML path. A recording handler shows how XmlManager reports tags and
 * their text. A run against a VkServer started for the test checks three things: a cached XML load
 * writes its body to a file, a JSON reply fails XML parsing with SAXException, and a 404 raises
 * InvalidStatusException.
 */
package by.eltafen.android.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.xml.IXmlHandler;
import by.eltafen.android.common.http.xml.XmlManager;
import by.eltafen.android.common.util.IOUtils;
import by.eltafen.android.vkinlens.server.VkServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /** Writes down each tag and its text as the handler hears them. */
    private static class Recorder implements IXmlHandler {
        /**
         * Each start tag adds "<name>" and each end tag adds the tag's text then "</name>", so
         * nesting and each tag's text both show in one string.
         */
        private final StringBuilder events = new StringBuilder();

        public void startDocument() {
        }

        public void startTag(String localName, Attributes atts) {
            events.append('<').append(localName).append('>');
        }

        public void endTag(String tagName, String tagContent) {
            events.append(tagContent).append("</").append(tagName).append('>');
        }

        public Object getResult() {
            return events.toString();
        }
    }

    @Test
    public void xmlHandlerHearsEachTagWithItsOwnText() throws Exception {
        Recorder recorder = new Recorder();
        XmlManager.callListener(new StringReader("<a><b>Tom &amp; Jerry</b></a>"), recorder);
        // This only matches if the outer tag's text is empty, so text is reported per tag rather
        // than gathered from children, and "&amp;" arrives decoded as "&".
        assertEquals("<a><b>Tom & Jerry</b></a>", recorder.getResult());
    }

    @Test
    public void xmlLoadFillsItsCacheAndReportsFailures() throws Throwable {
        // The server's address is read back through getBaseUrl rather than fixed in the test.
        VkServer server = new VkServer().start(0);
        HttpClient client = HttpClient.getInstance();
        try {
            client.loadXml(server.getBaseUrl() + "/blank.html", new Recorder(), new HttpClient.ICacheContent() {
                public String getFileName() {
                    return "blank";
                }

                public boolean isRefreshCache() {
                    return false;
                }

                public long getExpiration() {
                    return 60000;
                }
            }, null);
            // The cache file is named "http_client_cache_" plus getFileName() and lies in the
            // app's files directory.
            File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "http_client_cache_blank");
            assertEquals("<html><body></body></html>", IOUtils.readString(new FileInputStream(cache)).trim());
            try {
                client.loadXml(server.getBaseUrl() + "/method/users.get", new Recorder());
                fail("a JSON reply parsed as XML");
            } catch (SAXException expected) {
            }
            // Gzip is switched on here so the 404 path also runs with it enabled.
            client.setGzipEnabled(true);
            try {
                client.loadJSONObject(server.getBaseUrl() + "/none");
                fail("a 404 loaded");
            } catch (InvalidStatusException expected) {
            }
        } finally {
            // The client is the shared one from getInstance, so the flag is reset for later tests
            // even when an assertion above fails.
            client.setGzipEnabled(false);
            server.stop();
        }
    }
}
