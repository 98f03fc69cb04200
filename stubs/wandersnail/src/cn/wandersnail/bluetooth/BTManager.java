// Stand-in for cn.wandersnail.bluetooth (not served): classic Bluetooth SPP over android.bluetooth.BluetoothSocket.
package cn.wandersnail.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import cn.wandersnail.commons.poster.ThreadMode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds one SPP connection per device address. */
public class BTManager {
    private static BTManager instance;
    final Map<String, Connection> connections = new ConcurrentHashMap<>();
    final boolean observeAnnotationRequired;
    final ThreadMode defaultThreadMode;

    private BTManager(Builder builder) {
        observeAnnotationRequired = builder.observeAnnotationRequired;
        defaultThreadMode = builder.defaultThreadMode;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static synchronized BTManager getInstance() {
        if (instance == null) {
            instance = new Builder().build();
        }
        return instance;
    }

    /** Makes this manager the one getInstance() returns; nothing else needs the application. */
    public void initialize(Application application) {
        synchronized (BTManager.class) {
            instance = this;
        }
    }

    /** A previous connection to the same device is released first. */
    public Connection createConnection(BluetoothDevice device, EventObserver observer) {
        Connection old = connections.get(device.getAddress());
        if (old != null) {
            old.release();
        }
        Connection connection = new Connection(this, device, observer);
        connections.put(device.getAddress(), connection);
        return connection;
    }

    public void releaseConnection(BluetoothDevice device) {
        Connection connection = connections.get(device.getAddress());
        if (connection != null) {
            connection.release();
        }
    }

    public static class Builder {
        private boolean observeAnnotationRequired = false;
        private ThreadMode defaultThreadMode = ThreadMode.BACKGROUND;

        /** When true, only observer methods marked @Observe receive events. */
        public Builder setObserveAnnotationRequired(boolean required) {
            observeAnnotationRequired = required;
            return this;
        }

        /** Thread mode for observer methods without @RunOn. */
        public Builder setMethodDefaultThreadMode(ThreadMode mode) {
            defaultThreadMode = mode;
            return this;
        }

        public BTManager build() {
            return new BTManager(this);
        }
    }
}
