/*
 * Abstract id generator contract: generate yields numeric ids from defaults or a RenaiIdSpec,
 * generateCode gives a string form, and delete removes stored state for a prefix.
 */
package com.elrira.renai.core.id;

import com.elrira.renai.RenaiClient;

/**
 * id生成器
 */
@SuppressWarnings("unused")
public abstract class IdOperator {

    protected final RenaiClient renaiClient;

    public IdOperator(RenaiClient renaiClient) {
        this.renaiClient = renaiClient;
    }

    public abstract long generate();
    public abstract long generate(RenaiIdSpec renaiIdSpec);
    public abstract String generateCode(RenaiIdSpec renaiIdSpec);
    public abstract int delete(String prefix);

}
