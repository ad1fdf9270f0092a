package gsdk.impl.main.DEFAULT;

/**
 * Declared in Java so that plugins may take the thread and throwable as nullable or not.
 */
public interface CrashHandler {
    /** True when the crash is dealt with and must not reach the default handler. */
    boolean handle(Thread thread, Throwable e);
}
