/*
 * Defines the abstract contract for lock back ends and keeps the client they were built from. A
 * lock is held under a key with an owner value, optionally waiting up to a timeout; delete removes
 * by key alone.
 */
package com.elrira.renai.core.lock;

import com.elrira.renai.RenaiClient;

import java.util.Collection;

/**
 * lock operator
 */
public abstract class LockOperator {
    public LockOperator(RenaiClient renaiClient) {
        this.renaiClient = renaiClient;
    }

    protected final RenaiClient renaiClient;

    public abstract boolean lock(String k, String v, int expireSeconds);

    public abstract boolean lock(String k, String v, int expireSeconds, int timeout);

    public abstract boolean unlock(String k, String v);

    public abstract int delete(Collection<String> keys);


}
