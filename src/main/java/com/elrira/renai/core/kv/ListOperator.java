package com.elrira.renai.core.kv;

import com.elrira.renai.RenaiClient;

import java.util.Collection;
import java.util.List;

/**
 * List操作抽象
 */
public abstract class ListOperator extends KvOperator {
    /**
     * List stored under one key. Forward indexes count from the oldest value. The rev methods
     * count from the newest value at the right end. A value may appear more than once, so indexOf
     * returns every position. firstIndexOf and lastIndexOf return null when the value is absent.
     * replace returns how many values it replaced.
     */
    public ListOperator(RenaiClient renaiClient) {
        super(renaiClient);
    }

    /**
     * 获取key下所有成员
     *
     * @param key key
     */
    public abstract <T> List<T> members(String key, Class<T> cls);

    /**
     * 追加一个值
     *
     * @param key   key
     * @param value value
     * @param <T>   value类型
     */
    public abstract <T> void add(String key, T value);

    /**
     * Collection form of add. Every element is appended under the same rules as the single-value
     * add.
     */
    public abstract <T> void add(String key, Collection<T> values);

    /**
     * 追加一个值(不扩大key的有效期)
     *
     * @param key   key
     * @param value value
     * @param <T>   value类型
     */
    public abstract <T> void addIfAbsent(String key, T value);

    /**
     * Collection form of addIfAbsent. Like add it appends, but per the single-value javadoc it
     * does not extend the key's expiry.
     */
    public abstract <T> void addIfAbsent(String key, Collection<T> values);

    /**
     * 在指定位置插入一个值
     *
     * @param key   key
     * @param index 下标
     * @param value value
     * @param <T>   value类型
     */
    public abstract <T> void insert(String key, int index, T value);

    /**
     * Collection form of insert. All elements go in at the given index.
     */
    public abstract <T> void insert(String key, int index, Collection<T> values);

    /**
     * 获取一个值
     *
     * @param key   key
     * @param index 正向下标
     * @param cls   返回类型
     * @param <T>   value类型
     * @return value
     */
    public abstract <T> T get(String key, int index, Class<T> cls);

    /**
     * 获取列表片段
     *
     * @param key   key
     * @param start 正向开始下标
     * @param count 数量
     * @param cls   内容类型
     */
    public abstract <T> List<T> get(String key, int start, int count, Class<T> cls);

    /**
     * 从右获取一个值
     *
     * @param key   key
     * @param index 反向下标
     * @param cls   返回类型
     * @param <T>   value类型
     * @return value
     */
    public abstract <T> T revGet(String key, int index, Class<T> cls);

    /**
     * 从右获取列表片段
     *
     * @param key   key
     * @param start 从最新值开始的开始下标
     * @param count 数量
     * @param cls   内容类型
     */
    public abstract <T> List<T> revGet(String key, int start, int count, Class<T> cls);

    /**
     * 获取一个值并删除
     *
     * @param key   key
     * @param index 正向下标
     * @param cls   返回类型
     * @param <T>   value类型
     * @return value
     */
    public abstract <T> T pop(String key, int index, Class<T> cls);

    /**
     * 获取列表片段并删除
     *
     * @param key   key
     * @param start 正向开始下标
     * @param count 数量
     * @param cls   内容类型
     */
    public abstract <T> List<T> pop(String key, int start, int count, Class<T> cls);

    /**
     * 从右获取一个值并删除
     *
     * @param key   key
     * @param index 反向下标
     * @param cls   返回类型
     * @param <T>   value类型
     * @return value
     */
    public abstract <T> T revPop(String key, int index, Class<T> cls);

    /**
     * 从右获取列表片段并删除
     *
     * @param key   key
     * @param start 反向开始下标
     * @param count 数量
     * @param cls   内容类型
     */
    public abstract <T> List<T> revPop(String key, int start, int count, Class<T> cls);

    /**
     * 删除区间的值
     *
     * @param key   key
     * @param start 下标起点
     * @param count 数量
     */
    public abstract int delete(String key, int start, int count);

    /**
     * 按反向下标删除区间的值
     *
     * @param key   key
     * @param start 起始下标
     * @param count 数量
     */
    public abstract int revDelete(String key, int start, int count);

    /**
     * 替换一个值
     *
     * @param key      key
     * @param oldValue 旧value
     * @param newValue 新value
     * @param <T>      value类型
     */
    public abstract <T> int replace(String key, T oldValue, T newValue);

    /**
     * 值所在下标
     *
     * @param key   key
     * @param value value
     * @param <T>   value类型
     * @return index
     */
    public abstract <T> List<Integer> indexOf(String key, T value);

    /**
     * 值第一次在的位置
     *
     * @param key   key
     * @param value value
     * @return index 没有返回null
     */
    public abstract <T> Integer firstIndexOf(String key, T value);

    /**
     * 值最后一次在的位置
     *
     * @param key   key
     * @param value value
     * @return index 没有返回null
     */
    public abstract <T> Integer lastIndexOf(String key, T value);


}
