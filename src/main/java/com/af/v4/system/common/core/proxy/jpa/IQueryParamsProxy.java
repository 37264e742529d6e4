package com.af.v4.system.common.core.proxy.jpa;

import org.json.JSONObject;

/**
 * 查询参数
 */
public interface IQueryParamsProxy {

    /**
     * @return 页码，从1开始
     */
    Integer getPageNo();

    /**
     * @return 每页条数
     */
    Integer getPageSize();

    /**
     * @return 命名参数，键为参数名
     */
    JSONObject getParameterList();

    /**
     * @return 数据源名称，为空时使用默认数据源
     */
    String getDataSource();
}
