/*
 * Precompiles a form config into the query parameters stored under queryParamsMap. Each column
 * key, written as table prefix, dot and field, adds a select item and registers its table prefix
 * for joining through SQLParserUtil.putJoinCondition. That call fills canJoinTableNameArray from
 * joinTableNameObject. The select and count statements share one FROM clause.
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.ConfigUtil;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;

import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 增删改查表单配置解析器，将表单配置预编译为 SQLParserUtil 使用的查询参数映射
 */
@Component
public class CRUDFormConfigParser extends ConfigParser {

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.CRUD_FORM;
    }

    /**
     * 解析配置，结果放在配置的 queryParamsMap 中
     *
     * @param config 表单配置：{tableName, tableAliasName, column: [{key, queryType}], joinTableNameObject, condition, orderBy}
     */
    @Override
    public JSONObject parse(JSONObject config) {
        String tableAliasName = config.getString("tableAliasName");
        // When the config has no join map, a fresh empty one is used. The same object is passed to
        // putJoinCondition and stored in the result.
        JSONObject joinTableNameObject = config.optJSONObject("joinTableNameObject", new JSONObject());
        JSONArray canJoinTableNameArray = new JSONArray();
        JSONObject selectColumn = new JSONObject();
        StringJoiner items = new StringJoiner(", ");
        for (Object item : config.getJSONArray("column")) {
            JSONObject column = (JSONObject) item;
            String key = column.getString("key");
            selectColumn.put(key, column);
            // For example, key "t.name" gives "t.name AS t_name". Only the first dot is replaced,
            // so the alias stays unique per table and field. A key without a dot makes indexOf
            // return -1, and the substring on the next line then throws.
            items.add(ConfigUtil.parseKey(key) + " AS " + key.replaceFirst("\\.", "_"));
            // 查询列所在的表需要连接（计数SQL不需要）
            SQLParserUtil.putJoinCondition(key.substring(0, key.indexOf('.')), tableAliasName, joinTableNameObject, canJoinTableNameArray, false);
        }
        // The alias is repeated after the table name, so column prefixes that use this alias
        // resolve.
        String fromStr = " FROM " + config.getString("tableName") + " " + tableAliasName;
        // When the config has no condition, "1=1" is used. A missing orderBy yields null, and
        // org.json then leaves that key out.
        JSONObject queryParamsMap = new JSONObject()
                .put("tableAliasName", tableAliasName)
                .put("querySql", "SELECT " + items + fromStr)
                .put("countSql", "SELECT COUNT(0)" + fromStr)
                .put("selectColumn", selectColumn)
                .put("joinTableNameObject", joinTableNameObject)
                .put("canJoinTableNameArray", canJoinTableNameArray)
                .put("condition", config.optString("condition", "1=1"))
                .put("orderBy", config.opt("orderBy"));
        // The input config is changed in place and returned.
        return config.put("queryParamsMap", queryParamsMap);
    }
}
