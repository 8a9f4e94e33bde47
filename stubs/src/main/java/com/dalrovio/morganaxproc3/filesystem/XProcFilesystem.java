/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

public class XProcFilesystem {
    /**
     * A resource opened at a URI.
     */
    public static class ResourceDescriptor {
        private final URLConnection theConnection;

        public ResourceDescriptor(URI uri) throws IOException {
            theConnection = uri.toURL().openConnection();
        }

        public InputStream getInputStream() throws IOException {
            return theConnection.getInputStream();
        }

        /**
         * The charset the connection reports, else null.
         */
        public String getDeclaredCharset() {
            String type = theConnection.getContentType();
            int pos = type == null ? -1 : type.indexOf("charset=");
            return pos == -1 ? null : type.substring(pos + 8).replace("\"", "").trim();
        }
    }
}
