/*
 * Matches AsyncTask.cancel's signature, so AudioInfoTask satisfies it with the inherited method.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * A background task that the screens can stop, such as a track info request.
 */
public interface CancelableTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
