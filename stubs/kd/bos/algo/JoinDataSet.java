// Stand-in for the host platform: an inner join of two DataSets on one field each.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftSelect, String[] rightSelect) {
        this.leftSelect = leftSelect;
        this.rightSelect = rightSelect;
        return this;
    }

    public DataSet finish() {
        List<Row> rows = new ArrayList<>();
        for (Row leftRow : left) {
            for (Row rightRow : right) {
                if (Objects.equals(leftRow.get(leftField), rightRow.get(rightField))) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String field : leftSelect) {
                        values.put(field, leftRow.get(field));
                    }
                    for (String field : rightSelect) {
                        values.put(field, rightRow.get(field));
                    }
                    rows.add(new Row(values));
                }
            }
        }
        return new DataSet(Stream.concat(Stream.of(leftSelect), Stream.of(rightSelect)).toArray(String[]::new), rows);
    }
}
