package com.bytedance.ttgame.core.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's shared executors, picked by number. */
public final class SchedulerService {
    public static final int TYPE_IO = 1;
    public static final int TYPE_CPU = 2;
    public static final int TYPE_BACKGROUND = 3;

    private static final SchedulerService INSTANCE = new SchedulerService();

    private final ExecutorService io = Executors.newCachedThreadPool(r -> new Thread(r, "gsdk-io"));
    private final ExecutorService cpu = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), r -> new Thread(r, "gsdk-cpu"));
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> new Thread(r, "gsdk-background"));

    private SchedulerService() {
    }

    public static SchedulerService getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor(int type) {
        switch (type) {
            case TYPE_IO:
                return io;
            case TYPE_CPU:
                return cpu;
            case TYPE_BACKGROUND:
                return background;
            default:
                throw new IllegalArgumentException("no executor of type " + type);
        }
    }
}
