/*
 * Holds one monitored application instance: the AppState it was built from and its latest counter
 * array, which the owner replaces on each update. The instance name and version are read from the
 * AppState, and both are null while none is set.
 */
package com.caltarex.proxysup.agent;

import com.caltarex.mgmt.bos.AppState;

public class ManagedDbInstance {

    private AppState appi = null;
    private int[] counters = null;

    public ManagedDbInstance() {
        // Does nothing
        ;
    }

    public ManagedDbInstance(AppState ai, int[] cnt) {
        appi = ai;
        counters = cnt;
    }

    public void setAppInstance(AppState appi) {
        this.appi = appi;
    }

    public AppState getAppInstance() {
        return appi;
    }

    public void setCounters(int[] vals) {
        counters = vals;
    }

    public int[] getCounters() {
        return counters;
    }

    public String getInstanceName() {
        return (appi != null ? appi.getInstance() : null);
    }

    public int getApplicationId() {
        return -1;
    }

    public String getVersion() {
        return (appi != null ? appi.getVersionString() : null);
    }
}
