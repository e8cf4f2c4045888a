/*
 * A contract for work that can be told to stop and asked whether it has been.
 */
package com.mivorio.dev385961.app781303;

/** Work that another thread may ask to stop. */
public interface CancelableTask
{
    void cancel();

    boolean isCancelled();
}
