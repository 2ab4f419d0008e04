/*
 * Wraps one map held by the client under a fixed key, with string sub-keys and values of the
 * element type. The constructor takes the client's map operator and registers the key with an
 * optional expiry. Each method then forwards to that operator with the stored key. Value-based
 * methods from the collection base sit beside sub-key methods such as containsKey and removeKeys,
 * so removal can go either by value or by sub-key.
 */
package com.elrira.renai.core.kv.model;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.core.kv.MapOperator;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.core.kv.RenaiValue;
import com.elrira.renai.enums.KvType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RenaiMap<T> extends RenaiKVCollection<T> {

  private final MapOperator mapOperator;

  public RenaiMap(RenaiClient renaiClient, String key, Class<T> clazz, Integer expireSeconds) {
    super(renaiClient, key, clazz, KvType.Map);
    this.mapOperator = renaiClient.map();
    mapOperator.saveKey(key, expireSeconds);
  }

  @Override
  public RenaiKey key() {
    return mapOperator.key(key);
  }

  @Override
  public void expire(int expireSeconds) {
    mapOperator.expire(key, expireSeconds);
  }

  @Override
  public boolean exists() {
    return mapOperator.exists(key);
  }

  @Override
  public boolean delete() {
    return mapOperator.delete(key);
  }

  @Override
  public List<RenaiValue> values(String key) {
    // Forwards the key argument, not the field of the same name.
    return mapOperator.values(key);
  }

  @Override
  public int size() {
    return mapOperator.size(key);
  }

  @Override
  public boolean contains(T value) {
    return mapOperator.contains(key, value);
  }

  @Override
  public int clear() {
    return mapOperator.clear(key);
  }

  @Override
  public boolean remove(T value) {
    return mapOperator.remove(key, value);
  }

  @Override
  public int removeValues(List<T> values) {
    return mapOperator.removeValues(key, values);
  }

  public Map<String, T> members() {
    return mapOperator.members(key, clazz);
  }

  public void put(String subKey, T value) {
    mapOperator.put(key, subKey, value);
  }

  public void put(Map<String, T> map) {
    mapOperator.put(key, map);
  }

  public T get(String subKey) {
    return mapOperator.get(key, subKey, clazz);
  }

  /**
   * Batch read by sub-keys; the result map is keyed by sub-key and typed by clazz.
   */
  public Map<String, T> get(Collection<String> subKeys) {
    return mapOperator.get(key, subKeys, clazz);
  }

  public T pop(String subKey) {
    return mapOperator.pop(key, subKey, clazz);
  }

  public Map<String, T> pop(Collection<String> subKeys) {
    return mapOperator.pop(key, subKeys, clazz);
  }

  public boolean containsKey(String subKey) {
    return mapOperator.containsKey(key, subKey);
  }

  public boolean removeKey(String subKey) {
    return mapOperator.removeKey(key, subKey);
  }

  public int removeKeys(List<String> subKeys) {
    return mapOperator.removeKeys(key, subKeys);
  }

  /**
   * Passes num to the operator's counter increment for subKey and returns the long it reports.
   */
  public long incr(String subKey, long num) {
    return mapOperator.incr(key, subKey, num);
  }
}
