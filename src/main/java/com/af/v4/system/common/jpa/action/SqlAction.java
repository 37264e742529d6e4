/*
 * Runs named native SQL through Hibernate sessions from a session pool, either as a query that
 * returns rows as a JSONArray or as an update that returns an affected-row count. Both public
 * methods wrap their work in a supplier passed to sqlMonitor. sqlMonitor rejects an empty name,
 * logs the parameters, runs the supplier through DynamicDataSource.withDataSource with the data
 * source named in the params, and logs the elapsed time. Queries go through the SQLCall record,
 * which binds named parameters from a JSONObject, applies optional paging and shapes each row with
 * the standard alias transformer. The query result is then logged, truncated to 2000 characters.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.core.constant.CodeNormsConstants;
import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.core.proxy.jpa.IQueryParamsProxy;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.transformer.StandardAliasTransformer;
import com.af.v4.system.common.jpa.utils.QueryParams;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.hibernate.Session;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.TupleTransformer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

/**
 * SQL,查询、执行动作
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Component
public class SqlAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);
    private final SessionPool sessionPool;

    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    /**
     * SQL查询
     *
     * @param name        SQL语句名称
     * @param sql         原生SQL语句，命名参数用:xxx
     * @param queryParams 查询参数，详见{@link QueryParams}
     * @return JSONArray
     */
    public JSONArray query(String name, String sql, IQueryParamsProxy queryParams) {
        // The session is fetched inside the supplier, so the lookup happens only when
        // withDataSource invokes it, not before the data source is switched.
        return (JSONArray) sqlMonitor(() -> {
            SQLCall sqlCall = new SQLCall(sql, queryParams, StandardAliasTransformer.INSTANCE);
            JSONArray array = sqlCall.doInHibernate(sessionPool.getSession());
            writeSqlResult(name, array);
            return array;
        }, name, queryParams);
    }

    /**
     * 执行SQL，insert/update等语句
     *
     * @param name     SQL语句名称
     * @param sql      原生SQL语句
     * @param bindBook 指定执行的数据源
     * @return 受影响数
     */
    public Integer exec(String name, String sql, String bindBook) {
        // exec builds its own params holding only bindBook as the data source; sqlMonitor reads
        // nothing else from it, and the SQL runs with no bound parameters.
        return (Integer) sqlMonitor(() -> {
            Session session = sessionPool.getSession();
            NativeQuery<?> queryObject = session.createNativeQuery(sql);
            return queryObject.executeUpdate();
        }, name, new QueryParams.Builder().dataSource(bindBook).build());
    }

    // Returns whatever the supplier returns; an empty name, as StringUtils.isEmpty judges it,
    // throws CheckedException before anything is logged or executed.
    private Object sqlMonitor(Supplier<Object> supplier, String name, IQueryParamsProxy queryParams) {
        if (StringUtils.isEmpty(name)) {
            throw new CheckedException(CodeNormsConstants.E_01);
        }
        LOGGER.info("执行SQL[{}]，查询参数：{}", name, queryParams);

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The finally block makes the elapsed time get logged even when the supplier throws.
        try {
            return DynamicDataSource.withDataSource(queryParams.getDataSource(), supplier);
        } finally {
            stopWatch.stop();
            long time = stopWatch.getTotalTimeMillis();
            //记录方法执行时间
            LOGGER.info("SQL[{}]耗时：{}ms", name, time);
        }
    }

    private void writeSqlResult(String name, JSONArray array) {
        String result = array.toString();
        int length = result.length();
        // Keeps the log bounded: a 2500-character result logs its first 2000 characters plus a
        // note that 500 more follow.
        if (length > 2000) {
            result = result.substring(0, 2000) + "...后续还有" + (length - 2000) + "个字符";
        }
        LOGGER.info("SQL[{}]查询结果: \n{}", name, result);
    }

    // Hibernate callback holding the SQL, its parameters and the row transformer; query() calls
    // doInHibernate directly with a pooled session.
    private record SQLCall(String sql, IQueryParamsProxy queryParams,
                           TupleTransformer<?> transformer) implements HibernateCallback<JSONArray> {

        @Override
        public JSONArray doInHibernate(Session session) {
            NativeQuery<?> q = session.createNativeQuery(sql);

            Integer pageNo = queryParams.getPageNo();
            Integer pageSize = queryParams.getPageSize();

            JSONObject parameterList = queryParams.getParameterList();
            if (parameterList != null) {
                // Each key is bound by name, so it must match a :name placeholder in the SQL text.
                for (String key : parameterList.keySet()) {
                    Object value = parameterList.get(key);
                    if (value instanceof JSONArray list) {
                        // 处理列表/数组类型
                        q.setParameter(key, list.toList());
                    } else if (value instanceof JSONObject object) {
                        // 处理嵌套对象
                        q.setParameter(key, object.toMap());
                    } else {
                        // JSON中的null按SQL的null绑定
                        q.setParameter(key, JSONObject.NULL.equals(value) ? null : value);
                    }
                }
            }

            // The raw cast is needed because the record stores the transformer as
            // TupleTransformer<?>.
            q.setTupleTransformer((TupleTransformer) transformer);

            List<?> list;
            try {
                if (pageSize != null && pageSize > 0) {
                    if (pageNo != null && pageNo >= 0) {
                        // pageNo is 1-based and both 0 and 1 mean the first page: pageNo 3 with
                        // pageSize 20 gives first result 40, i.e. rows 41 to 60. A negative or
                        // null pageNo falls to the else branch, and a null or non-positive
                        // pageSize returns all rows.
                        int curPageNo = pageNo > 0 ? (pageNo - 1) : 0;
                        int curPageFirst = curPageNo * pageSize;
                        list = q.setFirstResult(curPageFirst)
                                .setMaxResults(pageSize)
                                .list();
                    } else {
                        list = q.setFirstResult(0)
                                .setMaxResults(pageSize)
                                .list();
                    }
                } else {
                    list = q.list();
                }
                // Each element is a row as produced by the transformer.
                return new JSONArray((Collection) list);
            } catch (SQLGrammarException ex) {
                // The rethrown exception puts the SQL text before the original message and carries
                // the same SQLException.
                String msg = "sql:\n" + sql + "\n" + ex.getMessage();
                throw new SQLGrammarException(msg, ex.getSQLException());
            }
        }
    }
}
