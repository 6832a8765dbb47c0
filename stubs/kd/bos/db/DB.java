// Stand-in for the host platform: runs SQL on an in-memory H2 database, created from schema.sql on first use.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static final String URL = "jdbc:h2:mem:cal;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";

    static {
        execute(null, "RUNSCRIPT FROM 'classpath:schema.sql'");
    }

    /**
     * The route is ignored in this stub and every statement goes to its one H2 database; the
     * platform's DB uses the database the route names.
     */
    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection connection = DriverManager.getConnection(URL);
                PreparedStatement statement = prepare(connection, sql, params)) {
            statement.execute();
            return statement.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The algo key and route are ignored here as well.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (Connection connection = DriverManager.getConnection(URL);
                PreparedStatement statement = prepare(connection, sql.sql.toString(), sql.params.toArray());
                ResultSet resultSet = statement.executeQuery()) {
            String[] fields = new String[resultSet.getMetaData().getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = resultSet.getMetaData().getColumnLabel(i + 1);
            }
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    values.put(fields[i], resultSet.getObject(i + 1));
                }
                rows.add(new Row(values));
            }
            return new DataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }
}
