/*
 * Integration tests for SqlAction against the default and "book2" data sources. For query they
 * check list binding, paging, null parameters and routing. For exec they check row counts,
 * isolation between sources, failure on an unknown source name and joining an outer transaction.
 * They also check name validation and that grammar errors carry the SQL. Each test creates the
 * tables it uses and gives them its own names.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.core.constant.CodeNormsConstants;
import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.jpa.utils.QueryParams;

import org.hibernate.exception.SQLGrammarException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
class SqlActionTest {

    @Autowired
    private SqlAction sqlAction;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void queryBindsListPagesAndRunsOnNamedDataSource() {
        // The same table exists on both sources with separate rows, which the book2 query below
        // confirms.
        sqlAction.exec("建表", "create table q_item (id int primary key, name varchar(20))", null);
        sqlAction.exec("插入", "insert into q_item values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')", null);
        sqlAction.exec("建表", "create table q_item (id int primary key, name varchar(20))", "book2");
        sqlAction.exec("插入", "insert into q_item values (9, 'z')", "book2");

        // Matching ids sort as 1, 2, 4, 5; page 2 of size 2 skips the first two rows, leaving 4
        // and 5.
        JSONArray page2 = sqlAction.query("分页", "select id, name from q_item where id in (:ids) order by id",
                new QueryParams.Builder().parameterList(new JSONObject().put("ids", new JSONArray("[1, 2, 4, 5]")))
                        .pageNo(2).pageSize(2).build());
        // Keys are upper-case because they come from the column aliases the database reports.
        assertTrue(page2.similar(new JSONArray("[{\"ID\": 4, \"NAME\": \"d\"}, {\"ID\": 5, \"NAME\": \"e\"}]")), page2::toString);

        JSONArray book2 = sqlAction.query("第二数据源", "select id, name from q_item",
                new QueryParams.Builder().dataSource("book2").build());
        assertTrue(book2.similar(new JSONArray("[{\"ID\": 9, \"NAME\": \"z\"}]")), book2::toString);

        // JSONObject.NULL binds as SQL NULL, so coalesce falls back to "c" and only id 3 matches.
        JSONArray nullParam = sqlAction.query("空参数", "select id from q_item where name = coalesce(:name, 'c')",
                new QueryParams.Builder().parameterList(new JSONObject().put("name", JSONObject.NULL)).build());
        assertTrue(nullParam.similar(new JSONArray("[{\"ID\": 3}]")), nullParam::toString);
    }

    @Test
    void execCountsRowsOnNamedDataSourceOnlyAndJoinsTransaction() {
        sqlAction.exec("建表", "create table e_item (id int)", "book2");
        // exec returns the update count, here two rows.
        assertEquals(2, sqlAction.exec("插入", "insert into e_item values (1), (2)", "book2"));
        assertEquals(2, sqlAction.query("查询", "select id from e_item",
                new QueryParams.Builder().dataSource("book2").build()).length());
        // e_item exists only on book2, so the same query on the default source reports a grammar
        // error.
        assertThrows(SQLGrammarException.class, () -> sqlAction.query("查询", "select id from e_item",
                new QueryParams.Builder().build()));
        // An unknown name is not routed to the default; routing fails instead.
        assertThrows(IllegalStateException.class, () -> sqlAction.exec("插入", "insert into e_item values (3)", "nobook"));

        sqlAction.exec("建表", "create table t_item (id int)", null);
        // exec inside the template joins its transaction, so marking it rollback-only undoes the
        // insert and the later count is 0.
        transactionTemplate.executeWithoutResult(status -> {
            sqlAction.exec("插入", "insert into t_item values (1)", null);
            status.setRollbackOnly();
        });
        assertEquals(0, sqlAction.query("查询", "select id from t_item", new QueryParams.Builder().build()).length());
    }

    @Test
    void rejectsEmptyNameAndReportsSqlOfGrammarError() {
        // An empty name fails validation even though the SQL itself is valid.
        CheckedException empty = assertThrows(CheckedException.class, () -> sqlAction.exec("", "select 1", null));
        assertEquals(CodeNormsConstants.E_01, empty.getMessage());

        SQLGrammarException grammar = assertThrows(SQLGrammarException.class,
                () -> sqlAction.query("错误", "selec id from q_none", new QueryParams.Builder().build()));
        // The grammar error message must contain the failing SQL text.
        assertTrue(grammar.getMessage().contains("selec id from q_none"), grammar::getMessage);
    }
}
