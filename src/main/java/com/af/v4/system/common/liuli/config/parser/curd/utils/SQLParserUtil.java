/*
 * Builds a paged query's select and count SQL from a prepared config map and a set of request
 * filters. The config map supplies the base query and count text, per-column metadata
 * (selectColumn), join definitions, the base table alias and a base condition. getQuerySQL turns
 * each non-empty filter into an AND clause through appendConditionByType and registers any table
 * it touches through putJoinCondition. It then writes the collected joins, the WHERE text and, on
 * the select only, ORDER BY. putJoinCondition follows join chains recursively and fills the
 * canJoinTableNameArray taken from the config map, so joins picked up during filtering stay in
 * that map. getSingleStyleQuerySQL further splits both statements into column, table and condition
 * parts.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import cn.hutool.core.date.DateException;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.liuli.config.parser.curd.enums.JoinTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.json.JsonTools;
import com.alibaba.druid.DbType;
import com.alibaba.druid.util.JdbcUtils;

import java.util.Iterator;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQL解析工具类
 *
 */
public class SQLParserUtil {

    /**
     * 默认全部值
     */
    private static final String DEFAULT_ALL_VALUE = "全部";

    /**
     * 默认NULL值
     */
    private static final String DEFAULT_NULL_VALUE = "NULL";

    /**
     * 获取单一样式查询 SQL
     *
     * @param params  参数
     * @param sort    排序字段
     * @param orderBy 排序方式
     * @return 查询 SQL
     */
    public static JSONObject getSingleStyleQuerySQL(JSONObject queryParamsMap, JSONObject params, String sort, String orderBy) {
        // 遍历查询参数，拼接 WHERE 子句
        JSONObject querySqlMap = getQuerySQL(queryParamsMap, params, sort, orderBy);
        // Both strings already hold joins, WHERE and, for the query only, ORDER BY, because
        // getQuerySQL has run.
        String querySql = querySqlMap.getString("querySql");
        String countSql = querySqlMap.getString("countSql");
        JSONObject result = new JSONObject();
        // 拆分查询 SQL 与计数 SQL 的各个部分
        result.put("items", extractSqlPart(querySql, "SELECT", "FROM"));
        // The part between FROM and WHERE includes the appended join lines, so tableName is the
        // base table followed by every join clause.
        result.put("tableName", extractSqlPart(querySql, "FROM", "WHERE"));
        // Everything after the first WHERE is kept, so condition also carries the trailing ORDER
        // BY. For example, "SELECT a.id FROM t a\nWHERE 1=1\nORDER BY a.id" gives "1=1\nORDER BY
        // a.id". countCondition has no ORDER BY.
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("countItems", extractSqlPart(countSql, "SELECT", "FROM"));
        result.put("countTableName", extractSqlPart(countSql, "FROM", "WHERE"));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("querySql", querySql);
        result.put("countSql", countSql);
        return result;
    }

    /**
     * 获取单一样式查询 SQL
     *
     * @param params  参数
     * @param sort    排序字段
     * @param orderBy 排序方式
     * @return 查询 SQL
     */
    public static JSONObject getQuerySQL(JSONObject queryParamsMap, JSONObject params, String sort, String orderBy) {
        // 初始化查询 SQL 和计数 SQL 字符串
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        // 拼接 WHERE 子句和 JOIN 条件
        appendWhereAndJoinCondition(querySql, countSql, queryParamsMap, params);
        // 拼接排序条件
        appendOrderBy(querySql, queryParamsMap, sort, orderBy);
        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        return result;
    }

    /**
     * Makes sure joinTableAlias has an entry in canJoinTableNameArray. The base alias and "$" are
     * never joined, and an alias with no join config fails with a 400. A new alias gets an entry,
     * and for an alias already present only its count flag and chain are updated, so each alias is
     * listed once.
     */
    public static void putJoinCondition(String joinTableAlias,
                                        String tableAliasName,
                                        JSONObject joinTableNameObject,
                                        JSONArray canJoinTableNameArray,
                                        Boolean useJoinByCount) {
        // 排除原表和常量表
        if (joinTableAlias.equals(tableAliasName) || joinTableAlias.equals("$")) {
            return;
        }
        // 校验是否存在相关连接表
        if (!joinTableNameObject.has(joinTableAlias)) {
            throw new ServiceException("在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息", 400);
        }
        boolean isContains = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias) != null;
        if (!isContains) {
            addNewJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, tableAliasName, useJoinByCount);
        } else {
            updateJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, tableAliasName, useJoinByCount);
        }
    }

    private static void addNewJoinCondition(JSONArray canJoinTableNameArray, JSONObject joinTableNameObject, String joinTableAlias, String tableAliasName, boolean useJoinByCount) {
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");
        String joinCondition = joinObj.getString("value");
        JSONObject params = new JSONObject();
        params.put("type", joinType);
        params.put("alias", joinTableAlias);
        params.put("useJoinByCount", useJoinByCount);
        // Only type "join" is turned into a LEFT OUTER JOIN and traced further. Lower-casing lets
        // getShouldJoinTableAlias find " on " however the config spelled it. Other types are used
        // as written.
        if (joinType.equals("join")) {
            joinCondition = joinCondition.toLowerCase();
            String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
            if (shouldJoinTableAlias != null) {
                // The recursive call runs before this entry is added, so the table this join
                // depends on lands earlier in the array. Its join clause is therefore written
                // first. For example, with c joining on b and b joining on base a, entries come
                // out as b, then c.
                putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, useJoinByCount);
            }
            params.put("value", ConfigUtil.parseKey(JoinTypeEnum.LEFT_OUT_JOIN.getValue() + " " + joinCondition));
        } else {
            params.put("value", joinCondition);
        }
        canJoinTableNameArray.put(params);
    }

    /**
     * The latest caller's useJoinByCount replaces the stored flag. When it is true, the table this
     * join depends on is also flagged and revisited, so the count SQL receives the whole chain and
     * not just its last link.
     */
    private static void updateJoinCondition(JSONArray canJoinTableNameArray, JSONObject joinTableNameObject, String joinTableAlias, String tableAliasName, boolean useJoinByCount) {
        JSONObject params = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
        assert params != null;
        params.put("useJoinByCount", useJoinByCount);
        if (!useJoinByCount) {
            return;
        }
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");
        if (!joinType.equals("join")) {
            return;
        }
        String joinCondition = joinObj.getString("value").toLowerCase();
        String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
        if (shouldJoinTableAlias == null) {
            return;
        }
        params = getCanJoinTableItem(canJoinTableNameArray, shouldJoinTableAlias);
        assert params != null;
        params.put("useJoinByCount", true);
        putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
    }

    /**
     * 获取已经连接的表项
     *
     * @param canJoinTableNameArray 已经连接的表项
     * @param alias                 需要判断的别名
     */
    private static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameArray, String alias) {
        // The first entry whose alias matches wins. Every element is cast to JSONObject, and null
        // means the alias is not joined yet.
        for (Object itemObject : canJoinTableNameArray) {
            JSONObject item = (JSONObject) itemObject;
            if (item.getString("alias").equals(alias)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 获取应该连接的表别名
     *
     * @param joinTableAlias 根据该表别为基准点找下一个表名，方便追溯
     * @param tableAliasName 原表别名
     * @param joinCondition  JOIN条件
     */
    private static String getShouldJoinTableAlias(String joinTableAlias, String tableAliasName, String joinCondition) {
        // The ON part is expected to look like "x.col = y.col". For "t_c c on c.bid = b.id",
        // firstAlias is "c" and secondAlias is "b", the text between the last "=" and the last
        // ".". With joinTableAlias "c", the result is "b".
        String onCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        String firstAlias = onCondition.substring(0, onCondition.indexOf("."));
        String secondAlias = onCondition.substring(onCondition.lastIndexOf("=") + 1, onCondition.lastIndexOf(".")).trim();
        // 已连接到原表时无需继续追溯
        if (firstAlias.equals(tableAliasName) || secondAlias.equals(tableAliasName)) {
            return null;
        }
        return firstAlias.equals(joinTableAlias) ? secondAlias : firstAlias;
    }

    /**
     * 根据条件创建查询语句
     */
    private static void appendConditionByType(StringBuilder condition,
                                              JSONObject queryParams,
                                              String key,
                                              String realKey,
                                              String value,
                                              DbType dbType) {
        // An unknown query type is rejected with a 400 before any text is appended.
        String queryTypeStr = queryParams.getString("queryType");
        if (!QueryTypeEnum.is(queryTypeStr)) {
            throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr, 400);
        }
        QueryTypeEnum queryType = QueryTypeEnum.toType(queryTypeStr);
        // 转义单引号（MySQL 类数据库还需转义反斜杠），防止值跳出字符串字面量
        String safeValue = escapeBackslash(value, dbType).replace("'", "''");
        switch (queryType) {
            case EQUALS, NO_EQUALS, LESS_THAN, LESS_THAN_EQUALS, GREATER_THAN, GREATER_THAN_EQUALS -> {
                String mark = queryType.getValue();
                // The value "null" in any case turns every comparison into IS NULL, except
                // NO_EQUALS, which becomes IS NOT NULL. For example, EQUALS with "NULL" gives "AND
                // a.x IS NULL".
                if (DEFAULT_NULL_VALUE.equalsIgnoreCase(value)) {
                    condition.append("\n\tAND ").append(realKey).append(queryType == QueryTypeEnum.NO_EQUALS ? " IS NOT NULL" : " IS NULL");
                } else {
                    // Values are always quoted, even numbers. For example, GREATER_THAN with 5
                    // produces "AND a.age > '5'" when the enum's value is ">".
                    condition.append("\n\tAND ").append(realKey).append(" ").append(mark).append(" '").append(safeValue).append("'");
                }
            }
            // INNER_LIKE matches anywhere, LEFT_LIKE matches values ending with the input, and
            // RIGHT_LIKE matches values starting with it.
            case INNER_LIKE -> condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(safeValue).append("%'");
            case LEFT_LIKE -> condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(safeValue).append("'");
            case RIGHT_LIKE -> condition.append("\n\tAND ").append(realKey).append(" LIKE '").append(safeValue).append("%'");
            case IN -> {
                // A value wrapped in brackets is read as a JSON array. Anything else is split on
                // commas and the whitespace around them, so "a, b,c" becomes ["a","b","c"]. Either
                // array is handed to CommonTools.union, and its result goes between the
                // parentheses.
                if (value.startsWith("[") && value.endsWith("]")) {
                    value = CommonTools.union(JsonTools.parseArray(value));
                } else {
                    // 非JSON数组的值按逗号分隔的值列表处理，各值同样加引号转义
                    value = CommonTools.union(new JSONArray(value.split("\\s*,\\s*")));
                }
                condition.append("\n\tAND ").append(realKey).append(" IN (").append(escapeBackslash(value, dbType)).append(")");
            }
            // Same value handling as IN, written as NOT IN.
            case NOT_IN -> {
                if (value.startsWith("[") && value.endsWith("]")) {
                    value = CommonTools.union(JsonTools.parseArray(value));
                } else {
                    // 非JSON数组的值按逗号分隔的值列表处理，各值同样加引号转义
                    value = CommonTools.union(new JSONArray(value.split("\\s*,\\s*")));
                }
                condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(escapeBackslash(value, dbType)).append(")");
            }
            case BETWEEN -> {
                // Expects a JSON array text and uses its first two elements as the bounds.
                JSONArray array = new JSONArray(value);
                String beginValue = array.get(0).toString();
                String endValue = array.get(1).toString();
                try {
                    // If a bound does not parse as a date, DateUtil throws DateException and both
                    // bounds go to the catch branch. beginValue may already hold its normalized
                    // form by then.
                    beginValue = DateUtil.parse(beginValue).toString();
                    endValue = DateUtil.parse(endValue).toString();
                    if (DbType.oracle == dbType) {
                        // On Oracle, a normalized value of at most 10 characters is treated as
                        // date-only and gets the yyyy-MM-dd mask. Longer values get the date-time
                        // mask.
                        if (beginValue.length() <= 10) {
                            beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd')";
                            endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd')";
                        } else {
                            beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                            endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                        }
                    } else {
                        beginValue = "'" + beginValue + "'";
                        endValue = "'" + endValue + "'";
                    }
                } catch (DateException e) {
                    beginValue = "'" + escapeBackslash(beginValue, dbType).replace("'", "''") + "'";
                    endValue = "'" + escapeBackslash(endValue, dbType).replace("'", "''") + "'";
                }
                condition.append("\n\tAND ").append(realKey).append(" BETWEEN ").append(beginValue).append(" AND ").append(endValue);
            }
            // Reached only by enum constants not listed in the cases above.
            default -> throw new ServiceException("不支持的查询类型：" + queryType.getValue(), 400);
        }
    }

    /**
     * 转义值中的反斜杠：MySQL 类数据库（H2 除外）在字符串字面量中把反斜杠当作转义符
     */
    private static String escapeBackslash(String value, DbType dbType) {
        // For example, a\b becomes a\\b on MySQL-type types other than H2 and is unchanged
        // everywhere else.
        return JdbcUtils.isMysqlDbType(dbType) && DbType.h2 != dbType ? value.replace("\\", "\\\\") : value;
    }

    /**
     * 拼接查询条件和连接表达式
     *
     * @param querySql        查询SQL
     * @param countSql        计数SQL
     * @param queryParamsMap  查询参数映射
     * @param params          查询参数
     */
    private static void appendWhereAndJoinCondition(StringBuilder querySql,
                                                    StringBuilder countSql,
                                                    JSONObject queryParamsMap,
                                                    JSONObject params) {
        // The array returned here is the one stored in queryParamsMap, so joins added during
        // filtering are written into that map.
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        JSONArray canJoinTableNameArray = queryParamsMap.getJSONArray("canJoinTableNameArray");
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        String conditionStr = queryParamsMap.getString("condition");
        // When queryBeforeAggSql is present, filters without column config are skipped instead of
        // rejected.
        boolean skipCheck = queryParamsMap.has("queryBeforeAggSql");
        String whereConditionStr = getConditionValue(
                queryParamsMap.getJSONObject("selectColumn"),
                params,
                tableAliasName,
                joinTableNameObject,
                canJoinTableNameArray,
                conditionStr,
                skipCheck);
        // 拼接 JOIN 条件
        canJoinTableNameArray.forEach(item -> {
            JSONObject joinObject = (JSONObject) item;
            String condition = joinObject.getString("value");
            querySql.append("\n\t").append(condition);
            if (joinObject.getBoolean("useJoinByCount")) {
                countSql.append("\n\t").append(condition);
            }
        });
        // Both statements get the same WHERE text, so their filtering matches.
        querySql.append("\nWHERE ").append(whereConditionStr);
        countSql.append("\nWHERE ").append(whereConditionStr);
    }

    /**
     * 拼接排序条件
     *
     * @param querySql        查询 SQL 字符串
     * @param queryParamsMap  查询参数映射
     * @param sort            排序字段
     * @param orderBy         排序方式
     */
    private static void appendOrderBy(StringBuilder querySql, JSONObject queryParamsMap, String sort, String orderBy) {
        String orderByStr;
        // Without a sort field, the config's default orderBy is used as written and orderBy is
        // ignored.
        if (sort == null) {
            orderByStr = queryParamsMap.getString("orderBy");
        } else {
            // Field names are normalized the same way as filter keys. For example, "a_name"
            // becomes "a.name". The field must exist in selectColumn, or getJSONObject throws.
            if (sort.indexOf('.') == -1 || sort.startsWith("$_")) {
                sort = sort.replaceFirst("_", ".");
            }
            JSONObject queryParams = queryParamsMap.getJSONObject("selectColumn").getJSONObject(sort);
            Tuple tuple = getRealKeyAndTableAlias(queryParams, sort);
            String realKey = tuple.get(0);
            // Only "descend" adds DESC. Any other value, including null, leaves the database's
            // default ascending order.
            orderByStr = Optional.ofNullable(orderBy).filter(order -> "descend".equals(order)).map(ignored -> realKey + " DESC").orElse(realKey);
        }
        querySql.append("\nORDER BY ").append(orderByStr);
    }

    /**
     * 获取条件值
     *
     * @param queryMap          查询参数映射
     * @param params            查询参数
     * @param tableAliasName    表别名
     * @param joinTableNameObject  连接表信息
     * @param canJoinTableNameArray 可连接表信息
     * @param conditionStr      原始的查询条件
     */
    public static String getConditionValue(JSONObject queryMap,
                                           JSONObject params,
                                           String tableAliasName,
                                           JSONObject joinTableNameObject,
                                           JSONArray canJoinTableNameArray,
                                           String conditionStr) {
        // Runs with skipCheck false, so any filter field without column config is rejected.
        return getConditionValue(queryMap, params, tableAliasName, joinTableNameObject, canJoinTableNameArray, conditionStr, false);
    }

    /**
     * 获取条件值
     *
     * @param queryMap          查询参数映射
     * @param params            查询参数
     * @param tableAliasName    表别名
     * @param joinTableNameObject  连接表信息
     * @param canJoinTableNameArray 可连接表信息
     * @param conditionStr      原始的查询条件
     * @param skipCheck         是否跳过异常检查
     */
    private static String getConditionValue(JSONObject queryMap,
                                            JSONObject params,
                                            String tableAliasName,
                                            JSONObject joinTableNameObject,
                                            JSONArray canJoinTableNameArray,
                                            String conditionStr,
                                            boolean skipCheck) {
        // The current data source decides the backslash escaping and the BETWEEN date format.
        DbType dbType = DynamicDataSource.getDbType();
        // Each filter is appended as a new "\n\tAND" line after the base condition text.
        StringBuilder condition = new StringBuilder(conditionStr);

        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A JSON null becomes the text "null", which the comparison types turn into IS NULL.
            String value = String.valueOf(params.get(key));
            // An empty value or the DEFAULT_ALL_VALUE marker means the field is not filtered.
            if (value.isEmpty() || DEFAULT_ALL_VALUE.equals(value)) {
                continue;
            }
            // Only the first underscore is replaced, and only when the key has no dot or starts
            // with "$_". For example, "b_first_name" becomes "b.first_name", "$_code" becomes
            // "$.code", and "a.name" stays as it is.
            if (key.indexOf('.') == -1 || key.startsWith("$_")) {
                key = key.replaceFirst("_", ".");
            }

            if (!queryMap.has(key)) {
                if (skipCheck) {
                    continue;
                }
                throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息", 400);
            }

            JSONObject queryParams = queryMap.getJSONObject(key);
            Tuple tuple = getRealKeyAndTableAlias(queryParams, key);

            // 根据条件类型添加相应的查询条件
            appendConditionByType(condition, queryParams, key, tuple.get(0), value, dbType);

            // 处理表关联
            putJoinCondition(tuple.get(1), tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
        }
        return condition.toString();
    }

    /**
     * Returns the column expression and the alias before its first dot. The configured key must
     * contain a dot, or substring throws.
     */
    private static Tuple getRealKeyAndTableAlias(JSONObject queryParams, String key) {
        if (key.indexOf('.') == -1 || key.startsWith("$_")) {
            key = key.replaceFirst("_", ".");
        }
        String realKey = queryParams.getString("key");
        String tableAlias = realKey.substring(0, realKey.indexOf('.'));

        // 字符串常量处理
        if (tableAlias.equals("$")) {
            String[] splitKeyArray = key.split(" ");
            realKey = splitKeyArray[0].substring(2);
        }
        realKey = ConfigUtil.parseKey(realKey);
        return new Tuple(realKey, tableAlias);
    }

    /**
     * Returns the trimmed text between the first startKeyword and the next endKeyword after it.
     * For example, "SELECT a.id FROM t a\nWHERE 1=1" with SELECT and FROM gives "a.id". If
     * endKeyword is absent, substring throws StringIndexOutOfBoundsException.
     */
    private static String extractSqlPart(String sql, String startKeyword, String endKeyword) {
        int startIndex = sql.indexOf(startKeyword) + startKeyword.length();
        int endIndex = sql.indexOf(endKeyword, startIndex);
        return sql.substring(startIndex, endIndex).trim();
    }

}
