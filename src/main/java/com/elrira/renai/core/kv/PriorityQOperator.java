package com.elrira.renai.core.kv;

import com.elrira.renai.RenaiClient;

import io.vavr.Tuple2;

import java.util.List;

/**
 * 有序集合 底层根据score排序
 */
public abstract class PriorityQOperator extends KvOperator {
    /**
     * Sorted by score. A member may be stored more than once, so score, rank and incr return
     * lists, and [] means the member is absent. minScore, maxScore, highestRank and lowestRank
     * pick among the duplicates and return null when absent. highestRank is the smallest index.
     * Ranges take a start index and a count, so start 1 and count 2 cover indexes 1 and 2; the rev
     * methods count indexes from the highest score. addIfAbsent does not extend the key's expiry.
     * addCover overwrites. The delete methods return how many members were removed. Each Tuple2
     * holds a member and its score.
     */
    public PriorityQOperator(RenaiClient renaiClient) {
        super(renaiClient);
    }

    /**
     * 获取全部内容
     *
     * @param key key
     * @param cls content类型
     * @param <T> content类型
     */
    public abstract <T> List<Tuple2<T, Long>> members(String key, Class<T> cls);

    /**
     * 添加一个内容
     *
     * @param key     key
     * @param content content
     * @param score   score
     * @param <T>     content类型
     */
    public abstract <T> void add(String key, T content, long score);

    /**
     * 添加多个内容
     *
     * @param key     key
     * @param members 多个内容
     * @param <T>     content类型
     */
    public abstract <T> void add(String key, List<Tuple2<T, Long>> members);

    /**
     * 添加一个内容(不扩大key的有效期)
     *
     * @param key     key
     * @param content content
     * @param score   score
     * @param <T>     content类型
     */
    public abstract <T> void addIfAbsent(String key, T content, long score);

    /**
     * 添加多个内容(不扩大key的有效期)
     *
     * @param key     key
     * @param members 多个内容
     * @param <T>     content类型
     */
    public abstract <T> void addIfAbsent(String key, List<Tuple2<T, Long>> members);

    /**
     * 添加一个内容并覆盖
     *
     * @param key     key
     * @param content content
     * @param score   score
     * @param <T>     content类型
     */
    public abstract <T> void addCover(String key, T content, long score);

    /**
     * 添加多个内容并覆盖
     *
     * @param key     key
     * @param members 多个内容
     * @param <T>     content类型
     */
    public abstract <T> void addCover(String key, List<Tuple2<T, Long>> members);

    /**
     * 正向下标 [start,start+count)
     *
     * @param key   key
     * @param start 起始下标
     * @param count 数量
     * @param cls   content类型
     * @return [member, score]
     */
    public abstract <T> List<Tuple2<T, Long>> get(String key, int start, int count, Class<T> cls);

    /**
     * 反向下标 [revStart,revStart+count)
     *
     * @param key      key
     * @param revStart 起始下标
     * @param count    数量
     * @param cls      content类型
     * @return [member, score]
     */
    public abstract <T> List<Tuple2<T, Long>> revGet(String key, int revStart, int count, Class<T> cls);

    /**
     * 根据score返回
     *
     * @param key      key
     * @param minScore 最小score
     * @param maxScore 最大score
     * @param cls      content类型
     * @return [member, score]
     */
    public abstract <T> List<Tuple2<T, Long>> getByScore(String key, long minScore, long maxScore, Class<T> cls);

    /**
     * 正向下标 [start,start+count)
     *
     * @param key   key
     * @param start 起始下标
     * @param count 数量
     * @param cls   content类型
     * @return [member, score]
     */
    public abstract <T> List<Tuple2<T, Long>> pop(String key, int start, int count, Class<T> cls);

    /**
     * 反向下标 [revStart,revStart+count)
     *
     * @param key      key
     * @param revStart 起始下标
     * @param count    数量
     * @param cls      content类型
     * @return [member, score]
     */
    public abstract <T> List<Tuple2<T, Long>> revPop(String key, int revStart, int count, Class<T> cls);

    /**
     * 根据score返回
     *
     * @param key      key
     * @param minScore 最小score
     * @param maxScore 最大score
     * @return [member, score]
     */
    public abstract <T> List<Tuple2<T, Long>> popByScore(String key, long minScore, long maxScore, Class<T> cls);

    /**
     * 从集合中按下标删除元素
     *
     * @param key   key
     * @param start 起始下标 正向
     * @param count 数量
     * @return 删除的个数
     */
    public abstract int delete(String key, int start, int count);

    /**
     * 从集合中按下标删除元素
     *
     * @param key      key
     * @param revStart 起始下标 反向
     * @param count    数量
     * @return 删除的个数
     */
    public abstract int revDelete(String key, int revStart, int count);

    /**
     * 根据score从集合中删除一个范围的元素
     *
     * @param key      key
     * @param minScore 最小score
     * @param maxScore 最大score
     * @return 删除的个数
     */
    public abstract int deleteByScore(String key, long minScore, long maxScore);

    /**
     * 获取member的score
     *
     * @param key    key
     * @param member member
     * @return score列表
     */
    public abstract <T> List<Long> score(String key, T member);

    /**
     * member重复时的最小score
     *
     * @param key    key
     * @param member member
     * @return score null表示不存在
     */
    public abstract <T> Long minScore(String key, T member);

    /**
     * member重复时的最大score
     *
     * @param key    key
     * @param member member
     * @return score null表示不存在
     */
    public abstract <T> Long maxScore(String key, T member);

    /**
     * member下标
     *
     * @param key    key
     * @param member member
     * @return rank []表示不存在
     */
    public abstract <T> List<Integer> rank(String key, T member);

    /**
     * member重复时的最小下标
     *
     * @param key    key
     * @param member member
     * @return rank null表示不存在
     */
    public abstract <T> Integer highestRank(String key, T member);

    /**
     * member重复时的最大下标
     *
     * @param key    key
     * @param member member
     * @return rank null表示不存在
     */
    public abstract <T> Integer lowestRank(String key, T member);

    /**
     * 反向member下标
     *
     * @param key    key
     * @param member member
     * @return rank []表示不存在
     */
    public abstract <T> List<Integer> revRank(String key, T member);

    /**
     * 反向member重复时的最小下标
     *
     * @param key    key
     * @param member member
     * @return rank null表示不存在
     */
    public abstract <T> Integer revHighestRank(String key, T member);

    /**
     * 反向member重复时的最大下标
     *
     * @param key    key
     * @param member member
     * @return rank null表示不存在
     */
    public abstract <T> Integer revLowestRank(String key, T member);

    /**
     * member score+increment
     *
     * @param key       key
     * @param member    member
     * @param increment 增量(负数表示减)
     * @return score 新的value [] 表示不存在
     */
    public abstract <T> List<Long> incr(String key, T member, long increment);
}
