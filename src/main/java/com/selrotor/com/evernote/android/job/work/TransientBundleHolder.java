/*
 * Keeps Bundle objects in a static in-memory SparseArray keyed by request id, so one caller can
 * store a bundle that another later fetches or drops by the same id; every method locks on the
 * class.
 */
package com.selrotor.com.evernote.android.job.work;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Keeps bundles in memory, keyed by request id.
 */
/*package*/ final class TransientBundleHolder {

    private TransientBundleHolder() {
    }

    private static SparseArray<Bundle> bundles = new SparseArray<>();

    public synchronized static void putBundle(int requestId, Bundle bundle) {
        bundles.put(requestId, bundle);
    }

    /**
     * Returns null when no bundle is stored for the id.
     */
    public synchronized static Bundle getBundle(int requestId) {
        return bundles.get(requestId);
    }

    public synchronized static void cleanUpBundle(int requestId) {
        bundles.remove(requestId);
    }
}
