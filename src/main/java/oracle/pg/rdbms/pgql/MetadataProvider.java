/*
 * Gives the PGQL parser the property names of vertex or edge labels. An unqualified or missing
 * graph name falls back to the connection's default schema and graph. When no graph is known, or
 * the graph is not a PG_VIEWS graph, the result is null; otherwise the names come from the cached
 * label metadata of the graph.
 */
package oracle.pg.rdbms.pgql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataCache;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.metadata.AbstractMetadataProvider;

/**
 * Graph metadata for the PGQL parser: the property names of the labels of PG_PGQL (PG view) graphs, from the metadata
 * cache.
 */
public class MetadataProvider extends AbstractMetadataProvider {

  private final PgqlConnection pgqlConn;
  private final PgViewMetadataCache metadataCache;

  public MetadataProvider(PgqlConnection pgqlConn, PgViewMetadataCache metadataCache) {
    this.pgqlConn = pgqlConn;
    this.metadataCache = metadataCache;
  }

  @Override
  public List<String> getPropertyNames(SchemaQualifiedName graphName, boolean vertex, Set<String> labels) {
    String schema = graphName != null && graphName.getSchemaName() != null ? graphName.getSchemaName() : pgqlConn.getSchema();
    String graph = graphName != null ? graphName.getName() : pgqlConn.getGraph();
    if (graph == null || PgqlUtils.getGraphType(pgqlConn.getJdbcConnection(), schema, graph, false) != GraphType.PG_VIEWS) {
      return null;
    }
    MetadataConnector mc = metadataCache.getGraphMetadata(pgqlConn, schema, graph).first;
    Set<String> properties = new LinkedHashSet<>();
    // With no labels given, every vertex (or edge) label of the graph is used. Labels that the
    // graph does not have are skipped. The LinkedHashSet keeps first-seen order and drops repeats,
    // so labels person and employee that both have name yield name once.
    for (String label : labels.isEmpty() ? (vertex ? mc.getAllVertexLabels() : mc.getAllEdgeLabels()) : labels) {
      if (vertex ? mc.isVertexLabel(label) : mc.isEdgeLabel(label)) {
        properties.addAll(vertex ? mc.getVertexPropertiesForLabel(label) : mc.getEdgePropertiesForLabel(label));
      }
    }
    return new ArrayList<>(properties);
  }
}
