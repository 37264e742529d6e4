/*
 * Boots the application and runs the SQL and sensitive-data components end to end, printing each
 * result. It creates the same table on the default and "book2" data sources and inserts different
 * rows into each. It then runs a paged named-parameter query on the default and a plain query on
 * book2, encrypts a form by field config, and passes a row through the save interceptor with phone
 * and id_card flagged sensitive.
 */
package com.af.v4.system;

import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.sensitive.ConditionalEncryption;
import com.af.v4.system.common.jpa.sensitive.SensitiveDataInterceptor;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.jpa.utils.QueryParams;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：启动模块，在两个数据源上执行SQL，并处理敏感数据
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // try-with-resources closes the context when the demo finishes or throws.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            SqlAction sqlAction = context.getBean(SqlAction.class);
            // null selects the primary data source.
            for (String dataSource : new String[]{null, "book2"}) {
                sqlAction.exec("建表", "create table t_user (id int primary key, name varchar(20))", dataSource);
            }
            System.out.println("main 插入行数: " + sqlAction.exec("插入",
                    "insert into t_user values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')", null));
            System.out.println("book2 插入行数: " + sqlAction.exec("插入",
                    "insert into t_user values (4, 'book2')", "book2"));
            // Ids 1, 3 and 4 match in order; page 1 of size 2 keeps the first two, ids 1 and 3,
            // the same slicing that SqlActionTest checks.
            JSONArray rows = sqlAction.query("按编号查询", "select id, name from t_user where id in (:ids) order by id",
                    new QueryParams.Builder().parameterList(new JSONObject().put("ids", new JSONArray("[1, 3, 4]")))
                            .pageNo(1).pageSize(2).build());
            System.out.println("main 第1页: " + rows);
            // book2 holds only its own row: id 4, name "book2".
            System.out.println("book2: " + sqlAction.query("查询book2", "select id, name from t_user where id = 4",
                    new QueryParams.Builder().dataSource("book2").build()));

            // Only fields flagged conditionDESENS are encrypted: phone here, while name stays as
            // is.
            JSONArray formConfig = new JSONArray("[{\"name\": \"电话\", \"model\": \"phone\", \"conditionDESENS\": true}]");
            JSONObject form = new JSONObject().put("phone", "13800001111").put("name", "张三");
            System.out.println("表单加密前: " + form + "\n表单加密后: "
                    + context.getBean(ConditionalEncryption.class).processConditionalEncryption(formConfig, form));

            JSONObject row = new JSONObject().put("phone", "13800001111").put("id_card", "110***1234").put("name", "张三");
            System.out.println("保存前: " + row);
            // beforeSave changes row in place; as SensitiveDataTest checks, plain phone becomes a
            // cipher and the masked id_card is dropped.
            context.getBean(SensitiveDataInterceptor.class).beforeSave("t_user", row, new MetaData(Map.of(
                    "phone", Map.of(MetaData.SENSITIVE, "true"), "id_card", Map.of(MetaData.SENSITIVE, "true"))));
            System.out.println("保存后: " + row);
        }
    }
}
