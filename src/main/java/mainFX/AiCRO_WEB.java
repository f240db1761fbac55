/*
 * Writes the running program's own version to the global java.util.logging logger at INFO level.
 */
package mainFX;

import java.util.logging.Logger;

public class AiCRO_WEB {
    /**
     * This is the shared global logger, so whichever handlers are installed on it decide where the
     * line appears.
     */
    private static final Logger LOG = Logger.getGlobal();

    /**
     * Logs the program's own version in the "NAME : v VERSION" form of WebUploader.logJarVersion.
     * The version is the Implementation-Version of the manifest of the jar this class runs from;
     * without one (e.g. run from the classes folder) it is "Unknown".
     */
    public static void logFileVersion() {
        String version = AiCRO_WEB.class.getPackage().getImplementationVersion();
        LOG.info("WebUploader : v " + (version != null ? version : "Unknown"));
    }
}
