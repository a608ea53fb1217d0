/*
 * Runs ORB work on a ThreadPoolExecutor built from the ORB's pool settings. The SynchronousQueue
 * holds no work, so each task goes to an idle thread or a new one up to the maximum; past that,
 * CallerRunsPolicy runs it on the submitting thread. Threads are daemons named after the ORB
 * instance.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The default thread pool, sized by com.ibm.CORBA.ThreadPool.MinimumSize, MaximumSize,
 * InactivityTimeout and IsGrowable. A full pool that may not grow runs the work on the caller.
 */
public class ThreadPoolImpl implements ThreadPool {
    private final ThreadPoolExecutor executor;

    public ThreadPoolImpl(com.ibm.CORBA.iiop.ORB orb) {
        int max = orb.getThreadPoolMaxSize();
        // A maximum of 0, or a growable pool, removes the upper bound.
        if (max == 0 || orb.getThreadPoolIsGrowable())
            max = Integer.MAX_VALUE;
        // ThreadPoolExecutor rejects a core size above the maximum, so min 10 with max 5 becomes
        // 5.
        int min = Math.min(orb.getThreadPoolMinSize(), max);
        long timeout = orb.getThreadPoolTimeOut();
        final String name = "ORB worker " + orb.thisInstanceNumber + "-";
        // A negative timeout means idle threads never expire: Long.MAX_VALUE nanoseconds.
        executor = new ThreadPoolExecutor(min, max, timeout < 0 ? Long.MAX_VALUE : timeout,
                timeout < 0 ? TimeUnit.NANOSECONDS : TimeUnit.MILLISECONDS, new SynchronousQueue(),
                new ThreadFactory() {
                    private int count = 0;

                    public synchronized Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name + (++count));
                        t.setDaemon(true);
                        return t;
                    }
                }, new ThreadPoolExecutor.CallerRunsPolicy());
        // allowCoreThreadTimeOut refuses a keep-alive of zero or less, so only a positive timeout
        // lets core threads expire too.
        if (timeout > 0)
            executor.allowCoreThreadTimeOut(true);
    }

    public void startWorkerThread(Runnable work) {
        executor.execute(work);
    }

    public void cleanup() {
        // Running work finishes; work submitted afterwards is dropped, since CallerRunsPolicy
        // discards tasks once the executor is shut down.
        executor.shutdown();
    }
}
