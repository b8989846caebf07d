/*
 * Mutable pair of a timestamp and an active flag, with no behavior.
 */
package com.pelverel.email2018.ui.base;

public class ThreadState {
    public long timestamp;
    public boolean active;
}
