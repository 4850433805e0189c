/*
 * Six idle, pending-work and shutdown states; ordinals follow declaration order, starting with
 * ShutDown at 0.
 */
package com.example.internal;

public enum IdleState {
    ShutDown,
    ShuttingDown,
    Inactive,
    InactivePendingWork,
    Idle,
    PendingWork,
}
