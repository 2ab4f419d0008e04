/*
 * Abstract bloom filter API keyed by module: put adds a value, mightContain tests it, and delete
 * drops the module; subclasses get the client passed in.
 */
package com.elrira.renai.core.bloom;

import com.elrira.renai.RenaiClient;

public abstract class BloomOperator {

    protected final RenaiClient renaiClient;

    public BloomOperator(RenaiClient renaiClient) {
        this.renaiClient = renaiClient;
    }

    public abstract <T> boolean put(String module, T value);

    public abstract <T> boolean mightContain(String module, T value);

    public abstract boolean delete(String module);
}
