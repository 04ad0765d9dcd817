package one.video.exo.datasource.hls.parser;

import java.io.IOException;

/**
 * Only holds DeltaUpdateException, which any catch of IOException also catches.
 */
public class HlsPlaylistExtensionsParser {

    /** Thrown when a playlist delta update can't be applied. */
    public static final class DeltaUpdateException extends IOException {
    }
}
