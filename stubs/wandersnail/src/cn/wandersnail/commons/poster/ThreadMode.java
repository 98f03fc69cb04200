// Stand-in for cn.wandersnail.commons (not served): only what the Bluetooth stand-in and the app use.
package cn.wandersnail.commons.poster;

/** Thread an observer method runs on: MAIN = the main looper, BACKGROUND = a worker thread. */
public enum ThreadMode {
    MAIN, BACKGROUND
}
