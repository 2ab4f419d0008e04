/*
 * Abstract base of a client that hands out typed handles for key-value pairs, lists, priority
 * queues, maps, topics, locks, search, file, id and bloom operations, each handle built from this
 * client and a key. The constructor creates the client's RenaiInstance, calls the subclass's
 * register(), and installs a JVM shutdown hook that calls shutdown(). Subclasses supply
 * registration, shutdown, instance lookup and the operator fields. The execute family wraps a
 * supplier in a RenaiLock taken through lock(). It skips the supplier when the lock is not held
 * and, depending on a flag, unlocks in a finally block.
 */
package com.elrira.renai;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.core.bloom.BloomOperator;
import com.elrira.renai.core.fs.FsOperator;
import com.elrira.renai.core.id.IdOperator;
import com.elrira.renai.core.instance.InstanceSpec;
import com.elrira.renai.core.instance.RenaiInstance;
import com.elrira.renai.core.kv.ListOperator;
import com.elrira.renai.core.kv.MapOperator;
import com.elrira.renai.core.kv.PairOperator;
import com.elrira.renai.core.kv.PriorityQOperator;
import com.elrira.renai.core.kv.model.RenaiList;
import com.elrira.renai.core.kv.model.RenaiMap;
import com.elrira.renai.core.kv.model.RenaiPair;
import com.elrira.renai.core.kv.model.RenaiPriorityQ;
import com.elrira.renai.core.lock.LockOperator;
import com.elrira.renai.core.lock.RenaiLock;
import com.elrira.renai.core.msg.MsgOperator;
import com.elrira.renai.core.msg.RenaiTopic;
import com.elrira.renai.core.search.RenaiSearch;
import com.elrira.renai.core.search.SearchOperator;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public abstract class RenaiClient {

    /**
     * Backing operators for the accessors below. This class never assigns them, so each stays null
     * until a subclass sets it, and an accessor such as pair() returns whatever the field holds at
     * call time.
     */
    protected PairOperator pairOperator;
    protected ListOperator listOperator;
    protected PriorityQOperator priorityQOperator;
    protected MapOperator mapOperator;
    protected MsgOperator msgOperator;
    protected LockOperator lockOperator;
    protected SearchOperator searchOperator;
    protected FsOperator fsOperator;
    protected IdOperator idOperator;
    protected BloomOperator bloomOperator;

    /**
     * One scheduled pool per client, sized by integer division of the processor count: 8
     * processors give 4 core threads, 3 give 1.
     */
    public final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() / 2);

    public final RenaiInstance instance;

    public RenaiClient(InstanceSpec instanceSpec) {
        // The instance is built before register() runs, so register can read it. Its id is a fresh
        // random UUID, so each client object gets a new id even on the same host.
        this.instance = new RenaiInstance(UUID.randomUUID().toString(), RenaiUtil.localIp(), instanceSpec);
        register();
        // The hook thread calls shutdown() during JVM shutdown, so it runs even if no caller
        // invokes it directly.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    }

    /**
     * 注册当前实例
     */
    protected abstract void register();


    /**
     * 关闭实例
     */
    protected abstract void shutdown();


    public abstract RenaiInstance realStatus();

    public abstract List<RenaiInstance> instances();

    public abstract List<RenaiInstance> lookup(String service, String group);

    public PairOperator pair() {
        return pairOperator;
    }

    public ListOperator list() {
        return listOperator;
    }

    public PriorityQOperator priorityQ() {
        return priorityQOperator;
    }

    public MapOperator map() {
        return mapOperator;
    }

    public MsgOperator msg() {
        return msgOperator;
    }

    public LockOperator lock() {
        return lockOperator;
    }

    public SearchOperator search() {
        return searchOperator;
    }

    public FsOperator fs() {
        return fsOperator;
    }

    public IdOperator id() {
        return idOperator;
    }

    public BloomOperator bloom() {
        return bloomOperator;
    }

    /**
     * 获取元素工具
     *
     * @param key
     * @param value
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> RenaiPair<T> pair(String key, T value, Class<T> clazz) {
        // Neither expiry nor local caching is given here: both are passed to RenaiPair as null.
        return new RenaiPair<>(this, key, value, clazz, null, null);
    }

    /**
     * @param key
     * @param value
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> RenaiPair<T> pair(String key, T value, Class<T> clazz, int expireSeconds) {
        // Sets an expiry but passes null for the local cache seconds.
        return new RenaiPair<>(this, key, value, clazz, expireSeconds, null);
    }

    /**
     * @param key
     * @param value
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> RenaiPair<T> pair(String key, T value, Class<T> clazz, Integer expireSeconds, int localCacheSeconds) {
        // expireSeconds is a boxed Integer, so a caller may pass null for it, as the shorter
        // overloads do, while still giving local cache seconds.
        return new RenaiPair<>(this, key, value, clazz, expireSeconds, localCacheSeconds);
    }

    /**
     * 获取元素工具
     *
     * @param key
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> RenaiList<T> list(String key, Class<T> clazz) {
        // The two-argument list, priorityQ and map factories pass null expireSeconds; the
        // three-argument forms pass the given seconds.
        return new RenaiList<>(this, key, clazz, null);
    }

    /**
     * 获取元素工具
     *
     * @param key
     * @param clazz
     * @param expireSeconds
     * @param <T>
     * @return
     */
    public <T> RenaiList<T> list(String key, Class<T> clazz, int expireSeconds) {
        return new RenaiList<>(this, key, clazz, expireSeconds);
    }

    /**
     * 获取元素工具
     *
     * @param key
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> RenaiPriorityQ<T> priorityQ(String key, Class<T> clazz) {
        return new RenaiPriorityQ<>(this, key, clazz, null);
    }

    /**
     * 获取元素工具
     *
     * @param key
     * @param clazz
     * @param expireSeconds
     * @param <T>
     * @return
     */
    public <T> RenaiPriorityQ<T> priorityQ(String key, Class<T> clazz, int expireSeconds) {
        return new RenaiPriorityQ<>(this, key, clazz, expireSeconds);
    }

    public <T> RenaiMap<T> map(String key, Class<T> clazz) {
        return new RenaiMap<>(this, key, clazz, null);
    }

    public <T> RenaiMap<T> map(String key, Class<T> clazz, int expireSeconds) {
        return new RenaiMap<>(this, key, clazz, expireSeconds);
    }

    public <T> RenaiTopic<T> topic(String topic, Class<T> clazz) {
        // Without an explicit group, the group is the instance's getG() value and service joined
        // by DELIMITER. For example, getG() "g1" and service "orders" give "g1::orders".
        String defaultGroup = instance.getG() + Constants.DELIMITER + instance.getService();
        return new RenaiTopic<>(this, topic, defaultGroup, clazz);
    }

    public <T> RenaiTopic<T> topic(String topic, String group, Class<T> clazz) {
        return new RenaiTopic<>(this, topic, group, clazz);
    }

    public RenaiLock lock(String key, int expireSeconds) {
        // lock() is called before returning, so the returned lock may already be held. Callers
        // release it themselves, and with a timeout they should check isLocked() as commonExecute
        // does.
        RenaiLock lock = new RenaiLock(this, key, expireSeconds, null);
        lock.lock();
        return lock;
    }

    public RenaiLock lock(String key, int expireSeconds, int timeout) {
        RenaiLock lock = new RenaiLock(this, key, expireSeconds, timeout);
        lock.lock();
        return lock;
    }

    /**
     * 以独占锁的方式执行任务 任务完成或者抛出异常的时候主动手动释放锁
     *
     * @param key           key
     * @param expireSeconds 持有锁时间 秒:
     *                      如果确定该方法的执行时间稳定 建议不要超过锁过期时间的2/3
     *                      超过的话也不影响任务的执行 后续任务依然是单线程执行 只是存在所有任务锁过期之后 可能会有两个任务同时进入supplier的风险
     * @param supplier      执行的任务 done or exception 释放锁
     */
    public <T> T execute(String key, int expireSeconds, Supplier<T> supplier) {
        return commonExecute(key, expireSeconds, null, supplier, true);
    }

    /**
     * 以独占锁的方式执行任务 任务完成或者抛出异常的时候不会主动手动释放锁
     * 持有时间的控制参考:
     * 如果确定该方法的执行时间稳定 建议不要超过锁过期时间的2/3
     * 超过的话也不影响任务的执行 后续任务依然是单线程执行 只是存在所有任务锁过期之后 可能会有两个任务同时进入supplier的风险
     *
     * @param key           key
     * @param expireSeconds 持有锁时间 秒:
     *                      这里针对用于任务的正常执行不会释放 如果发生异常且无法回滚锁会一直卡在原地就要设置合理的锁过期时间 如果发生异常后可以回滚数据应该在抛出异常前释放锁
     * @param supplier      执行的任务
     */
    public <T> T executeNoRelease(String key, int expireSeconds, Supplier<T> supplier) {
        return commonExecute(key, expireSeconds, null, supplier, false);
    }

    /**
     * 以独占锁的方式执行任务 任务完成或者抛出异常的时候主动手动释放锁
     *
     * @param key           key
     * @param expireSeconds 持有锁时间 秒:
     *                      如果确定该方法的执行时间稳定 建议不要超过锁过期时间的2/3
     *                      超过的话也不影响任务的执行 后续任务依然是单线程执行 只是存在所有任务锁过期之后 可能会有两个任务同时进入supplier的风险
     * @param timeout       某些情况下你不希望长时间阻塞在获取锁上面 获取锁超时时间
     * @param supplier      执行的任务 done or exception 释放锁
     * @param <T>
     * @return
     */
    public <T> T execute(String key, int expireSeconds, int timeout, Supplier<T> supplier) {
        return commonExecute(key, expireSeconds, timeout, supplier, true);
    }

    /**
     * 以独占锁的方式执行任务 任务完成或者抛出异常的时候不会主动手动释放锁
     *
     * @param key           key
     * @param expireSeconds 持有锁时间 秒:
     *                      如果确定该方法的执行时间稳定 建议不要超过锁过期时间的2/3
     *                      超过的话也不影响任务的执行 后续任务依然是单线程执行 只是存在所有任务锁过期之后 可能会有两个任务同时进入supplier的风险
     * @param timeout       某些情况下你不希望长时间阻塞在获取锁上面 获取锁超时时间
     * @param supplier      执行的任务
     * @param <T>
     * @return
     */
    public <T> T executeNoRelease(String key, int expireSeconds, int timeout, Supplier<T> supplier) {
        return commonExecute(key, expireSeconds, timeout, supplier, false);
    }

    /**
     * Shared body of execute and executeNoRelease: it takes the lock with or without a timeout,
     * runs the supplier only while the lock is held, and returns the supplier's result.
     */
    public <T> T commonExecute(String key, int expireSeconds, Integer timeout, Supplier<T> supplier, boolean release) {
        // This check runs only when the JVM has assertions enabled; otherwise the arguments reach
        // lock() as given.
        assert StringUtils.isNotBlank(key) && expireSeconds > 0 && supplier != null && (timeout == null || timeout > 0);
        RenaiLock lock;
        if (timeout == null) {
            lock = this.lock(key, expireSeconds);
        } else {
            lock = this.lock(key, expireSeconds, timeout);
        }
        // A lock not obtained yields null without running the supplier, so a null result can mean
        // either this or a supplier that returned null.
        if (!lock.isLocked()) return null;
        try {
            return supplier.get();
        } finally {
            if (release) {
                lock.unlock();
            }
        }
    }

    public <T> RenaiSearch<T> search(String module, Class<T> clazz) {
        return new RenaiSearch<>(this, module, clazz);
    }

    /**
     * volatile so a value set on one thread is seen by any other thread reading it. It defaults to
     * true and is only stored and returned here.
     */
    protected volatile boolean enableRegister = true;

    public void setEnableRegister(boolean enableRegister) {
        this.enableRegister = enableRegister;
    }

    public boolean isEnableRegister() {
        return enableRegister;
    }
}
