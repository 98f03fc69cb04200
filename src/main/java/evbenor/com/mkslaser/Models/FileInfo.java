package evbenor.com.mkslaser.Models;

/**
 * A local file entry: name, readable size, folder path and whether it is a folder.
 */
public class FileInfo {
    private String fileName;
    private String size;
    private String path;
    private boolean isDir;

    /**
     * size is stored as given, already formatted text, and is not computed here.
     */
    public FileInfo(String fileName, String size, String path, boolean isDir) {
        this.fileName = fileName;
        this.size = size;
        this.path = path;
        this.isDir = isDir;
    }

    /**
     * Only the name has a getter; the other fields are fixed by the constructor.
     */
    public String getFileName() {
        return fileName;
    }
}
