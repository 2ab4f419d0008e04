/*
 * Adds the operations shared by multi-element stores to the base wrapper: raw values, size,
 * membership, clearing, and removal of one or many elements, with values typed by the element
 * class.
 */
package com.elrira.renai.core.kv.model;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.core.kv.RenaiValue;
import com.elrira.renai.enums.KvType;

import java.util.List;

public abstract class RenaiKVCollection<T> extends RenaiKVBase<T> {

  public RenaiKVCollection(RenaiClient renaiClient, String key, Class<T> clazz, KvType type) {
    super(renaiClient, key, clazz, type);
  }

  public abstract List<RenaiValue> values(String key);

  public abstract int size();

  public abstract boolean contains(T value);

  public abstract int clear();

  public abstract boolean remove(T value);

  public abstract int removeValues(List<T> values);
}
