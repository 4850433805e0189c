/*
 * Two-argument callback that clears a shared boolean state holder and then starts a sync. The sync
 * receives the two incoming strings together with the client, both repositories, context, options,
 * paths and the progress and result holders captured at construction. The mode chosen at
 * construction only selects how the flag is cleared: mode 0 goes through SyncActions.setState, and
 * any other value calls setValue directly.
 */
package com.example.internal;

import android.content.Context;

public final class SyncStateHandler implements BiCallback {
    public final int mode;
    public final StateHolder state, result;
    public final StateHolder progress;
    public final SyncClient client;
    public final Repository repoA;
    public final Repository repoB;
    public final Context context;
    public final SyncOptions options;
    public final String[] paths;
    public SyncStateHandler(StateHolder state, SyncClient client, Repository repoA, Repository repoB, Context context, SyncOptions options, String[] paths, StateHolder progress, StateHolder result, int mode) {
        super();
        this.mode = mode;
        this.state = state;
        this.client = client;
        this.repoA = repoA;
        this.repoB = repoB;
        this.context = context;
        this.options = options;
        this.paths = paths;
        this.progress = progress;
        this.result = result;
    }
    @Override
    public final Object invoke(Object object, Object object2) {
        int mode = this.mode;
        final UnitValue unit = UnitValue.INSTANCE;
        final StateHolder state = this.state;
        switch (mode) {
            case 0:
                SyncActions.setState(state, false);
                // The final startSync argument is null in both branches.
                SyncActions.startSync(this.client, this.repoA, this.repoB, this.context, this.options, this.paths, this.progress, this.result, (String)object, (String)object2, null);
                return unit;
            default:
                state.setValue(false);
                SyncActions.startSync(this.client, this.repoA, this.repoB, this.context, this.options, this.paths, this.progress, this.result, (String)object, (String)object2, null);
                return unit;
        }
    }
}
