/*
 * Thread factory that gives every new thread the same fixed name and priority 10,
 * Thread.MAX_PRIORITY; the threads are returned unstarted.
 */
package com.example.internal;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final String threadName;
    public NamedThreadFactory(String name) {

        super();
        this.threadName = name;
    }
    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, threadName);
        t.setPriority(10);
        return t;
    }
}
