/*
 * One showcase campaign parsed from a server map: its id, recipient id, link, and the files it
 * shows, each link mapped to its hash. Cached files sit in a folder named by the id, and each file
 * is named by the last path segment of its link.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSMap;

public class Campaign {

    private final String id;
    private final long recipientId;
    private final String link;
    // link of each file the campaign shows -> its hash
    private final Map<String, String> files = new LinkedHashMap<>();

    Campaign(MRGSMap map) {
        // String.valueOf turns a missing id into "null", which getDir would then use as the folder
        // name.
        id = String.valueOf(map.get("id"));
        // Any Number works, so Integer 42 from JSON becomes 42L; a missing key defaults to 0, and
        // a non-numeric value throws ClassCastException.
        recipientId = ((Number) map.get("recipient_id", 0)).longValue();
        link = (String) map.get("link");
        Object files = map.get("files");
        if (files instanceof List) {
            for (Object file : (List<?>) files) {
                MRGSMap fileMap = (MRGSMap) file;
                // Each entry must be a map; a duplicate url keeps the last hash but its first
                // position in the order.
                this.files.put((String) fileMap.get("url"), (String) fileMap.get("hash"));
            }
        }
    }

    public String getId() {
        return id;
    }

    public long getRecipientId() {
        return recipientId;
    }

    public String getLink() {
        return link;
    }

    Map<String, String> getFiles() {
        return files;
    }

    File getDir(File cacheDir) {
        return new File(cacheDir, id);
    }

    File getFile(File cacheDir, String link) {
        // Uses the text after the last '/', so "a/b/c.png" gives c.png; a link with no slash gives
        // lastIndexOf -1 and is used whole.
        return new File(getDir(cacheDir), link.substring(link.lastIndexOf('/') + 1));
    }
}
