/*
 * Runs one SQL statement with positional parameters on a connection taken from App and converts
 * the results to JSON. Each instance holds the SQL and its parameter list; create(), update() and
 * list() each open and close their own connection, and read(), search() and query() build on
 * list(). Writes run inside an explicit transaction that is committed or rolled back before
 * auto-commit is restored, and every failure is rethrown as an SQLException wrapping the cause.
 * When the log.database setting is true, the constructor prints the SQL and parameters.
 */
package com.selleto.square.database;

import com.selleto.square.App;
import com.selleto.square.utils.DateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database {

    private String sql;
    private List<Object> params;

    public static JSONArray list(String sql) throws Exception {
        Database db = new Database(sql);
        return db.list();
    }

    public Database(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;

        JSONObject conf = App.getInstance().getConf();
        // If a "log" object exists, getBoolean throws when "database" is missing or not a boolean
        // value, so construction fails.
        if (conf.has("log") && conf.getJSONObject("log").getBoolean("database")) {
            System.out.println();
            System.out.println("-- " + DateUtils.now());
            System.out.println();
            System.out.println(sql);
            System.out.println(params);
            System.out.println();
        }
    }

    public Database(String sql) {
        this(sql, new ArrayList<Object>());
    }

    public Number create() throws Exception {
        // A normal return always carries the first generated key.
        Long insertedId = null;
        try (Connection connection = App.getInstance().getConnection()) {
            connection.setAutoCommit(false); // Disable auto-commit mode

            // RETURN_GENERATED_KEYS lets the driver report the new row's key; only the first
            // column of the first key row is read.
            try (PreparedStatement insertStatement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                setParameters(insertStatement, params);
                insertStatement.executeUpdate();

                try (ResultSet generatedKeys = insertStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        insertedId = generatedKeys.getLong(1);
                        connection.commit(); // Commit if successful and ID is obtained
                    } else {
                        connection.rollback(); // Rollback if ID is not obtained
                        // This exception is caught by the catch below, which rolls back again, and
                        // then wrapped as "Error during insert operation".
                        throw new SQLException("No ID obtained.");
                    }
                }
            } catch (Exception e) {
                connection.rollback(); // Rollback on exception
                throw e;
            } finally {
                // Runs before the connection is closed, so it is handed back with auto-commit on.
                connection.setAutoCommit(true); // Reset auto-commit mode
            }
        } catch (Exception e) {
            throw new SQLException("Error during insert operation", e);
        }
        return insertedId;
    }

    public JSONObject read() throws SQLException {
        JSONArray items = list();
        if (items.length() > 0) {
            // Only the first row is returned; an empty result gives an empty object, never null.
            return items.getJSONObject(0);
        } else {
            return new JSONObject();
        }
    }

    public int update() throws SQLException {
        int rowsAffected = 0;
        try {
            try (Connection connection = App.getInstance().getConnection()) {
                connection.setAutoCommit(false); // Disable auto-commit mode
                try (PreparedStatement updateStatement = connection.prepareStatement(sql)) {
                    setParameters(updateStatement, params);
                    // The result is the number of rows the driver reports as affected.
                    rowsAffected = updateStatement.executeUpdate();
                    connection.commit(); // Commit if the update is successful
                } catch (Exception e) {
                    connection.rollback(); // Rollback in case of exception
                    throw e;
                } finally {
                    connection.setAutoCommit(true); // Restore auto-commit mode
                }
            }
        } catch (Exception e) {
            throw new SQLException("Error during update operation", e);
        }
        return rowsAffected;
    }

    public JSONArray list() throws SQLException {
        JSONArray array = new JSONArray();
        try (Connection connection = App.getInstance().getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            setParameters(preparedStatement, params);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                int columnCount = resultSetMetaData.getColumnCount();

                while (resultSet.next()) {
                    JSONObject json = new JSONObject();
                    for (int i = 1; i <= columnCount; i++) {
                        // getColumnLabel honours SQL aliases, so a column selected "AS x" becomes
                        // key x.
                        String columnName = resultSetMetaData.getColumnLabel(i);
                        try {
                            Object value = resultSet.getObject(i);
                            if (value instanceof Timestamp) {
                                // Timestamps become UTC strings in yyyy-MM-dd HH:mm:ss form; other
                                // values go in as the driver returns them.
                                value = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC")).format(((Timestamp) value).toInstant());
                            }
                            // JSONObject.put with a null value removes the key, so NULL columns
                            // are absent from the row object.
                            json.put(columnName, value);
                        } catch (Exception e) {
                            // A column that cannot be read fails the whole call.
                            throw new SQLException("Cannot read column " + columnName, e);
                        }
                    }
                    // A row whose columns are all NULL is dropped, so the list can be shorter than
                    // the result set.
                    if (!json.isEmpty()) {
                        array.put(json);
                    }
                }
            }
        } catch (Exception e) {
            throw new SQLException("Error during read operation", e);
        }
        return array;
    }

    public JSONArray search() throws SQLException {
        return list();
    }

    private void setParameters(PreparedStatement preparedStatement, List<Object> params) throws SQLException {
        // JDBC parameters are 1-based; values bind in list order to the "?" marks.
        int index = 1;
        for (Object value : params) {
            preparedStatement.setObject(index++, value);
        }
    }

    public JSONObject query(boolean byId) throws SQLException {
        // The elapsed milliseconds cover the whole list() call, including opening the connection.
        Timestamp t0 = DateUtils.now();
        JSONObject data = new JSONObject();
        JSONArray items = list();
        // By id, the first row goes under "item" and is omitted when there is none; otherwise all
        // rows go under "items".
        if (byId) {
            if (items.length() > 0) {
                data.put("item", items.getJSONObject(0));
            }
        } else {
            data.put("items", items);
        }
        data.put("time", DateUtils.now().getTime() - t0.getTime());
        return data;
    }
}
