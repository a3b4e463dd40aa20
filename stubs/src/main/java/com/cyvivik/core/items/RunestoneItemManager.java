// Replaces the core plug-in's API (com.cyvivik.core): the core's items part, absent while it is
// off.
package com.cyvivik.core.items;

public final class RunestoneItemManager {
    private static volatile RunestoneItemManager instance;

    private final RunestoneItemConfig config;

    private RunestoneItemManager(RunestoneItemConfig config) {
        this.config = config;
    }

    /** Core side: turns the items part on with the given settings. */
    public static void enable(RunestoneItemConfig config) {
        instance = new RunestoneItemManager(config);
    }

    public static void disable() {
        instance = null;
    }

    public static RunestoneItemManager get() {
        return instance;
    }

    public RunestoneItemConfig getConfigObj() {
        return config;
    }
}
