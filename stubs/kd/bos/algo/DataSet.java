// Stand-in for the host platform: rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Row> rows;

    public DataSet(String[] fieldNames, List<Row> rows) {
        this.rowMeta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        // Rows can be iterated again and again in this stub, unlike the platform's DataSet, which
        // is read only once.
        return rows.iterator();
    }

    // The rows are held in memory, so closing has nothing to release.
    @Override
    public void close() {
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(rowMeta.getFieldNames(), all);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    public int count(String field, boolean distinct) {
        var values = rows.stream().map(row -> row.get(field)).filter(Objects::nonNull);
        return (int) (distinct ? values.distinct() : values).count();
    }
}
