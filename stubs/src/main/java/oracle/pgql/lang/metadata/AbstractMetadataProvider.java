// Replaces part of Oracle's PGQL library: the base type of the metadata provider handed to Pgql.parse.
// The stand-in parser asks it only for the property names it needs to expand n.* in SELECT.
package oracle.pgql.lang.metadata;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.SchemaQualifiedName;

public abstract class AbstractMetadataProvider {

  public AbstractMetadataProvider() {
  }

  /**
   * @param graphName the graph, null for the default graph
   * @param vertex vertex labels if true, else edge labels
   * @param labels the label names, empty for all labels of that kind
   * @return the property names of those labels (no duplicates), null if the graph's metadata is not available
   */
  public abstract List<String> getPropertyNames(SchemaQualifiedName graphName, boolean vertex, Set<String> labels);
}
