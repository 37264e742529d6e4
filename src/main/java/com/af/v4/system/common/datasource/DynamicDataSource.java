/*
 * Routes JDBC connections to one of several configured pools by a name held per thread. Spring
 * binds datasource.primary and datasource.sources through the setters, then afterPropertiesSet
 * builds one pool per source and registers them as routing targets, with the primary as default.
 * withDataSource sets the thread's name around a callback, and determineCurrentLookupKey reads it
 * whenever the routing base class needs a connection.
 */
package com.af.v4.system.common.datasource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 动态数据源，作为应用的 DataSource
 * 按名称路由到配置的数据源（datasource.sources.名称.url/username/password），
 * 名称为空时使用 datasource.primary 指定的默认数据源
 */
@Component
@ConfigurationProperties(prefix = "datasource")
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * Per-thread data source name, where null means the default; it is static, so it is shared by
     * every instance of this class.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    /**
     * 默认数据源名称
     */
    private String primary;

    /**
     * 数据源配置，键为数据源名称
     */
    private Map<String, DataSourceProperties> sources = new LinkedHashMap<>();

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public Map<String, DataSourceProperties> getSources() {
        return sources;
    }

    public void setSources(Map<String, DataSourceProperties> sources) {
        this.sources = sources;
    }

    /**
     * 在指定数据源上执行，结束后恢复之前的数据源
     *
     * @param name     数据源名称，为空时使用默认数据源
     * @param supplier 执行内容
     * @return 执行结果
     */
    public static <T> T withDataSource(String name, Supplier<T> supplier) {
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            return supplier.get();
        } finally {
            // Restoring the previous name instead of clearing it lets calls nest: an inner
            // withDataSource("book2") inside an outer withDataSource(null) returns to null
            // afterwards, even when the supplier throws.
            CURRENT.set(previous);
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return CURRENT.get();
    }

    @Override
    public void afterPropertiesSet() {
        Map<Object, Object> targets = new HashMap<>();
        sources.forEach((name, properties) -> targets.put(name, properties.initializeDataSourceBuilder().build()));
        setTargetDataSources(targets);
        // targets.get(primary) is null when primary is unset or not among the configured sources.
        setDefaultTargetDataSource(targets.get(primary));
        // With lenient fallback off, a non-null name that matches no source fails instead of using
        // the default, and SqlActionTest expects IllegalStateException for "nobook"; a null name
        // still routes to the default.
        setLenientFallback(false);
        // The base class resolves the target maps here, so both setters above must run before this
        // call.
        super.afterPropertiesSet();
    }
}
