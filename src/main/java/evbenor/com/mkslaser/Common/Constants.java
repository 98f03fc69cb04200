/*
 * Shared codes and global state. The photo codes identify requests, the string codes name an image
 * source, and the socket codes fill Message.what for handler messages. The two non-final static
 * fields hold one value for the whole process.
 */
package evbenor.com.mkslaser.Common;

import evbenor.com.mkslaser.Models.LaserInfo;

public class Constants {
    public static final String PHOTO_PATH_KEY = "PHOTO_PATH_KEY";

    public static final String FILE_PROVIDER_AUTHORITY = "evbenor.com.mkslaser_yuanzi.fileprovider";

    public static final int REQUEST_TAKE_PHOTO_CODE = 101;

    public static final int REQUEST_ALBUM_CODE = 102;

    public static final String DRAW_CODE = "0";

    public static final String PHOTO_CODE = "1";

    public static final String ALBUM_CODE = "2";

    // socket连接中
    public static final int SOCKET_CONNECT = 0;

    public static final int SOCKET_DISCONNECT = 1;

    public static final int SOCKET_RECEIVE = 2;

    public static final int SOCKET_ERROR = 3;
    /**
     * BLEService posts 6 and 7 after connect callbacks and after connection-state changes.
     */
    public static final int SOCKET_CONNECT_SUCCESS = 6;
    public static final int SOCKET_CONNECT_FAIL = 7;

    /**
     * BLEService replaces this object for each status line containing both "<" and ">".
     */
    public static LaserInfo currentLaserInfo = new LaserInfo();
    /**
     * Static and writable, so each change is seen process-wide.
     */
    public static boolean IS_WIFI = true;
}
