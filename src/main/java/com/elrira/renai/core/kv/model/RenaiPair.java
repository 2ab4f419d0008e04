/*
 * Wraps a single value under a key and fronts reads with a local Guava cache whose entries expire
 * a few seconds after writing. Writes go to the pair operator first and then into the cache. Reads
 * try the cache, which loads from the operator, and incr refreshes the entry. Changes made
 * elsewhere show only after expiry or refresh.
 */
package com.elrira.renai.core.kv.model;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.elrira.renai.RenaiClient;
import com.elrira.renai.core.kv.PairOperator;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.enums.KvType;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenaiPair<T> extends RenaiKVBase<T> {

  private static final Logger log = LoggerFactory.getLogger(RenaiPair.class);

  private final PairOperator pairOperator;

  private LoadingCache<String, T> localCache;

  public RenaiPair(RenaiClient renaiClient, String key, T value, Class<T> clazz, Integer expireSeconds, Integer localCacheSeconds) {
    super(renaiClient, key, clazz, KvType.Pair);
    // Must run before set below, which writes into the cache; the loader reads pairOperator only
    // at load time.
    initCache(localCacheSeconds);
    this.pairOperator = renaiClient.pair();
    if (expireSeconds == null) {
      set(value);
    } else {
      set(value, expireSeconds);
    }
  }

  private void initCache(Integer localCacheSeconds) {
    if (localCacheSeconds == null) {
      // A null localCacheSeconds means a two-second local cache lifetime.
      localCacheSeconds = 2;
    }
    localCache = CacheBuilder.newBuilder().maximumSize(10000).expireAfterWrite(localCacheSeconds, TimeUnit.SECONDS).build(new CacheLoader<String, T>() {
      @Override
      public T load(String key) {
        return pairOperator.get(key, clazz);
      }
    });
  }

  @Override
  public RenaiKey key() {
    return pairOperator.key(key);
  }

  @Override
  public void expire(int expireSeconds) {
    pairOperator.expire(key, expireSeconds);
  }

  @Override
  public boolean exists() {
    return pairOperator.exists(key);
  }

  @Override
  public boolean delete() {
    return pairOperator.delete(key);
  }

  public void set(T value) {
    pairOperator.set(key, value);
    localCache.put(key, value);
  }

  public void set(T value, int expireSeconds) {
    pairOperator.set(key, value, expireSeconds);
    localCache.put(key, value);
  }

  public T get() {
    try {
      return localCache.get(key);
    } catch (Exception e) {
      log.debug(e.getMessage(), e);
      T value = pairOperator.get(key, clazz);
      if (value != null) {
        localCache.put(key, value);
      }
      return value;
    }
  }

  public long incr(long num) {
    long v = pairOperator.incr(key, num);
    // Reloads the cached entry after the remote increment so get() returns the new number rather
    // than the one cached before.
    refresh();
    return v;
  }

  public void refresh() {
    try {
      localCache.refresh(key);
    } catch (Exception e) {
      log.debug(e.getMessage(), e);
    }
  }
}
