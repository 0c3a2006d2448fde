// Replaces part of Oracle's PGQL library: the labels and properties of an insertion. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.QueryExpression;

public abstract class AbstractInsertion implements Insertion {

  private final List<QueryExpression> labels;
  private final List<SetPropertyExpression> properties;

  protected AbstractInsertion(List<QueryExpression> labels, List<SetPropertyExpression> properties) {
    this.labels = labels == null ? new ArrayList<>() : new ArrayList<>(labels);
    this.properties = properties == null ? new ArrayList<>() : new ArrayList<>(properties);
  }

  /** The labels, as ConstStrings. */
  public List<QueryExpression> getLabels() { return labels; }
  public List<SetPropertyExpression> getProperties() { return properties; }

  protected String printLabelsAndProperties() {
    return (labels.isEmpty() ? "" : " LABELS ( " + labels.stream().map(l -> l instanceof QueryExpression.Constant.ConstString
        ? ((QueryExpression.Constant.ConstString) l).getValue() : String.valueOf(l)).collect(Collectors.joining(", ")) + " )")
        + (properties.isEmpty() ? "" : " PROPERTIES ( " + properties.stream().map(String::valueOf).collect(Collectors.joining(", ")) + " )");
  }
}
