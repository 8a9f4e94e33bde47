/* Stand-in for the host's API (the host XProc processor is not in this repository). */
package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;

import java.io.IOException;

import javax.xml.transform.Source;

public interface SaxSourceResolver {
    Source resolveSource(String href, String base, MorganaPKG.UriSpaces space) throws IOException;
}
