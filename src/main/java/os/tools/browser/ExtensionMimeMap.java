/*
 * Fixed lookup table from file extension to a mime pattern, filled once in the constructor. Most
 * entries are wildcard families (audio, image, video and the compressed group), and only apk maps
 * to a concrete type.
 */
package os.tools.browser;

import java.util.HashMap;

/**
 * Keys are extensions without the dot, compared case-sensitively. Values ending in "*" are matched
 * by prefix in MimeType.structTiposMime.
 */
final class ExtensionMimeMap extends HashMap {

    /**
     * Extensions missing here, upper-case forms such as JPG included, have no entry, so get
     * returns null for them.
     */
    ExtensionMimeMap() {
        super();
        put("mp3", "audio/*");
        put("wav", "audio/*");
        put("jpg", "image/*");
        put("jpeg", "image/*");
        put("bmp", "image/*");
        put("png", "image/*");
        put("gif", "image/*");
        put("avi", "video/*");
        put("mpeg", "video/*");
        put("mov", "video/*");
        put("rar", "SMWPRcompressed/*");
        put("gz", "SMWPRcompressed/*");
        put("tgz", "SMWPRcompressed/*");
        put("tar", "SMWPRcompressed/*");
        put("gtar", "SMWPRcompressed/*");
        put("gzip", "SMWPRcompressed/*");
        put("bz2", "SMWPRcompressed/*");
        put("tbz", "SMWPRcompressed/*");
        put("tbz2", "SMWPRcompressed/*");
        put("tb2", "SMWPRcompressed/*");
        put("zip", "SMWPRcompressed/*");
        put("arj", "SMWPRcompressed/*");
        put("apk", "application/apk");
    }
}
