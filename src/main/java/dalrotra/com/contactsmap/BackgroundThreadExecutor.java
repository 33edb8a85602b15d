/*
 * Shares one lazily created pool of two worker threads across callers. execute hands work to that
 * pool, and after shutdown the next execute builds a fresh two-thread pool, so shutdown does not
 * end use of the instance.
 */
package dalrotra.com.contactsmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundThreadExecutor {

    private static BackgroundThreadExecutor mInstance;
    private ExecutorService mExecutor;

    public static BackgroundThreadExecutor getInstance() {
        if( mInstance == null ) {
            mInstance = new BackgroundThreadExecutor();
        }
        return mInstance;
    }

    private BackgroundThreadExecutor() {
        mExecutor = Executors.newFixedThreadPool(2);
    }

    public void execute(Runnable run) {
        if( mExecutor.isShutdown() ) {
            mExecutor = Executors.newFixedThreadPool(2);
        }
        mExecutor.execute(run);
    }

    public void shutdown() {
        mExecutor.shutdownNow();
    }

}
