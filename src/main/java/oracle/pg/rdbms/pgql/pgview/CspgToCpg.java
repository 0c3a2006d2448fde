package oracle.pg.rdbms.pgql.pgview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.GraphType;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.metadata.Label;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ddl.propertygraph.BaseElementTable;
import oracle.pgql.lang.ddl.propertygraph.BaseGraph;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.CreateSuperPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Transform PgqlParser generated AST of a Create Super Property graph to an AST that represent a create property graph  
 */
public class CspgToCpg {

  /**
   * Used to get access to the database
   */
  private final PgqlConnection pgqlConn;
  /**
   * the current graph schema
   */
  private final String graphSchema;
  /**
   * the CREATE super property graph AST generated from  PgqlParser
   */
  private CreateSuperPropertyGraph cspg;

  /**
   * Initialize the data structure used to generate {@link CreatePropertyGraph} AST for every base graph and then regroup this list into one {@link oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph}  
   * @param pgqlConn the pgql connection 
   * @param graphSchema the current graph schema  
   * @param cspg Create super property graph AST   
   */
  private CspgToCpg(PgqlConnection pgqlConn, String graphSchema, CreateSuperPropertyGraph cspg) {
    this.pgqlConn = pgqlConn;
    this.graphSchema = graphSchema;
    this.cspg = cspg;
  }

  public static CspgToCpg getCspgToCpg(PgqlConnection pgqlConn, String graphSchema, CreateSuperPropertyGraph cspg) {
    return new CspgToCpg(pgqlConn, graphSchema, cspg);
  }

  /**
   * Generate all the base graph AST then regroup all of them to one create property graph AST
   * @return the created graph AST
   */
  public CreatePropertyGraph mapCspgToCpg() throws PgqlToSqlException {

    // Base graphs are converted one by one in declaration order. The first one that fails stops
    // the whole mapping before any regrouping.
    return regroupListOfCpgToOneCpg(cspg.getBaseGraphs().stream().map(this::getCpgFromBaseGraph).collect(Collectors.toList()));
  }

  /**
   * Reads the defined base graph AST then fill the data structures  
   * @param baseGraph one of the base graphs in create property graph query
   * @throws PgqlToSqlException if a base graph does not exist or is not a PG_PGQL graph, or if a specified element table is missing from it or leaves out an end point vertex table 
   * @return the base graph AST
   */
  private CreatePropertyGraph getCpgFromBaseGraph(BaseGraph baseGraph) throws PgqlToSqlException {

    /*if the schema of the base graph is not defined, we take it from the parent graph*/
    String graphSchema = baseGraph.getGraphName().getSchemaName() == null ? this.graphSchema : baseGraph.getGraphName().getSchemaName();
    // The resolved schema is written back into the base graph's name. Later error messages and the
    // returned graph then carry it even when the query omitted it.
    baseGraph.getGraphName().setSchemaName(graphSchema);
    GraphType baseGraphType = PgqlUtils.getGraphType(pgqlConn.getJdbcConnection(), graphSchema, baseGraph.getGraphName().getName(), true);

    if(baseGraphType == null) {
      throw new PgqlToSqlException("The base graph with name " + printGraph(baseGraph.getGraphName().getSchemaName() , baseGraph.getGraphName().getName()) + " does not exist");
    }

    // Only the PG_VIEWS graph type is accepted. The message calls this type PG_PGQL.
    if(baseGraphType != GraphType.PG_VIEWS) {
      throw new PgqlToSqlException("Base graph " + printGraph(baseGraph.getGraphName().getSchemaName(),baseGraph.getGraphName().getName()) + " is a " + baseGraphType + " graph, only PG_PGQL graphs are allowed in BASE GRAPHS clause");
    }

    MetadataConnector metadataConnector = new MetadataConnector(pgqlConn.getJdbcConnection(), graphSchema, baseGraph.getGraphName().getName(), 1000);

    /*the result list of getVertexListFromMetadata and getEdgeListFromMetadata will be returned as an object of CreatePropertyGraph*/
    List<VertexTable> vertexTableList = getVertexListFromMetadata(metadataConnector);
    List<EdgeTable> edgeTableList = getEdgeListFromMetadata(metadataConnector);

    // Both filters may be given. The exclusion list is then applied to the lists already narrowed
    // by the element table list.
    boolean isBaseElementTablesSpecified = baseGraph.getBaseElementTables() != null;
    boolean isAllElementTablesExceptSpecified = baseGraph.getAllElementTablesExcept() != null;
    
    if(isBaseElementTablesSpecified) {
      List<VertexTable> filteredVertexList = new ArrayList<>();
      List<EdgeTable> filteredEdgeList = new ArrayList<>();
      /*Contain all the VTS with alias !=  reference table name*/
      Map<VertexTable, String> vertexBeforeAliasChanged = new HashMap<>();
      
      for(BaseElementTable elementTable : baseGraph.getBaseElementTables()) {
        
        /*one specific element table might be contained in both vts and edts*/
        boolean isElementTableExistInTheBaseGraph = false;

        // Matching is by underlying table name, not alias. Every vertex table of the base graph
        // over that table is taken, and so is every edge table below.
        for(VertexTable vt : vertexTableList) {
          if(vt.getTableName().getName().equals(elementTable.getReferencedTableName())) {
            if(!elementTable.getTableAlias().equals(elementTable.getReferencedTableName()) ) {
              // Edge endpoints still carry the base graph's alias. This map lets the endpoint
              // check below find a renamed vertex table and give the endpoint the new alias. If
              // one table is listed twice with different aliases, the last alias wins.
              vertexBeforeAliasChanged.put(vt, elementTable.getTableAlias());
              /*element table is aliased*/
              /*to do : change toPgVt() to return vertex table where the alias = table name*/
              VertexTable vtWithUpdatedAlias = new VertexTable(vt.getTableName(), vt.getTableAlias(), vt.getKey(), vt.getLabels());
              vtWithUpdatedAlias.setTableAlias(elementTable.getTableAlias());
              filteredVertexList.add(vtWithUpdatedAlias);
            }
            else {
              filteredVertexList.add(vt);
            }
            isElementTableExistInTheBaseGraph = true;
          }
        }

        for(EdgeTable ed : edgeTableList) { 
          if(ed.getTableName().getName().equals(elementTable.getReferencedTableName())) {
            if(!elementTable.getTableAlias().equals(elementTable.getReferencedTableName()) ) {
              // Edge tables, unlike vertex tables, are renamed in place.
              ed.setTableAlias(elementTable.getTableAlias());
            }
            filteredEdgeList.add(ed); 
            
            isElementTableExistInTheBaseGraph = true;

          }
        }

      // A listed table found among neither the vertex nor the edge tables fails the whole
      // statement. A table listed twice is added twice.
      if(!isElementTableExistInTheBaseGraph) {
        throw new PgqlToSqlException("Element table " + elementTable.getReferencedTableName() + " does not exist in base graph " + printGraph(baseGraph.getGraphName().getSchemaName(), baseGraph.getGraphName().getName()));
      }
      }
      vertexTableList = filteredVertexList;
      edgeTableList = filteredEdgeList;

      /*check the have all the vertexes that are an end points of the specified edges*/
      for(EdgeTable edge : edgeTableList) {
        // An endpoint not in the filtered list is accepted only if its vertex table was renamed.
        // The endpoint is then given the same new alias.
        if(!vertexTableList.contains(edge.getSourceVertexTable())){
          if(!vertexBeforeAliasChanged.keySet().contains(edge.getSourceVertexTable())) {
            throw new PgqlToSqlException(missingVertex(baseGraph, edge, true));
          }
          edge.getSourceVertexTable().setTableAlias(vertexBeforeAliasChanged.get(edge.getSourceVertexTable()));
        }
        if(!vertexTableList.contains(edge.getDestinationVertexTable())) {
          if(vertexBeforeAliasChanged.keySet().contains(edge.getDestinationVertexTable())) {
            edge.getDestinationVertexTable().setTableAlias(vertexBeforeAliasChanged.get(edge.getDestinationVertexTable()));
          }
          else {
            throw new PgqlToSqlException(missingVertex(baseGraph, edge, false));
          }
        } 
      }
    }

    // Every vertex and edge table over a listed table is removed. A name that matches nothing is
    // ignored.
    if(isAllElementTablesExceptSpecified) {
      for(String elementTableName :  baseGraph.getAllElementTablesExcept()) {
        // Removal goes through the iterators so the lists can shrink while they are walked.
        Iterator<VertexTable> vertexTableIterator = vertexTableList.iterator();
        Iterator<EdgeTable>  edgeTableIterator = edgeTableList.iterator();
        while(vertexTableIterator.hasNext()) {
          VertexTable  vt = vertexTableIterator.next();
          if(vt.getTableName().getName().equals(elementTableName)) {
            vertexTableIterator.remove();
          }
        }
        while(edgeTableIterator.hasNext()) {
          EdgeTable ed = edgeTableIterator.next();
          if(ed.getTableName().getName().equals(elementTableName)) {
            edgeTableIterator.remove();
          }
        }
      }

      /*check the have all the vertexes that are an end points of the specified edges*/
      for(EdgeTable edge : edgeTableList) {
        // Here there is no alias fallback. Excluding a vertex table that a remaining edge uses
        // always fails.
        if(!vertexTableList.contains(edge.getSourceVertexTable())){
          throw new PgqlToSqlException(missingVertex(baseGraph, edge, true));
        }
        if(!vertexTableList.contains(edge.getDestinationVertexTable())) {
          throw new PgqlToSqlException(missingVertex(baseGraph, edge, false)); 
        } 
      }
    }

    return new CreatePropertyGraph(baseGraph.getGraphName(), vertexTableList, edgeTableList);
  }

  /**
   * Used to regroup list of create property graph AST to one create property graph AST that represents the super property graph
   * @param createPropertyGraphList the list of create property graph AST
   * @throws PgqlToSqlException if two graphs have a common vertex table name or a common edge table name or if an edge table references an undefined vertex table
   * @return the one created property graph AST 
   */

  private CreatePropertyGraph regroupListOfCpgToOneCpg(List<CreatePropertyGraph> createPropertyGraphList) throws PgqlToSqlException { 
    // Both maps are seeded with the super graph's own tables, paired with the super graph's name.
    // A later collision whose pair holds that name is therefore a clash with the VERTEX TABLES or
    // EDGE TABLES clause. Aliases are unique across all graphs, and the first owner is kept.
    Map<String, Pair<VertexTable, SchemaQualifiedName> > mapAliasVertex = new HashMap<>();
    cspg.getVertexTables().forEach(vertexTable -> mapAliasVertex.put(vertexTable.getTableAlias(), new Pair<>(vertexTable, cspg.getGraphName())));

    Map<String, Pair<EdgeTable, SchemaQualifiedName>> mapAliasEdge = new HashMap<>();
    cspg.getEdgeTables().forEach(edgeTable -> mapAliasEdge.put(edgeTable.getTableAlias(), new Pair<>(edgeTable, cspg.getGraphName())));

    for(CreatePropertyGraph cpg : createPropertyGraphList) {
      for(VertexTable vertex : cpg.getVertexTables()) {
        if(mapAliasVertex.containsKey(vertex.getTableAlias())) {
          if(mapAliasVertex.get(vertex.getTableAlias()).second.equals(cspg.getGraphName())) {
            throw new PgqlToSqlException("The base graph " + printGraph(cpg.getGraphName().getSchemaName(), cpg.getGraphName().getName()) + " has a vertex table " + vertex.getTableAlias() + " that is also defined in the VERTEX TABLES clause");
          } else {
            throw new PgqlToSqlException("Duplicate vertex table name " + vertex.getTableAlias() + " between the two base graphs " + printGraph(mapAliasVertex.get(vertex.getTableAlias()).second.getSchemaName(), mapAliasVertex.get(vertex.getTableAlias()).second.getName()) + " and " + printGraph(cpg.getGraphName().getSchemaName(), cpg.getGraphName().getName()));
          }
        }
        else {
          mapAliasVertex.put(vertex.getTableAlias(), new Pair<>(vertex, cpg.getGraphName()));
        }
      }
      for(EdgeTable edge : cpg.getEdgeTables()) {
        if(mapAliasEdge.containsKey(edge.getTableAlias())) {
          if(mapAliasEdge.get(edge.getTableAlias()).second.equals(cspg.getGraphName())) {
            throw new PgqlToSqlException("The base graph " + printGraph(cpg.getGraphName().getSchemaName(), cpg.getGraphName().getName()) + " has an edge table " + edge.getTableAlias() + " that is also defined in the EDGE TABLES clause");
          } else {
            throw new PgqlToSqlException("Duplicate edge table name " + edge.getTableAlias() + " between the two base graphs " + printGraph(mapAliasEdge.get(edge.getTableAlias()).second.getSchemaName(), mapAliasEdge.get(edge.getTableAlias()).second.getName()) + " and " + printGraph(cpg.getGraphName().getSchemaName(), cpg.getGraphName().getName()));
          }
        }
          else {
            mapAliasEdge.put(edge.getTableAlias(), new Pair<>(edge, cpg.getGraphName()));
          }
      }
    }
   
    // Only edges from the super graph's own EDGE TABLES clause are rewired. Their endpoints are
    // resolved by alias against the merged map, so they may point at vertex tables of any base
    // graph. Edges from base graphs keep their endpoints.
    for(EdgeTable edge : cspg.getEdgeTables()) {
      if(!mapAliasVertex.containsKey(edge.getSourceVertexTable().getTableAlias())) {
        throw new PgqlToSqlException("Undefined source vertex table " + edge.getSourceVertexTable().getTableAlias());
      }
      // The source is set before the destination is checked. An edge whose destination is
      // undefined is left with its source already replaced.
      mapAliasEdge.get(edge.getTableAlias()).first.setSourceVertexTable(mapAliasVertex.get(edge.getSourceVertexTable().getTableAlias()).first);
      if(!mapAliasVertex.containsKey(edge.getDestinationVertexTable().getTableAlias())) {
        throw new PgqlToSqlException("Undefined destination vertex table " + edge.getDestinationVertexTable().getTableAlias());
      }
      mapAliasEdge.get(edge.getTableAlias()).first.setDestinationVertexTable(mapAliasVertex.get(edge.getDestinationVertexTable().getTableAlias()).first);

    }
    // The output order follows the hash maps' iteration, not declaration order.
    return new CreatePropertyGraph(cspg.getGraphName(), mapAliasVertex.keySet().stream().map(vtAlias -> mapAliasVertex.get(vtAlias).first).collect(Collectors.toList()),
        mapAliasEdge.keySet().stream().map(edAlias -> mapAliasEdge.get(edAlias).first).collect(Collectors.toList()));
  }


  /**
   * list the vertex tables of the base graph as read from its metadata
   * @param metadataConnector the metadata of the base graph
   * @return a list of all vertex tables in this graph in vertex table format of {@link CreatePropertyGraph} 
   */
  private List<VertexTable> getVertexListFromMetadata(MetadataConnector metadataConnector) {
    // A null alias from the metadata becomes the table name in toPgVt.
    return metadataConnector.getVertexTables().keySet().stream().map(
          vtAlias -> toPgVt(metadataConnector.getVertexTables().get(vtAlias), vtAlias)).collect(Collectors.toList());
  }
  
  /**
   * list the edge tables of the base graph as read from its metadata
   * @param metadataConnector the metadata of the base graph
   * @return a list of all edge tables in this graph in edge table format of {@link CreatePropertyGraph} 
   */
  private List<EdgeTable> getEdgeListFromMetadata(MetadataConnector metadataConnector) {
    return metadataConnector.getEdgeTables().keySet().stream().map(edAlias -> {

      oracle.pg.rdbms.pgql.pgview.metadata.EdgeTable edgeTable = metadataConnector.getEdgeTables().get(edAlias);
      oracle.pg.rdbms.pgql.pgview.metadata.VertexTable vtSrc = metadataConnector.getVertexTables().get(edgeTable.getSource());
      oracle.pg.rdbms.pgql.pgview.metadata.VertexTable vtDest = metadataConnector.getVertexTables().get(edgeTable.getDestination());

      // Key lookups use the table name when the edge has no alias. toPgEt gets the raw alias and
      // applies the same fallback itself.
      String alias = edAlias == null ? edgeTable.getTableName().getName() : edAlias;
      // Only the second element of each pair is kept. These become the vertex-side key columns of
      // the edge.
      List<String> vtSrcKey = metadataConnector.getEdgeTableSrcKey(alias).stream().map(pair -> pair.second).collect(Collectors.toList());
      List<String> vtDestKey =  metadataConnector.getEdgeTableDstKey(alias).stream().map(pair -> pair.second).collect(Collectors.toList());   

      return toPgEt(edgeTable, edAlias, vtSrc, vtSrcKey, vtDest, vtDestKey);
    }).collect(Collectors.toList());
  }
  
  /**
   * Used to convert {@link oracle.pg.rdbms.pgql.pgview.metadata.VertexTable} to {@link oracle.pgql.lang.ddl.propertygraph.VertexTable}
   * @param vertexTable used to fill the parent's class attributes
   * @param vtAlias vertex table alias
   * @return the converted vertex table AST
   */
  private VertexTable toPgVt(oracle.pg.rdbms.pgql.pgview.metadata.VertexTable vertexTable, String vtAlias) {
    return new VertexTable(vertexTable.getTableName(), vtAlias == null ? vertexTable.getTableName().getName() : vtAlias, 
        toPgKey(vertexTable.getKey()), vertexTable.getLabels().stream().map(vtlabel -> toPgLabel(vtlabel)).collect(Collectors.toList()));
  }

  /**
   * Used to convert {@link oracle.pg.rdbms.pgql.pgview.metadata.EdgeTable} to {@link oracle.pgql.lang.ddl.propertygraph.EdgeTable}
   * @param edgeTable used to fill the parent's class attributes
   * @param edAlias edge table alias
   * @param vtSrc the source vertex table of the edge table to be converted
   * @param vtSrcKey source vertex table keys 
   * @param vtDest the destination vertex table of the edge table to be converted
   * @param vtDestKey destination vertex table keys 
   * @return the converted edge table AST
   */
  private EdgeTable toPgEt(oracle.pg.rdbms.pgql.pgview.metadata.EdgeTable edgeTable, String edAlias, oracle.pg.rdbms.pgql.pgview.metadata.VertexTable vtSrc, 
      List<String> vtSrcKey, oracle.pg.rdbms.pgql.pgview.metadata.VertexTable vtDest, List<String> vtDestKey) {

    String alias = edAlias == null ? edgeTable.getTableName().getName() : edAlias; 
    // Each endpoint is a new vertex table built from the metadata, aliased with the edge's source
    // or destination name. It is a separate instance from the one in the vertex list.
    return new EdgeTable(edgeTable.getTableName(), alias, toPgKey(edgeTable.getKey()),
        toPgVt(vtSrc, edgeTable.getSource()), toPgKey(edgeTable.getSourceKey()), new Key(vtSrcKey), 
        toPgVt(vtDest, edgeTable.getDestination()),  toPgKey(edgeTable.getDestinationKey()), new Key(vtDestKey), 
        edgeTable.getLabels().stream().map(edLabel -> toPgLabel(edLabel)).collect(Collectors.toList()));
  }
  
  /**
   * Used to convert {@link oracle.pg.rdbms.pgql.pgview.metadata.Key} to {@link oracle.pgql.lang.ddl.propertygraph.Key}
   * @param key the key to be converted
   * @return the converted key
   */
  private Key toPgKey(oracle.pg.rdbms.pgql.pgview.metadata.Key key) {
    return new Key(key.getColumnsList());
  }
  
  /**
   * Used to convert {@link oracle.pg.rdbms.pgql.pgview.metadata.Label} to {@link oracle.pgql.lang.ddl.propertygraph.Label} 
   * @param label used to fill the parent's class attributes
   * @return the converted label
   */
  private oracle.pgql.lang.ddl.propertygraph.Label toPgLabel(Label label) {
    return new oracle.pgql.lang.ddl.propertygraph.Label(label.getLabel(), 
        label.getProperties().stream().map(propertyName -> toPgProperty(label.getProperty(propertyName))).collect(Collectors.toList()));
  }
  
  /**
   * Used to convert {@link oracle.pg.rdbms.pgql.pgview.metadata.Property} to {@link oracle.pgql.lang.ddl.propertygraph.Property}
   * @param property used to fill the parent's class attributes
   * @return the converted property
   */
  private Property toPgProperty(oracle.pg.rdbms.pgql.pgview.metadata.Property property) {
    return new Property(new QueryExpression.VarRef(new QueryVertex(property.getColumn().getName(), false)), property.getName());
  }

  /**
   * Used to print the graph with its schema if it's not the current connected schema
   * @param graphSchema parent graph schema name
   * @param graphName parent graph name
   * @return example of returned string : schemaName.graphname
   */
  private String printGraph(String graphSchema, String graphName) {
  
    if(graphSchema == null) {
      return graphName;
    }
    // The schema is shown only when it differs from the connection's schema. With connection
    // schema HR, (HR, G) prints G and (SCOTT, G) prints SCOTT.G.
    return graphSchema.equals(pgqlConn.getSchema()) ? graphName : graphSchema + "." + graphName;
  }
  
  /**
   * used only to return a message when a vertex does not exist in a specefied edge ( either the source vertex or destination vertex )
   * @param baseGraph the parent's graph AST
   * @param edge the edge table missing its source or destination vertex table  
   * @param isSrc true if missing vertex is the source vertex
   * @return message error when missing vertex table
   */
  private String missingVertex(BaseGraph baseGraph, EdgeTable edge, boolean isSrc) {
    return "In the base graph " + printGraph(baseGraph.getGraphName().getSchemaName(), baseGraph.getGraphName().getName()) + ": "
    + "the edge table " + edge.getTableAlias() + " has " + (isSrc ? "source vertex table " + edge.getSourceVertexTable().getTableAlias() :
      "destination vertex table " + edge.getDestinationVertexTable().getTableAlias()) + " that must be included too";

  }
}
