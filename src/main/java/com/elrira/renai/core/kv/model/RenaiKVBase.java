/*
 * Holds the client, kind tag, key and element class that every stored-value wrapper shares. It
 * also declares the key-level operations each concrete wrapper must implement through its own
 * operator: key lookup, expiry, existence and deletion.
 */
package com.elrira.renai.core.kv.model;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.enums.KvType;

public abstract class RenaiKVBase<T> {

  protected final RenaiClient renaiClient;

  protected final KvType type;

  public final String key;

  public final Class<T> clazz;

  public RenaiKVBase(RenaiClient renaiClient, String key, Class<T> clazz, KvType type) {
    this.renaiClient = renaiClient;
    this.key = key;
    this.clazz = clazz;
    this.type = type;
  }

  public abstract RenaiKey key();

  public abstract void expire(int expireSeconds);

  public abstract boolean exists();

  public abstract boolean delete();
}
