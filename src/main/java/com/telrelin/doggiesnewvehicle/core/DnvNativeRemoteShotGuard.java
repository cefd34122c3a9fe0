/*
 * Hook that wraps a native shot runnable; the queue-result callback does nothing and effect
 * deferral is off by default.
 */
package com.telrelin.doggiesnewvehicle.core;

public interface DnvNativeRemoteShotGuard {
  Runnable guardNativeShot(Runnable shot);

  default void onNativeShotQueueResult(boolean accepted) {
  }

  default boolean deferNativeShotEffects() {
    return false;
  }
}
