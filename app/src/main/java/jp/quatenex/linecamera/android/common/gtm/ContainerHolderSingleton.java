package jp.quatenex.linecamera.android.common.gtm;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * The Tag Manager container holder that GTMHelper loaded, kept for the whole process.
 */
public class ContainerHolderSingleton {
    private static ContainerHolder containerHolder;

    private ContainerHolderSingleton() {
    }

    public static synchronized ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static synchronized void setContainerHolder(ContainerHolder holder) {
        containerHolder = holder;
    }

    /** Asks for a newer container, when one has been loaded. */
    public static synchronized void refreshContainer() {
        if (containerHolder != null) {
            containerHolder.refresh();
        }
    }
}
