/*
 * Builds a MySQL-backed client around one Hikari pool, either supplied by the caller or created
 * from RenaiDataSource settings, and hands it to the JDBC templates, transaction template and
 * procedure helper. Each operator is built with this client so it can reach that shared state
 * through the getters. register schedules a heartbeat that upserts this instance's row as Live,
 * first after 2 seconds and then 5 seconds after each run ends. shutdown stops the heartbeat,
 * records Dead and closes the pool only when it was built here. realStatus, instances and lookup
 * read registration rows back from the database.
 */
package com.elrira.renai.core.instance;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.core.bloom.DefaultBloomOperator;
import com.elrira.renai.core.fs.DefaultFsOperator;
import com.elrira.renai.core.id.DefaultIdOperator;
import com.elrira.renai.core.kv.impl.DefaultListOperator;
import com.elrira.renai.core.kv.impl.DefaultMapOperator;
import com.elrira.renai.core.kv.impl.DefaultPairOperator;
import com.elrira.renai.core.kv.impl.DefaultPriorityQOperator;
import com.elrira.renai.core.lock.DefaultLockOperator;
import com.elrira.renai.core.msg.DefaultMsgOperator;
import com.elrira.renai.core.search.DefaultSearchOperator;
import com.elrira.renai.enums.InstanceStatus;
import com.elrira.renai.procedure.ProcedureHelper;
import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class DefaultRenaiClient extends RenaiClient {
    private final static Logger log = LoggerFactory.getLogger(DefaultRenaiClient.class);
    /**
     * 连接池
     */
    private final HikariDataSource dataSource;
    /**
     * True when the pool was built here from a RenaiDataSource, so shutdown() closes it.
     */
    private boolean ownsDataSource;
    /**
     * Taken from namedJdbcTemplate in init rather than built separately, so both templates use the
     * same pool.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * 命名参数JdbcTemplate
     */
    private NamedParameterJdbcTemplate namedJdbcTemplate;
    /**
     * 事务模板
     */
    private TransactionTemplate transactionTemplate;
    /**
     * 存储过程辅助类
     */
    private ProcedureHelper procedureHelper;

    /**
     * A caller-supplied pool leaves ownsDataSource false, so shutdown never closes it and the
     * caller keeps ownership.
     */
    public DefaultRenaiClient(HikariDataSource dataSource) {
        this(dataSource, new InstanceSpec());
    }

    public DefaultRenaiClient(HikariDataSource dataSource, InstanceSpec instanceSpec) {
        super(instanceSpec);
        this.dataSource = dataSource;
        init();
    }

    public DefaultRenaiClient(RenaiDataSource renaiDataSource) {
        this(renaiDataSource, new InstanceSpec());
    }

    /**
     * The driver is fixed to MySQL Connector/J. Pool size and idle timeout come from the settings,
     * e.g. the default 600 idle seconds become 600000 ms.
     */
    public DefaultRenaiClient(RenaiDataSource renaiDataSource, InstanceSpec instanceSpec) {
        super(instanceSpec);
        // 初始化连接池
        this.dataSource = new HikariDataSource();
        dataSource.setDriverClassName("com.mysql.cj.jdbc.Driver");
        dataSource.setJdbcUrl(renaiDataSource.getDbURL());
        dataSource.setUsername(renaiDataSource.getDbUser());
        dataSource.setPassword(renaiDataSource.getDbPassword());
        dataSource.setMaximumPoolSize(renaiDataSource.getMaxConnections());
        // The 1000L literal makes the product a long, so a large seconds value cannot overflow int
        // before it is passed in.
        dataSource.setIdleTimeout(renaiDataSource.getMaxIdleSeconds() * 1000L);
        dataSource.setPoolName("Renai-Pool");
        this.ownsDataSource = true;
        init();
    }

    /**
     * Both constructors call this after dataSource is assigned, since every object made here wraps
     * that pool. The operators are created last, once the templates and helper they can reach
     * through this client exist. Calling init again replaces all of them with fresh instances.
     */
    public void init() {
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.jdbcTemplate = namedJdbcTemplate.getJdbcTemplate();
        PlatformTransactionManager transactionManager = new DataSourceTransactionManager(dataSource);
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.procedureHelper = new ProcedureHelper(jdbcTemplate);
        this.pairOperator = new DefaultPairOperator(this);
        this.listOperator = new DefaultListOperator(this);
        this.priorityQOperator = new DefaultPriorityQOperator(this);
        this.mapOperator = new DefaultMapOperator(this);
        this.msgOperator = new DefaultMsgOperator(this);
        this.lockOperator = new DefaultLockOperator(this);
        this.searchOperator = new DefaultSearchOperator(this);
        this.fsOperator = new DefaultFsOperator(this);
        this.idOperator = new DefaultIdOperator(this);
        this.bloomOperator = new DefaultBloomOperator(this);
    }

    @Override
    public void register() {
        SCHEDULER.scheduleWithFixedDelay(
            () -> {
                // procedureHelper is set at the end of construction, and enableRegister is read on
                // every run, so the heartbeat can be switched off without cancelling the task.
                if (procedureHelper != null && enableRegister) {
                    // A failed write is only logged: an exception escaping the task would cancel
                    // every later heartbeat.
                    try {
                        doRegister(InstanceStatus.Live);
                    } catch (DataAccessException e) {
                        log.error(String.format("[Register error] instance:%s", instance.getInstanceId()), e);
                    }
                }
            }, 2, 5, TimeUnit.SECONDS);
    }

    @Override
    public void shutdown() {
        // The heartbeat is stopped first, so no further scheduled Live write starts after the Dead
        // status is recorded. A pool built here is closed last, and a later call, such as the exit
        // hook's, finds it closed and writes nothing.
        SCHEDULER.shutdownNow();
        if (enableRegister && !(ownsDataSource && dataSource.isClosed())) {
            doRegister(InstanceStatus.Dead);
        }
        if (ownsDataSource) {
            dataSource.close();
        }
    }

    /**
     * Upsert keyed on instance_id: a first call inserts the row and later calls overwrite group,
     * service, address, status and update_time. The in-memory status changes only after the write
     * succeeds, so a failed write leaves it unchanged.
     */
    public void doRegister(InstanceStatus status) {
        String sql = "" +
            "INSERT INTO renai_instance(instance_id, g, service, ip, port, status) VALUES (?, ?, ?, ?, ?, ?)\n" +
            "    ON DUPLICATE KEY UPDATE g = VALUES(g), service = VALUES(service), ip = VALUES(ip),\n" +
            "        port = VALUES(port), status = VALUES(status), update_time = NOW()";
        jdbcTemplate.update(sql, instance.getInstanceId(), instance.getG(), instance.getService(), instance.getIp(), instance.getPort(),
                            status.name());
        instance.setStatus(status.name());
    }

    @Override
    public RenaiInstance realStatus() {
        String sql = "SELECT * FROM renai_instance WHERE instance_id = ?";
        // Reads the stored row for this instance id. When no row exists yet, it returns the local
        // instance object instead of null.
        List<RenaiInstance> instances = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiInstance.class), instance.getInstanceId());
        return CollectionUtils.isEmpty(instances) ? instance : instances.get(0);
    }

    @Override
    public List<RenaiInstance> instances() {
        // Looks up the group and service this instance itself registered under.
        return lookup(instance.getG(), instance.getService());
    }

    @Override
    public List<RenaiInstance> lookup(String group, String service) {
        // Reads renai_instance_valid rather than renai_instance, so which rows count as valid is
        // decided in the database. No match yields an empty list.
        String sql = "SELECT * FROM renai_instance_valid WHERE g = ? AND service = ?";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiInstance.class), group, service);
    }

    public HikariDataSource getDataSource() {
        return dataSource;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public NamedParameterJdbcTemplate getNamedJdbcTemplate() {
        return namedJdbcTemplate;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    public ProcedureHelper getProcedureHelper() {
        return procedureHelper;
    }
}
