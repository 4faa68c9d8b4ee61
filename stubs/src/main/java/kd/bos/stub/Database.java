// Part of the platform stand-in: the platform's database, an in-memory H2 database reached through JDBC.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * The project's SQL runs as written; the one platform form that H2 lacks, "IF NOT EXISTS (SELECT ...)
 * statement", is carried out here: the check runs, then the statement. It starts with the platform's tables
 * of schema.sql; an entity whose metadata names its "table" (and "columns": field to column) has there a row
 * per store record, an entry row's fid its bill's.
 */
public final class Database {
    private static final String URL = "jdbc:h2:mem:kdstub;DB_CLOSE_DELAY=-1";
    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\((SELECT .*?)\\)\\s*((?:CREATE|INSERT|ALTER|UPDATE|DELETE)\\b.*)$");
    private static Connection connection;

    private Database() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                reset();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table of the database and creates the platform's tables again (schema.sql). */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement();
                java.io.InputStream in = Database.class.getClassLoader().getResourceAsStream("schema.sql")) {
            st.execute("DROP ALL OBJECTS");
            runScript(new String(Meta.readAll(in), java.nio.charset.StandardCharsets.UTF_8));
        } catch (SQLException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the rows of a store record (null: deleted) to its entity's table and its entries' tables. */
    @SuppressWarnings("unchecked")
    static synchronized void write(String entity, Object id, Map<String, Object> rec) {
        JSONObject meta = Meta.form(Meta.entityOf(entity));
        if (meta == null || meta.getString("table") == null) {
            return;
        }
        DynamicObjectType type = Meta.type(entity);
        writeRows(meta, type, id, rec == null ? Collections.emptyList() : Collections.singletonList(rec));
        JSONObject entries = meta.getJSONObject("entries");
        for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            Object rows = rec == null ? null : rec.get(entry);
            writeRows(entries.getJSONObject(entry), ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType(),
                    id, rows == null ? Collections.emptyList() : (List<Object>) rows);
        }
    }

    /** Rows of fid and the "columns" (a field missing from a row takes its default; a yes/no is '1' / '0'). */
    @SuppressWarnings("unchecked")
    private static void writeRows(JSONObject meta, DynamicObjectType type, Object id, List<Object> rows) {
        String table = meta.getString("table");
        if (table == null) {
            return;
        }
        execute("DELETE FROM " + table + " WHERE fid = ?", new Object[] {id});
        JSONObject columns = meta.getJSONObject("columns") == null ? new JSONObject() : meta.getJSONObject("columns");
        for (Object r : rows) {
            Map<String, Object> row = (Map<String, Object>) r;
            StringBuilder names = new StringBuilder("fid");
            StringBuilder marks = new StringBuilder("?");
            List<Object> values = new ArrayList<>(Collections.singletonList(id));
            for (String field : columns.keySet()) {
                Object v = row.containsKey(field) ? row.get(field) : ((DynamicProperty) type.getProperty(field)).getDefaultValue();
                values.add(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
                names.append(", ").append(columns.getString(field));
                marks.append(", ?");
            }
            execute("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", values.toArray());
        }
    }

    /** Runs a script of statements separated by ";" at line ends; lines starting with "--" are comments. */
    public static void runScript(String script) {
        for (String stmt : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
            if (!stmt.trim().isEmpty()) {
                execute(stmt, new Object[0]);
            }
        }
    }

    private static String clean(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    public static synchronized int execute(String sql, Object[] params) {
        String s = clean(sql);
        Matcher m = IF_NOT_EXISTS.matcher(s);
        if (m.matches()) {
            if (!rows(m.group(1), new Object[0]).isEmpty()) {
                return 0;
            }
            s = m.group(2);
        }
        try (PreparedStatement ps = connection().prepareStatement(s)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + s + "]", e);
        }
    }

    public static synchronized int[] executeBatch(String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(clean(sql))) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a query and hands its result set to the handler. */
    public static synchronized <T> T query(String sql, Object[] params, Handler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(clean(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** A query's rows in memory, as a DataSet. */
    public static RowSet dataSet(String sql, Object[] params) {
        return query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.size()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return new RowSet(names, rows);
        });
    }

    private static List<Object[]> rows(String sql, Object[] params) {
        return query(sql, params, rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new Object[] {rs.getObject(1)});
            }
            return rows;
        });
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    /** Reads a result set. */
    @FunctionalInterface
    public interface Handler<T> {
        T handle(ResultSet rs) throws Exception;
    }
}
