/*
 * Worker that drains a DrawableQueue of pending drawable requests. Each pass picks a request under
 * the queue lock, marks it as working, loads it outside the lock, and then routes the result. A
 * null result goes to onRequestFailed, states -2 and -3 go to onExpiredDrawable, and anything else
 * is cached through applyDrawable. Subclasses only supply fetchDrawable.
 */
package com.example.internal;

import android.graphics.drawable.Drawable;

import java.util.Set;

public abstract class DrawableLoader implements Runnable {
    public final DrawableQueue cache;
    /**
     * Implementations do the actual load; throwing LoadAbortedException makes run() clear the
     * whole queue.
     */
    public abstract Drawable fetchDrawable(long id) throws LoadAbortedException;
    public DrawableLoader(DrawableQueue cache) {

        super();
        this.cache = cache;
    }
    public final Drawable loadDrawable(long id) throws LoadAbortedException {
        // the top bits of the id hold the zoom level
        final int zoom = (int)(id >> 58);
        final DrawableQueue cache = this.cache;
        Drawable fetchDrawable;
        // Ids whose zoom lies outside the cache's minimum-to-maximum range return null without
        // calling fetchDrawable. For example, id 5L << 58 gives zoom 5, and a range of 0 to 4
        // returns null. Because the shift is signed, an id with its top bit set yields a negative
        // zoom.
        if(zoom >= cache.getMinimumZoom() && zoom <= cache.getMaximumZoom())
            fetchDrawable = fetchDrawable(id);
        else {
            fetchDrawable = null;
        }
        return fetchDrawable;
    }
    /**
     * Dequeues the id, marks the drawable with state -1, stores it in the dispatcher's cache, then
     * notifies and reports completion in that order. request.callback must be a
     * DrawableDispatcher.
     */
    public void applyDrawable(DrawableRequest request, Drawable drawable) {
        final long b = request.index;
        if(DebugConfig.getInstance().debug)
            Helpers.describeIndex(b);
        cache.removeFromQueues(b);
        final int[] stateSet = DrawableStates.STATE_SET;
        drawable.setState(new int[]{-1});
        final DrawableDispatcher c = (DrawableDispatcher)request.callback;
        c.putIntoCache(b, drawable, -1);
        c.notifyUpdate(0);
        if(DebugConfig.getInstance().debug)
            Helpers.describeIndex(b);
        c.onRequestDone(b);
    }
    @Override
    public final void run() {
        while(true) {
            Drawable drawable;
            DrawableRequest item;
            // Choosing an id and recording it in working happen together under cache.lock, while
            // the slow load runs after the lock is released.
            synchronized(cache.lock) {
                drawable = null;
                Long n = null;
                // picks the last pending id that is not already being worked on
                for(Long n2 : (Set<Long>)cache.pending.keySet()) {
                    if(!cache.working.containsKey(n2)) {
                        if(DebugConfig.getInstance().debug)
                            Helpers.describeIndex(n2);
                        n = n2;
                    }
                }
                if(n != null) {
                    DebugConfig.getInstance();
                    // The request also stays in pending, which is why the loop above skips keys
                    // already present in working.
                    cache.working.put(n, (DrawableRequest)cache.pending.get(n));
                }
                if(n != null)
                    item = (DrawableRequest)cache.pending.get(n);
                else
                    item = null;
            }
            // When nothing selectable remains, the worker returns instead of waiting for new
            // requests.
            if(item == null)
                return;
            if(DebugConfig.getInstance().debug) {
                Helpers.describeIndex(item.index);
                cache.pending.size();
                cache.working.size();
            }
            try {
                drawable = loadDrawable(item.index);
            }
            catch(LoadAbortedException ex) {
                Helpers.describeIndex(item.index);
                cache.clearQueue();
            }
            catch(Throwable t3) {
                Helpers.describeIndex(item.index);
            }
            // Failure path: the id is removed from the queues and onRequestFailed is called, which
            // needs the callback to be a DrawableDispatcher.
            if(drawable == null) {
                if(DebugConfig.getInstance().debug)
                    Helpers.describeIndex(item.index);
                cache.removeFromQueues(item.index);
                ((DrawableDispatcher)item.callback).onRequestFailed(item);
                continue;
            }
            // States -2 and -3 are handled the same way except for the state written back: the
            // request is dequeued and handed to onExpiredDrawable instead of being cached.
            if(DrawableStates.getState(drawable) == -2) {
                if(DebugConfig.getInstance().debug)
                    Helpers.describeIndex(item.index);
                cache.removeFromQueues(item.index);
                drawable.setState(new int[]{-2});
                item.callback.onExpiredDrawable(item, drawable);
                continue;
            }
            if(DrawableStates.getState(drawable) == -3) {
                if(DebugConfig.getInstance().debug)
                    Helpers.describeIndex(item.index);
                cache.removeFromQueues(item.index);
                drawable.setState(new int[]{-3});
                item.callback.onExpiredDrawable(item, drawable);
                continue;
            }
            // Only drawables with any other state reach the cache.
            applyDrawable(item, drawable);
        }
    }
}
