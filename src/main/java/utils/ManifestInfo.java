package utils;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Reads this program's version from the manifest that the build writes from the pom's version.
 */
public class ManifestInfo {

    public String getVersionString() {
        // the manifest beside this class: in the jar, or in the classes folder that the build filled
        String classUrl = getClass().getResource("ManifestInfo.class").toString();
        String manifestUrl = classUrl.substring(0, classUrl.length() - "utils/ManifestInfo.class".length()) + "META-INF/MANIFEST.MF";
        try (InputStream in = new URL(manifestUrl).openStream()) {
            return new Manifest(in).getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (IOException e) {
            LoggingUtilities.log(Level.ERROR, this.getClass(), "failed to read the version from " + manifestUrl, e);
            return "";
        }
    }
}
