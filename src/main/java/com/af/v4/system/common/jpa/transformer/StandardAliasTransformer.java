/*
 * Turns each result row into a JSONObject keyed by column alias; the shared INSTANCE holds no
 * state.
 */
package com.af.v4.system.common.jpa.transformer;

import org.hibernate.query.TupleTransformer;
import org.json.JSONObject;

/**
 * 将查询结果的每一行转为以列别名为键的 JSONObject
 */
public class StandardAliasTransformer implements TupleTransformer<JSONObject> {

    public static final StandardAliasTransformer INSTANCE = new StandardAliasTransformer();

    @Override
    public JSONObject transformTuple(Object[] tuple, String[] aliases) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < tuple.length; i++) {
            // JSONObject.put with a null value removes the key, so JSONObject.NULL is stored to
            // keep null columns present in the row.
            row.put(aliases[i], tuple[i] == null ? JSONObject.NULL : tuple[i]);
        }
        return row;
    }
}
