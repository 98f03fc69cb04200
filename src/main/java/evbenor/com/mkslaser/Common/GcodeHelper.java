package evbenor.com.mkslaser.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evbenor.com.mkslaser.Models.PrinterFiles;

/**
 * Parsing of the device's text replies.
 */
public class GcodeHelper {
    // One complete "[FILE:/a.nc|SIZE:1234]" entry; an entry cut off at the end of a chunk has no
    // closing bracket yet and does not match.
    private static final Pattern ESP_FILE = Pattern.compile("\\[FILE:([^|\\r\\n]*)\\|SIZE:([^\\]\\r\\n]*)\\]");

    /**
     * Files listed in an [ESP210] reply (all of it so far), in order. Other lines ("[SD Free:...]",
     * "ok", status reports) are skipped. Names lose their leading "/".
     */
    public static List<PrinterFiles> decodeFileListForESP(String reply) {
        List<PrinterFiles> files = new ArrayList<>();
        Matcher m = ESP_FILE.matcher(reply);
        // Scans the whole reply on every call, so passing the text so far again returns every file
        // from the start.
        while (m.find()) {
            String name = m.group(1).trim();
            // Only one leading slash goes: "//a.nc" becomes "/a.nc".
            if (name.startsWith("/")) name = name.substring(1);
            PrinterFiles file = new PrinterFiles();
            file.setFileName(name);
            // Size stays text; "[FILE:/a.nc|SIZE:1234]" gives name "a.nc" and size "1234".
            file.setSize(m.group(2).trim());
            files.add(file);
        }
        return files;
    }
}
