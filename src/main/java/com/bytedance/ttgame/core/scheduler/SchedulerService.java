/*
 * Hands out the SDK's executors from one process-wide instance; the only type it knows is
 * TYPE_BACKGROUND, which maps to a single thread named gsdk-background, so background tasks run
 * one at a time in the order they were submitted.
 */
package com.bytedance.ttgame.core.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's shared executors, picked by number. */
public final class SchedulerService {
    public static final int TYPE_BACKGROUND = 3;

    private static final SchedulerService INSTANCE = new SchedulerService();

    /**
     * The executor is created along with the instance, so the same executor object comes back on
     * every call.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> new Thread(r, "gsdk-background"));

    private SchedulerService() {
    }

    public static SchedulerService getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor(int type) {
        switch (type) {
            case TYPE_BACKGROUND:
                return background;
            default:
                // An unknown type throws instead of returning null, so a caller cannot go on
                // holding a null executor.
                throw new IllegalArgumentException("no executor of type " + type);
        }
    }
}
