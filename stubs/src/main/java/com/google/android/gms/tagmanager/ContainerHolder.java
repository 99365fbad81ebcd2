// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.ContainerHolder (not served here).
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

/** Holds the loaded container and the status of the load. No newer container ever arrives here. */
public class ContainerHolder {
    private final Container container;
    private final Status status;
    private ContainerAvailableListener listener;

    ContainerHolder(Container container, Status status) {
        this.container = container;
        this.status = status;
    }

    public Container getContainer() {
        return container;
    }

    public Status getStatus() {
        return status;
    }

    /** Asks for a newer container; none ever arrives here, so the holder keeps the one it has. */
    public void refresh() {
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        this.listener = listener;
    }

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }
}
