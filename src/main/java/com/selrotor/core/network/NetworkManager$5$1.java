package com.selrotor.core.network;

import android.os.HandlerThread;

import com.selrotor.core.Exceptions.CaughtExceptionManager;

final class NetworkManager$5$1 implements Runnable {
    private NetworkManager$5 outerClass;
    private HandlerThread localHandlerThread;

    NetworkManager$5$1(NetworkManager$5 manager,
                              HandlerThread localThread) {
        outerClass = manager;
        localHandlerThread = localThread;
    }

    @Override
    public final void run() {
        try {
            INetworkManager nm = NetworkManager.getInstance(
                    outerClass.networkManager.uniqueKey);
            if (nm != null) {
                nm.stop();
            }
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
        }

        localHandlerThread.quit();
    }
}
