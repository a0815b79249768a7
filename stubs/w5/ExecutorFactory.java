// Stand-in for the internal executors of Huawei's HMF task library (shrunk package w5), not the real library.
package w5;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorFactory {
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    private ExecutorFactory() {
    }

    public static ExecutorService ioExecutor() {
        return IO;
    }

    public static Executor backgroundExecutor() {
        return BACKGROUND;
    }
}
