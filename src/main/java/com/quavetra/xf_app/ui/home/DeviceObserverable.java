/*
 * Bundles setChanged with notifyObservers, since Observable notifies no observer until it is
 * marked changed.
 */
package com.quavetra.xf_app.ui.home;

import java.util.Observable;

public class DeviceObserverable extends Observable {

    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }
}
