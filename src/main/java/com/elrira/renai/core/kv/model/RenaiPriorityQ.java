/*
 * Wraps one scored collection held by the client under a fixed key. The constructor takes the
 * client's priority-queue operator and registers the key with an optional expiry, and every method
 * forwards to that operator with the stored key. Elements travel with their scores as Tuple2 pairs
 * of value and long score. Reads, pops and deletes come in three forms: forward by position,
 * reverse by position, and by score range. Positional forms take an int start and count; score
 * forms take long bounds.
 */
package com.elrira.renai.core.kv.model;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.core.kv.PriorityQOperator;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.core.kv.RenaiValue;
import com.elrira.renai.enums.KvType;

import io.vavr.Tuple2;

import java.util.List;

public class RenaiPriorityQ<T> extends RenaiKVCollection<T> {

  private final PriorityQOperator priorityQOperator;

  public RenaiPriorityQ(RenaiClient renaiClient, String key, Class<T> clazz, Integer expireSeconds) {
    super(renaiClient, key, clazz, KvType.PriorityQ);
    this.priorityQOperator = renaiClient.priorityQ();
    // Registers the key on construction; a null expireSeconds is passed through unchanged.
    priorityQOperator.saveKey(key, expireSeconds);
  }

  @Override
  public RenaiKey key() {
    return priorityQOperator.key(key);
  }

  @Override
  public void expire(int expireSeconds) {
    priorityQOperator.expire(key, expireSeconds);
  }

  @Override
  public boolean exists() {
    return priorityQOperator.exists(key);
  }

  @Override
  public boolean delete() {
    return priorityQOperator.delete(key);
  }

  @Override
  public List<RenaiValue> values(String key) {
    // Uses the key argument, which shadows this wrapper's key field.
    return priorityQOperator.values(key);
  }

  @Override
  public int size() {
    return priorityQOperator.size(key);
  }

  @Override
  public boolean contains(T value) {
    return priorityQOperator.contains(key, value);
  }

  @Override
  public int clear() {
    return priorityQOperator.clear(key);
  }

  @Override
  public boolean remove(T value) {
    return priorityQOperator.remove(key, value);
  }

  @Override
  public int removeValues(List<T> values) {
    return priorityQOperator.removeValues(key, values);
  }

  public List<Tuple2<T, Long>> members() {
    // Returns each element paired with its score, typed by clazz.
    return priorityQOperator.members(key, clazz);
  }

  public void add(T value, long score) {
    // add, addIfAbsent and addCover each have a single-value form and a batch form taking Tuple2
    // value-score pairs. They differ only in which operator method receives them.
    priorityQOperator.add(key, value, score);
  }

  public void add(List<Tuple2<T, Long>> list) {
    priorityQOperator.add(key, list);
  }

  public void addIfAbsent(T value, long score) {
    priorityQOperator.addIfAbsent(key, value, score);
  }

  public void addIfAbsent(List<Tuple2<T, Long>> list) {
    priorityQOperator.addIfAbsent(key, list);
  }

  public void addCover(T value, long score) {
    priorityQOperator.addCover(key, value, score);
  }

  public void addCover(List<Tuple2<T, Long>> list) {
    priorityQOperator.addCover(key, list);
  }

  public List<Tuple2<T, Long>> get(int start, int count) {
    return priorityQOperator.get(key, start, count, clazz);
  }

  public List<Tuple2<T, Long>> revGet(int start, int count) {
    return priorityQOperator.revGet(key, start, count, clazz);
  }

  public List<Tuple2<T, Long>> getByScore(long start, long end) {
    // Selects by score between start and end rather than by position, so the bounds are longs
    // matching the score type.
    return priorityQOperator.getByScore(key, start, end, clazz);
  }

  public List<Tuple2<T, Long>> pop(int start, int count) {
    // Pop forms return Tuple2 value-score pairs, whereas the delete forms below return only an int
    // count.
    return priorityQOperator.pop(key, start, count, clazz);
  }

  public List<Tuple2<T, Long>> revPop(int start, int count) {
    return priorityQOperator.revPop(key, start, count, clazz);
  }

  public List<Tuple2<T, Long>> popByScore(long start, long end) {
    return priorityQOperator.popByScore(key, start, end, clazz);
  }

  public int delete(int start, int count) {
    return priorityQOperator.delete(key, start, count);
  }

  public int revDelete(int start, int count) {
    return priorityQOperator.revDelete(key, start, count);
  }

  public int deleteByScore(long start, long end) {
    return priorityQOperator.deleteByScore(key, start, end);
  }

  public List<Long> score(T value) {
    // The per-value lookups return lists, while the min/max and highest/lowest variants return one
    // boxed number. The list forms can therefore carry several scores or ranks for one value.
    return priorityQOperator.score(key, value);
  }

  public Long minScore(T value) {
    return priorityQOperator.minScore(key, value);
  }

  public Long maxScore(T value) {
    return priorityQOperator.maxScore(key, value);
  }

  public List<Integer> rank(T value) {
    return priorityQOperator.rank(key, value);
  }

  public Integer highestRank(T value) {
    return priorityQOperator.highestRank(key, value);
  }

  public Integer lowestRank(T value) {
    return priorityQOperator.lowestRank(key, value);
  }

  public List<Integer> revRank(T value) {
    return priorityQOperator.revRank(key, value);
  }

  public Integer revHighestRank(T value) {
    return priorityQOperator.revHighestRank(key, value);
  }

  public Integer revLowestRank(T value) {
    return priorityQOperator.revLowestRank(key, value);
  }

  public List<Long> incr(T value, long score) {
    // Forwards the score increment for value and returns the list of scores the operator reports.
    return priorityQOperator.incr(key, value, score);
  }
}
