package com.elrira.renai.core.kv;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.common.Constants;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * KV操作抽象
 */
public abstract class KvOperator {
    /**
     * 上级客户端
     */
    protected final RenaiClient renaiClient;

    /**
     * Shared base for every key-value type. Key metadata, expiry, existence checks and deletion
     * behave the same way for pairs, lists, maps and priority queues.
     */
    public KvOperator(RenaiClient renaiClient) {
        this.renaiClient = renaiClient;
    }

    /**
     * 保存key的类型信息
     *
     * @param key key
     * @param ttl 超时时间(s)
     */
    public abstract void saveKey(String key, Integer ttl);

    /**
     * 获取一个key
     *
     * @param key key
     */
    public abstract RenaiKey key(String key);

    /**
     * 从key列表中获取可用的key信息
     *
     * @param keys key列表
     */
    public abstract List<RenaiKey> keys(List<String> keys);

    /**
     * 获取全部key
     */
    public abstract List<RenaiKey> keys();

    /**
     * like查询模糊key
     *
     * @param likeKey like格式的字符串
     */
    public abstract List<RenaiKey> like(String likeKey);

    /**
     * regexp查询模糊key
     *
     * @param regexpKey regexp格式的字符串
     */
    public abstract List<RenaiKey> regexp(String regexpKey);

    /**
     * 获取key下的所有值
     *
     * @param key key
     */
    public abstract List<RenaiValue> values(String key);

    /**
     * 获取总数量
     */
    public abstract int total();

    /**
     * 获取key的个数
     *
     * @param key key
     */
    public abstract int size(String key);

    /**
     * 设置过期时间(s)
     *
     * @param key     key
     * @param expires 过期时间
     */
    public abstract void expire(String key, int expires);

    /**
     * 检查key是否存在
     *
     * @param key key
     */
    public abstract boolean exists(String key);

    /**
     * 检查key是否存在value是否存在
     *
     * @param key     key
     * @param pattern 匹配的结构
     */
    public abstract <T> boolean contains(String key, T pattern);

    /**
     * 清空指定key
     *
     * @param key key
     */
    public abstract int clear(String key);

    /**
     * 删除指定值
     *
     * @param key     key
     * @param pattern 匹配的结构
     */
    public abstract <T> boolean remove(String key, T pattern);

    /**
     * 删除多个指定值
     *
     * @param key     key
     * @param pattern 匹配的结构
     * @param <T>     类型
     */
    public abstract <T> int removeValues(String key, Collection<T> pattern);

    /**
     * 删除key
     *
     * @param key key
     */
    public abstract boolean delete(String key);

    /**
     * Deletes several keys at once and returns how many were deleted. An empty collection has
     * nothing to delete.
     */
    public abstract int delete(Collection<String> keys);

    /**
     * 清空表
     */
    public abstract void flush();

    /**
     * Builds a fresh, mutable map per call with the key under "iKey". Subclasses can add more
     * entries without affecting other calls.
     */
    public Map<String, Object> procedureParams(String key) {
        Map<String, Object> param = new HashMap<>();
        param.put(Constants.KEY, key);
        return param;
    }
}
