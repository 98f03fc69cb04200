package evbenor.com.mkslaser.Common;

/**
 * Progress and result reports of a background job: a code and a value.
 */
public interface OnMessageRecieveListener {
    /**
     * May be called on a network thread rather than the main thread.
     */
    void onRecieve(int code, int value);
}
