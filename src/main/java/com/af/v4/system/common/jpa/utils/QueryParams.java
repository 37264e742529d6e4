/*
 * Immutable query settings (page number, page size, named parameters and data source name) handed
 * to SqlAction.query in the tests. The interface getters return the record components under
 * IQueryParamsProxy's names. Builder collects optional values, and any left unset stay null in the
 * built record, e.g. a null data source, which selects the primary.
 */
package com.af.v4.system.common.jpa.utils;

import com.af.v4.system.common.core.proxy.jpa.IQueryParamsProxy;

import org.json.JSONObject;

/**
 * 查询参数，通过 {@link Builder} 构建
 *
 * @param pageNo        页码，从1开始
 * @param pageSize      每页条数
 * @param parameterList 命名参数
 * @param dataSource    数据源名称
 */
public record QueryParams(Integer pageNo, Integer pageSize, JSONObject parameterList,
                          String dataSource) implements IQueryParamsProxy {

    @Override
    public Integer getPageNo() {
        return pageNo;
    }

    @Override
    public Integer getPageSize() {
        return pageSize;
    }

    @Override
    public JSONObject getParameterList() {
        return parameterList;
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    /**
     * Mutable builder: each setter returns the same builder for chaining, and build may be called
     * repeatedly to produce a record from the current fields.
     */
    public static class Builder {
        private Integer pageNo;
        private Integer pageSize;
        private JSONObject parameterList;
        private String dataSource;

        public Builder pageNo(Integer pageNo) {
            this.pageNo = pageNo;
            return this;
        }

        public Builder pageSize(Integer pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder parameterList(JSONObject parameterList) {
            this.parameterList = parameterList;
            return this;
        }

        public Builder dataSource(String dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public QueryParams build() {
            // The JSONObject is passed by reference, so later changes to it are visible through
            // the record.
            return new QueryParams(pageNo, pageSize, parameterList, dataSource);
        }
    }
}
