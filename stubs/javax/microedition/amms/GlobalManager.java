package javax.microedition.amms;

import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-234 (AMMS) javax.microedition.amms.GlobalManager, which MicroEmulator lacks.
 * Only the member ImageResizer calls. Runs in the host JVM.
 */
public class GlobalManager {

    /**
     * Creates a processor for the given input type; like a phone with AMMS image post-processing, this one handles
     * "image/raw" (an lcdui Image as input) only.
     */
    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        if (!"image/raw".equals(contentType)) {
            throw new MediaException("Unsupported input type: " + contentType);
        }
        return new MediaProcessor();
    }
}
