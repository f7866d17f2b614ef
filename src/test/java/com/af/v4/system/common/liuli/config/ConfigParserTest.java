/*
 * Each case loads the user_crud form and may edit it. It precompiles the form with
 * ConfigParser.build(CRUD_FORM).parse, then passes the resulting queryParamsMap, request params,
 * sort and order to SQLParserUtil.getSingleStyleQuerySQL. Request params are keyed by column name
 * with the dot replaced by an underscore, so u.f_name is sent as u_f_name. The SQL dialect follows
 * the spring.datasource.url system property, so every test that sets it clears it in finally;
 * otherwise later tests would get escaped or TO_DATE output.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 配置预编译（ConfigParser）与增删改查表单查询SQL（SQLParserUtil）的测试
 */
@SpringBootTest
class ConfigParserTest {
    // 计数SQL与查询SQL中连接部门表、公司表的部分
    private static final String JOIN_DEPT = "\n\tLEFT OUTER JOIN t_dept d on d.id = u.f_dept_id";
    /**
     * Both joins start with a newline and a tab because that is how they are appended after the
     * main table in tableName; deptAndCompanyJoins trims them to match the stored join values.
     */
    private static final String JOIN_COMPANY = "\n\tLEFT OUTER JOIN t_company c on c.id = d.f_company_id";

    /**
     * 示例数据中的用户表单：列分属用户表 u、部门表 d、公司表 c，公司表经部门表连接到用户表
     */
    private static JSONObject form() throws IOException {
        // The path is relative to the working directory, so the tests must run from the project
        // root. The file is read again on every call, so a test that edits the form cannot affect
        // another test.
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs/liuli-configs.json")));
        return (JSONObject) data.query("/af/af-demo/test/configs/user_crud/content");
    }

    /**
     * 预编译表单，并按查询参数生成SQL
     */
    private static JSONObject query(JSONObject form, JSONObject params, String sort, String orderBy) {
        // Precompiling happens on every call, so form edits made by the caller, such as a changed
        // queryType or a removed join, take effect.
        JSONObject queryParamsMap = ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(form).getJSONObject("queryParamsMap");
        return SQLParserUtil.getSingleStyleQuerySQL(queryParamsMap, params, sort, orderBy);
    }

    /**
     * 姓名列取给定的查询类型，按给定值查询得到的条件
     */
    private static String condition(String queryType, Object value) throws IOException {
        JSONObject form = form();
        // Column 0 is u.f_name. countCondition is returned because it holds only the WHERE body;
        // condition also carries the ORDER BY.
        form.getJSONArray("column").getJSONObject(0).put("queryType", queryType);
        return query(form, new JSONObject().put("u_f_name", value), null, null).getString("countCondition");
    }

    /**
     * 连接部门表、公司表的两项，两者是否用于计数SQL相同
     */
    private static JSONArray deptAndCompanyJoins(boolean useJoinByCount) {
        // The org.json parser accepts single quotes and unquoted keys. The order d then c matters
        // because JSONArray.similar compares element by element.
        return new JSONArray("[{type: 'join', alias: 'd', useJoinByCount: " + useJoinByCount + ", value: '" + JOIN_DEPT.trim() + "'},"
                + "{type: 'join', alias: 'c', useJoinByCount: " + useJoinByCount + ", value: '" + JOIN_COMPANY.trim() + "'}]");
    }

    @Test
    void buildsTheParserOfEachType() throws IOException {
        for (LiuLiConfigTypeEnum type : LiuLiConfigTypeEnum.values()) {
            ConfigParser parser = ConfigParser.build(type);
            // CRUD_FORM is left out of the identity check: its parse builds queryParamsMap from a
            // real form, while every other type must return the very same object.
            assertEquals(type, parser.getType());
            JSONObject config = new JSONObject().put("value", 1);
            if (type != LiuLiConfigTypeEnum.CRUD_FORM) {
                assertSame(config, parser.parse(config));
            }
        }
        // Type names match without regard to case, and an unknown name falls back to JSON.
        assertEquals(LiuLiConfigTypeEnum.WORK_FLOW, LiuLiConfigTypeEnum.toType("work_flow"));
        assertEquals(LiuLiConfigTypeEnum.JSON, LiuLiConfigTypeEnum.toType("未知类型"));

        JSONObject map = ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(form()).getJSONObject("queryParamsMap");
        // At precompile time the SQL holds only the base table; joins, WHERE and ORDER BY are
        // added per query by getSingleStyleQuerySQL.
        assertEquals("SELECT u.f_name AS u_f_name, u.f_age AS u_f_age, u.f_state AS u_f_state, u.f_create_date AS u_f_create_date, "
                + "d.f_dept_name AS d_f_dept_name, c.f_company_name AS c_f_company_name FROM t_user u", map.getString("querySql"));
        assertEquals("SELECT COUNT(0) FROM t_user u", map.getString("countSql"));
        assertEquals("u", map.getString("tableAliasName"));
        assertEquals("=", map.getJSONObject("selectColumn").getJSONObject("c.f_company_name").getString("queryType"));
        // 查询列所在的表按连接顺序排列，计数SQL暂不需要
        assertTrue(deptAndCompanyJoins(false).similar(map.getJSONArray("canJoinTableNameArray")));
        // The form's default condition and order are kept apart from the SQL, so each query can
        // add its own filters before them.
        assertEquals("u.f_delete = 0", map.getString("condition"));
        assertEquals("u.id DESC", map.getString("orderBy"));
    }

    @Test
    void comparisonsNullAndLike() throws IOException {
        for (String mark : new String[]{"=", "!=", "<", "<=", ">", ">="}) {
            // A single quote inside a value is doubled, so O'Neil becomes 'O''Neil' for every
            // comparison operator.
            assertEquals("u.f_delete = 0\n\tAND u.f_name " + mark + " 'O''Neil'", condition(mark, "O'Neil"));
        }
        // The literal string "null" is not quoted: with = it gives IS NULL, and with != it gives
        // IS NOT NULL.
        assertEquals("u.f_delete = 0\n\tAND u.f_name IS NULL", condition("=", "null"));
        assertEquals("u.f_delete = 0\n\tAND u.f_name IS NOT NULL", condition("!=", "null"));
        // The three like types put % on both sides, on the left only, or on the right only.
        assertEquals("u.f_delete = 0\n\tAND u.f_name LIKE '%张%'", condition("%like%", "张"));
        assertEquals("u.f_delete = 0\n\tAND u.f_name LIKE '%张'", condition("%like", "张"));
        assertEquals("u.f_delete = 0\n\tAND u.f_name LIKE '张%'", condition("like%", "张"));
    }

    @Test
    void inAndNotIn() throws IOException {
        // An IN value can be a JSONArray, a string that parses as a JSON array, or a plain string
        // that is split on commas; with "1, 2" each part is trimmed and gives ('1','2').
        assertEquals("u.f_delete = 0\n\tAND u.f_name IN ('a','b')", condition("in", new JSONArray().put("a").put("b")));
        assertEquals("u.f_delete = 0\n\tAND u.f_name NOT IN ('a')", condition("not in", "[\"a\"]"));
        // 非JSON数组的值按逗号分隔，各值同样加引号转义
        assertEquals("u.f_delete = 0\n\tAND u.f_name IN ('1','2')", condition("in", "1, 2"));
        assertEquals("u.f_delete = 0\n\tAND u.f_name NOT IN ('O''Neil')", condition("not in", "O'Neil"));
    }

    @Test
    void escapesBackslashesOnlyForMySQL() throws IOException {
        // The Java literal is C:\temp\. By default backslashes pass through unchanged; with a
        // MySQL JDBC URL each one is doubled, in IN lists too.
        assertEquals("u.f_delete = 0\n\tAND u.f_name = 'C:\\temp\\'", condition("=", "C:\\temp\\"));
        System.setProperty("spring.datasource.url", "jdbc:mysql://localhost:3306/demo");
        try {
            assertEquals("u.f_delete = 0\n\tAND u.f_name = 'C:\\\\temp\\\\'", condition("=", "C:\\temp\\"));
            assertEquals("u.f_delete = 0\n\tAND u.f_name IN ('C:\\\\temp\\\\')", condition("in", new JSONArray().put("C:\\temp\\")));
        } finally {
            System.clearProperty("spring.datasource.url");
        }
    }

    @Test
    void skipsAllAndEmptyValues() throws IOException {
        JSONObject form = form();
        // The form's condition is removed so the base becomes 1=1. The value 全部 and an empty
        // string both add no filter, so the condition stays 1=1.
        form.remove("condition");
        JSONObject params = new JSONObject().put("u_f_name", "全部").put("u_f_age", "");
        assertEquals("1=1", query(form, params, null, null).getString("countCondition"));
    }

    @Test
    void joinsWhatTheColumnsAndConditionsNeed() throws IOException {
        // The query SQL always joins every table its columns need. The count SQL joins only what
        // the conditions need, so a filter on u alone keeps countTableName bare.
        JSONObject byAge = query(form(), new JSONObject().put("u_f_age", 18), null, null);
        assertEquals("u.f_name AS u_f_name, u.f_age AS u_f_age, u.f_state AS u_f_state, u.f_create_date AS u_f_create_date, "
                + "d.f_dept_name AS d_f_dept_name, c.f_company_name AS c_f_company_name", byAge.getString("items"));
        assertEquals("t_user u" + JOIN_DEPT + JOIN_COMPANY, byAge.getString("tableName"));
        assertEquals("COUNT(0)", byAge.getString("countItems"));
        assertEquals("t_user u", byAge.getString("countTableName"));
        // The age column's queryType is >=, so 18 becomes >= '18', and the number is quoted like a
        // string.
        assertEquals("SELECT COUNT(0) FROM t_user u\nWHERE u.f_delete = 0\n\tAND u.f_age >= '18'", byAge.getString("countSql"));
        // 公司表的条件要求计数SQL连接公司表，以及它所经过的部门表
        JSONObject byCompany = query(form(), new JSONObject().put("c_f_company_name", "奥枫"), null, null);
        assertEquals("t_user u" + JOIN_DEPT + JOIN_COMPANY, byCompany.getString("countTableName"));
        // The condition field ends with the form's default ORDER BY, while countCondition has no
        // ORDER BY.
        assertEquals("u.f_delete = 0\n\tAND c.f_company_name = '奥枫'\nORDER BY u.id DESC", byCompany.getString("condition"));
    }

    @Test
    void publicPartsForCallers() throws IOException {
        JSONObject joinTableNameObject = form().getJSONObject("joinTableNameObject");
        // Each queryMap entry holds the qualified column as key together with its queryType.
        JSONObject queryMap = new JSONObject().put("c.f_company_name", new JSONObject().put("key", "c.f_company_name").put("queryType", "="));
        JSONArray canJoinTableNameArray = new JSONArray();
        // getConditionValue appends to the base it is given, here 1=1, and records the joins the
        // condition needs in the array passed in.
        assertEquals("1=1\n\tAND c.f_company_name = '奥枫'", SQLParserUtil.getConditionValue(queryMap,
                new JSONObject().put("c_f_company_name", "奥枫"), "u", joinTableNameObject, canJoinTableNameArray, "1=1"));
        // 新连接的公司表先带上部门表，两者计数SQL都需要
        assertTrue(deptAndCompanyJoins(true).similar(canJoinTableNameArray));
        // 原表与常量表不连接，非 join 类型的连接原样使用
        SQLParserUtil.putJoinCondition("u", "u", joinTableNameObject, canJoinTableNameArray, true);
        // Neither call adds anything: u is the main table and $ is skipped, which the count of 3
        // below confirms.
        SQLParserUtil.putJoinCondition("$", "u", joinTableNameObject, canJoinTableNameArray, true);
        joinTableNameObject.put("r", new JSONObject().put("type", "sql").put("value", "INNER JOIN t_role r ON r.id = u.f_role_id"));
        // A join of type sql is added with its value unchanged.
        SQLParserUtil.putJoinCondition("r", "u", joinTableNameObject, canJoinTableNameArray, false);
        assertEquals(3, canJoinTableNameArray.length());
        assertEquals("INNER JOIN t_role r ON r.id = u.f_role_id", canJoinTableNameArray.getJSONObject(2).getString("value"));
    }

    @Test
    void ordersBySortOrTheFormsDefault() throws IOException {
        // Without a sort the form's ORDER BY is used. A sort field is converted back from u_f_age
        // to u.f_age; descend adds DESC, and ascend adds no suffix.
        assertTrue(query(form(), new JSONObject(), null, null).getString("querySql").endsWith("\nWHERE u.f_delete = 0\nORDER BY u.id DESC"));
        assertTrue(query(form(), new JSONObject(), "u_f_age", "descend").getString("querySql").endsWith("\nORDER BY u.f_age DESC"));
        assertTrue(query(form(), new JSONObject(), "d_f_dept_name", "ascend").getString("querySql").endsWith("\nORDER BY d.f_dept_name"));
    }

    @Test
    void betweenDatesOtherValuesAndOracle() throws IOException {
        JSONArray dates = new JSONArray().put("2024-01-01").put("2024-01-31 23:59:59");
        // A bare date gets 00:00:00 appended, while a value that already has a time keeps it.
        // Numbers are quoted as strings.
        assertEquals("u.f_delete = 0\n\tAND u.f_name BETWEEN '2024-01-01 00:00:00' AND '2024-01-31 23:59:59'", condition("between", dates));
        assertEquals("u.f_delete = 0\n\tAND u.f_name BETWEEN '1' AND '10'", condition("between", new JSONArray().put(1).put(10)));
        System.setProperty("spring.datasource.url", "jdbc:oracle:thin:@127.0.0.1:1521:orcl");
        try {
            // With an Oracle JDBC URL each date bound is wrapped in TO_DATE with a 24-hour format.
            assertEquals("u.f_delete = 0\n\tAND u.f_name BETWEEN TO_DATE('2024-01-01 00:00:00', 'yyyy-MM-dd HH24:mi:ss')"
                    + " AND TO_DATE('2024-01-31 23:59:59', 'yyyy-MM-dd HH24:mi:ss')", condition("between", dates));
        } finally {
            System.clearProperty("spring.datasource.url");
        }
    }

    @Test
    void rejectsBadInput() throws IOException {
        // A param with no matching column, an unknown queryType, and a column whose table alias
        // has no join definition each throw ServiceException naming the problem.
        ServiceException e = assertThrows(ServiceException.class, () -> query(form(), new JSONObject().put("u_f_phone", "1"), null, null));
        assertTrue(e.getMessage().contains("[u.f_phone]"));
        e = assertThrows(ServiceException.class, () -> condition("约等于", "1"));
        assertTrue(e.getMessage().endsWith("约等于"));
        JSONObject form = form();
        form.getJSONObject("joinTableNameObject").remove("d");
        e = assertThrows(ServiceException.class, () -> ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(form));
        assertTrue(e.getMessage().contains("[d]"));
    }
}
