package evbenor.com.mkslaser.Models;

/**
 * A file on the device's SD card, as listed by an [ESP210] reply: name without the leading "/"
 * and the size as the device reports it (bytes).
 */
public class PrinterFiles {
    /**
     * NettyClient.dealFliesList lower-cases this to pick names ending in ".nc"; it is stored as
     * the device sends it.
     */
    private String fileName;
    private String size;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
