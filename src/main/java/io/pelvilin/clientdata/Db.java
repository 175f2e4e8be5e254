/*
 * Runs parameterized SQL over one JDBC connection and maps result rows through a Row function
 * supplied by the caller. select, update and insert synchronize on the Db instance, so callers
 * sharing one Db never run statements concurrently. list and one build on select and turn
 * SQLException into IllegalStateException. Static helpers read nullable longs and convert
 * body-range lists to and from text.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.message.BodyRange;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Db {
    /**
     * Maps the current row of a result set; it is called once per row and must not move the
     * cursor.
     */
    public interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private final Connection connection;

    Db(Connection connection) {
        this.connection = connection;
    }

    /**
     * Collects every row in order. The statement and result set are closed on return or failure,
     * and SQLException propagates unchanged.
     */
    public synchronized <T> List<T> select(String sql, Row<T> row, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            List<T> answer = new ArrayList<>();
            while (rs.next()) {
                answer.add(row.map(rs));
            }
            return answer;
        }
    }

    public <T> List<T> list(String sql, Row<T> row, Object... args) {
        try {
            return select(sql, row, args);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the first row, or null when there are none; any further rows are read and dropped.
     */
    public <T> T one(String sql, Row<T> row, Object... args) {
        List<T> answer = list(sql, row, args);
        return answer.isEmpty() ? null : answer.get(0);
    }

    public synchronized void update(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * update and last_insert_rowid run under the same lock on the same connection, so no other
     * insert through this Db can slip between them and change the returned id. The monitor is
     * reentrant, so the nested synchronized calls do not block.
     */
    public synchronized long insert(String sql, Object... args) {
        update(sql, args);
        return one("SELECT last_insert_rowid()", rs -> rs.getLong(1));
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        // JDBC parameters are 1-based, so args[0] binds to the first '?'.
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    public static Long optLong(ResultSet rs, String column) throws SQLException {
        // getLong yields 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing
        // value.
        long v = rs.getLong(column);
        return rs.wasNull() ? null : v;
    }

    public static String encodeRanges(List<BodyRange> ranges) {
        // Each range becomes start,length,style,mention, and ranges are joined with ';'. For
        // example, BodyRange(0,5,BOLD,null) gives 0,5,BOLD, with an empty last field. A null list
        // stays null, and an empty list gives an empty string.
        return ranges == null ? null : ranges.stream().map(b -> b.start() + "," + b.length() + "," + b.style() + ","
                + (b.mentionAci() == null ? "" : b.mentionAci())).collect(Collectors.joining(";"));
    }

    public static List<BodyRange> decodeRanges(String s) {
        // The -1 limit keeps the trailing empty field, so 0,5,BOLD, still yields four parts and a
        // null mention. Null and empty input both decode to an empty list. Decoding relies on no
        // mention containing ',' or ';'.
        return s == null || s.isEmpty() ? List.of() : Arrays.stream(s.split(";")).map(p -> p.split(",", -1))
                .map(a -> new BodyRange(Integer.parseInt(a[0]), Integer.parseInt(a[1]), BodyRange.Style.valueOf(a[2]),
                        a[3].isEmpty() ? null : a[3])).toList();
    }
}
