/*
 * Translates a PGQL modify query (INSERT, UPDATE or DELETE clauses, optionally with a MATCH) over
 * a property graph view into an ordered series of SQL statements, each paired with its bind
 * values. When a graph pattern exists, the MATCH result is first stored in a private temporary
 * table. The insert, update and delete translators add that table's columns to one shared
 * CreatePtt object, so its definition is only printed after every modify clause has been
 * translated. Updates and deletes find their rows by comparing a composite key string, built from
 * the table name and its key column values, with an element alias column of the temporary table.
 * generateSelectElements builds the SELECT list that fills this table, using the same aliases that
 * the modify translators use as column names.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlTranslator;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.PgViewModifyTrans;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.expression.CreatePtt;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ElementDeletion;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ElementInsertion;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ElementUpdate;
import oracle.pg.rdbms.pgql.pgview.translation.expression.InsertionBlock;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableReference;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pg.rdbms.pgql.pgview.util.TriFunction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.modify.AbstractInsertion;
import oracle.pgql.lang.ir.modify.DeleteClause;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.Insertion;
import oracle.pgql.lang.ir.modify.InsertionType;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.Update;
import oracle.pgql.lang.ir.modify.UpdateClause;
import oracle.pgql.lang.ir.modify.VertexInsertion;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Stateless helper with only static methods. The methods share state only through the CreatePtt
 * and InsertionBlock objects passed between them.
 */
public class ModifyTranslator {

  /**
   * Prefix of the select alias generated for an edge endpoint vertex bound in MATCH.
   * generateSelectElements appends the vertex name and the key column count to it.
   */
  static final String KEY_COLUMNS = "_ora_comp_key_";

  /**
   * Function name that generateSelectElements wraps around the reference to such an endpoint
   * vertex in the SELECT list.
   */
  static final String KEY_COLUMNS_FUNCTION = "_ora_comp_key_f_";

  static final String KEY_COLUMNS_XML_FUNCTION = "_ora_comp_key_xml_f_";

  /**
   * Generates modify translation as follows:
   *
   * CREATE PRIVATE TEMPORARY TABLE ORA$PTT_... (
   *   select_column1 VARCHAR2(4000),
   *   select_column2 VARCHAR2(4000),
   *   ...
   * );
   *
   * INSERT /*WITH_PLSQL* / INTO ORA$PTT_... (
   *   SELECT expression1 AS select_column1, expression2 AS select_column2, ...
   *   FROM ...
   *   WHERE ...
   * );
   *
   * { UPDATE | INSERT | DELETE }*
   *
   * DROP TABLE ORA$PTT_...;
   *
   * Modify without match clause is translated as follows:
   * { UPDATE | INSERT | DELETE }*
   */
  public static PgViewModifyTrans translateModify(ModifyQuery modifyQuery, MetadataConnector metadataConnector,
      BindValueInfo bvInfo, QueryContext ctx) {
    // insert, delete and update translations
    CreatePtt createPtt = new CreatePtt();
    // Runs before the modify clauses are visited and places the shared createPtt first in the
    // list. The visitor below keeps adding columns to that same object before it is printed.
    List<TableExpression> matchTranslation = translateMatch(modifyQuery, metadataConnector, createPtt, ctx);
    // Maps each pattern variable to the set of tables it may bind to. Updates and deletes emit one
    // statement per bound table, and both produce nothing when this binding is null.
    TableTranslator.VariableTableBinding variableTableBinding =
      TableTranslator.generateVariableTableBinding(
          modifyQuery.getGraphPattern(), metadataConnector);
    // Vertices of the MATCH pattern. Edge insertions use this set to decide whether an endpoint's
    // key values are read from the temporary table.
    Set<QueryVertex> patternVertices = getPatternVertices(modifyQuery);
    List<List<? extends TableExpression>> modifyTranslations = new ArrayList<>();
    // Clauses are visited in query order and each clause adds one list of statements, so the
    // output keeps the order of the clauses.
    modifyQuery.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(UpdateClause updateClause) {
        modifyTranslations.add(
            translateUpdate(updateClause, variableTableBinding,
                metadataConnector, createPtt));
      }

      @Override
      public void visit(InsertClause insertClause) {
        modifyTranslations.add(translateInsert(insertClause,
            metadataConnector, patternVertices, matchTranslation != null, createPtt));
      }

      @Override
      public void visit(DeleteClause deleteClause) {
        modifyTranslations.add(translateDelete(deleteClause, variableTableBinding, metadataConnector, createPtt));
      }
    });
    // Running bind value index, advanced once per emitted statement. With a MATCH, the CREATE uses
    // 0, the INSERT ... SELECT uses 1, and modify statements continue from 2; without a MATCH,
    // modify statements start at 0.
    int bvIdx = 0;
    // match clause sql and bind values
    List<Pair<String,List<Object>>> patternTranslation = null;
    Pair<String,List<Object>> dropTranslation = null;
    // The temporary table definition is printed only here, after the visitor has run, so the
    // CREATE includes every column registered by the modify translators. The DROP statement
    // carries null bind values.
    if (matchTranslation != null) {
      patternTranslation = new ArrayList<>();
      // create private temporary table
      String create = bvInfo.processBindVariables(matchTranslation.get(0).prettyPrint(), bvIdx);
      List<Object> bindValues = bvInfo.getSqlBvList(bvIdx++);
      patternTranslation.add(new Pair<>(create, bindValues));
      // insert into private temporary table
      String select = bvInfo.processBindVariables(matchTranslation.get(1).prettyPrint(), bvIdx);
      // The default hint is empty. Oracle requires the WITH_PLSQL hint on an INSERT whose subquery
      // has a WITH clause declaring PL/SQL functions, so the hint is switched when the SELECT has
      // a WITH clause.
      String hint = "/*+ */ ";
      if (DbmsUtils.hasWithClause(select)) {
    	hint = "/*+ WITH_PLSQL */ ";
      }
      String insert = "INSERT " + hint + "INTO " + PgqlTranslator.MATCH_TABLE_NAME + " " + select;
      bindValues = bvInfo.getSqlBvList(bvIdx++);
      patternTranslation.add(new Pair<>(insert, bindValues));
      // drop private temporary table
      dropTranslation = new Pair<>("DROP TABLE " + PgqlTranslator.MATCH_TABLE_NAME, null);
    }
    // modify clause sql and bind values (always exists)
    List<List<Pair<String,List<Object>>>> modifications = new ArrayList<>();
    // One inner list per modify clause. Each statement's SQL and bind values are taken with the
    // same index, so they stay paired.
    for (List<? extends TableExpression> modifyTranslation : modifyTranslations) {
      List<Pair<String,List<Object>>> modification = new ArrayList<>();
      modifications.add(modification);
      for (TableExpression translation : modifyTranslation) {
        String sql = bvInfo.processBindVariables(translation.prettyPrint(), bvIdx);
        List<Object> bindValues = bvInfo.getSqlBvList(bvIdx++);
        modification.add(new Pair<>(sql, bindValues));
      }
    }
    // store and return the pgview modify translation
    return new PgViewModifyTrans(patternTranslation, modifications, dropTranslation);
  }

  /**
   * Returns null when the query has no graph pattern. Otherwise it returns a two-element list, the
   * temporary table definition followed by the translated pattern query, which translateModify
   * reads by position.
   */
  private static List<TableExpression> translateMatch(ModifyQuery modifyQuery, MetadataConnector metadataConnector,
      CreatePtt createPtt, QueryContext ctx) {
    List<TableExpression> matchTranslation = null;
    if (modifyQuery.getGraphPattern() != null) {
      matchTranslation = new ArrayList<>();
      matchTranslation.add(createPtt);
      matchTranslation.add(QueryTranslator.translateQuery(modifyQuery, metadataConnector, ctx));
    }
    return matchTranslation;
  }

  private static List<InsertionBlock> translateInsert(InsertClause insertClause,
      MetadataConnector metadataConnector, Set<QueryVertex> patternVertices,
      boolean withMatchClause, CreatePtt createPtt) {
    // A single block collects every insertion of one INSERT clause, so vertices and edges inserted
    // together can be related through checkDuplicate and combine.
    InsertionBlock insertionBlock = new InsertionBlock(withMatchClause);
    for (Insertion insertion : insertClause.getInsertions()) {
      translateInsertion((AbstractInsertion) insertion, metadataConnector, patternVertices,
          insertionBlock, createPtt);
    }
    return PgqlUtils.buildList(insertionBlock);
  }

  /**
   * Turns one vertex or edge insertion into an ElementInsertion on exactly one table. The single
   * label must resolve to one table, and that table supplies the key, the property columns and,
   * for edges, the source and destination key columns.
   */
  private static void translateInsertion(AbstractInsertion insertion,
      MetadataConnector metadataConnector, Set<QueryVertex> patternVertices,
      InsertionBlock insertionBlock, CreatePtt createPtt) {
    QueryVariable element;
    String elementType;
    Function<String,Set<String>> getTables;
    Function<String,SchemaQualifiedName> getTableName;
    Function<String,List<String>> getKey;
    switch (insertion.getInsertionType()) {
      case VERTEX_INSERTION:
        // Only vertex insertions must have a property. An edge insertion without properties still
        // receives its source and destination key columns further down.
        if (insertion.getProperties().size() == 0) {
          throw new PgqlToSqlException("Vertex insertion should have at least one property");
        }
        VertexInsertion vertexInsertion = (VertexInsertion) insertion;
        element = vertexInsertion.getVertex();
        elementType = "VERTEX";
        getTables = metadataConnector::getVertexTablesForLabel;
        getTableName = metadataConnector::getSchemaQualifiedVertexTableName;
        getKey = metadataConnector::getVertexTableKey;
        break;
      case EDGE_INSERTION:
        EdgeInsertion edgeInsertion = (EdgeInsertion) insertion;
        element = edgeInsertion.getEdge();
        elementType = "EDGE";
        getTables = metadataConnector::getEdgeTablesForLabel;
        getTableName = metadataConnector::getSchemaQualifiedEdgeTableName;
        getKey = metadataConnector::getEdgeTableKey;
        break;
      default:
        throw new UnsupportedOperationException("Insertion type not supported:" + insertion.getInsertionType());
    }
    String variableName = element.getName();
    // Zero labels or several labels are rejected, so label resolution below never has to choose
    // between labels.
    if (insertion.getLabels().size() != 1) {
      throw new PgqlToSqlException("Only one label is supported. " + elementType + " " + variableName + " has " + insertion.getLabels().size() + " labels");
    }
    // The label is read as a string constant and must map to exactly one table. For example, a
    // label mapping to two tables is rejected as ambiguous, and an unknown label is rejected as
    // missing.
    String label = ((ConstString) insertion.getLabels().get(0)).getValue();
    Set<String> tables = getTables.apply(label);
    if (tables == null || tables.size() == 0) {
      throw new PgqlToSqlException("Cannot insert " + elementType + " " + variableName + ". Label " + label + " does not exist");
    }
    if (tables.size() > 1) {
      throw new PgqlToSqlException("Cannot insert " + elementType + " " + variableName + ". Label " + label + " maps to several tables");
    }
    String table = tables.iterator().next();
    SchemaQualifiedName sqName = getTableName.apply(table);
    String tableName = new TableReference(sqName, null).prettyPrint();
    ElementInsertion elementInsertion = new ElementInsertion(variableName, tableName, getKey.apply(table));
    for (SetPropertyExpression property : insertion.getProperties()) {
      PropertyAccess propertyAccess = property.getPropertyAccess();
      QueryVariable variable = ExpressionTranslator.getQueryVariable(propertyAccess.getVariable());
      String propertyName = propertyAccess.getPropertyName();
      String column;
      String type;
      // The property column and its type are looked up by the variable's kind. The type is used
      // only when the value is stored in the temporary table.
      if (variable.getVariableType() == VariableType.VERTEX) {
        column = metadataConnector.getColumnNameForVertexTable(table, propertyAccess.getPropertyName());
        type = metadataConnector.getColumnTypeForVertexProperty(table, propertyName);
      } else if (variable.getVariableType() == VariableType.EDGE) {
        column = metadataConnector.getColumnNameForEdgeTable(table, propertyAccess.getPropertyName());
        type = metadataConnector.getColumnTypeForEdgeProperty(table, propertyName);
      } else {
        throw new UnsupportedOperationException("Unsupported variable type:" + variable.getVariableType());
      }
      column = PgqlUtils.escapeAndEnquoteIdentifier(column);
      String value;
      // With a MATCH, the value is read from a temporary table column named after the property
      // access text, e.g. the quoted identifier for n.age. This name matches the alias
      // generateSelectElements gives the SET value, and the column is declared with the property's
      // own type.
      if (insertionBlock.hasMatchTable) {
        value = PgqlUtils.escapeAndEnquoteIdentifier(propertyAccess.toString());
        insertionBlock.addVariable(value, elementInsertion.getTableName(), column, true);
        createPtt.addColumn(value, type);
      } else if (property.getValueExpression().getExpType() == ExpressionType.BIND_VARIABLE) {
        value = BindValueInfo.getBvEncoding((BindVariable)property.getValueExpression());
      } else {
        value = property.getValueExpression().toString();
      }
      elementInsertion.addValue(value, column, false, null);
    }
    // Edges also need the key values of both endpoints, written into the edge table's source and
    // destination key columns.
    if (insertion.getInsertionType() == InsertionType.EDGE_INSERTION) {
      QueryEdge edge = (QueryEdge) element;
      insertSrcOrDstKey(metadataConnector.getEdgeTableSrcKey(table), patternVertices, sqName,
          edge.getSrc(), metadataConnector.getSrcTable(table), insertionBlock, elementInsertion,
          createPtt, metadataConnector);
      insertSrcOrDstKey(metadataConnector.getEdgeTableDstKey(table), patternVertices, sqName,
          edge.getDst(), metadataConnector.getDstTable(table), insertionBlock, elementInsertion,
          createPtt, metadataConnector);
    }
    insertionBlock.addInsert(elementInsertion);
  }

  /**
   * Adds one edge endpoint's key values to an edge insertion. In keyColumns, each pair holds an
   * edge table column (first) and the vertex key column it corresponds to (second), the latter
   * used for type lookup and naming.
   */
  private static void insertSrcOrDstKey(List<Pair<String,String>> keyColumns,
      Set<QueryVertex> patternVertices, SchemaQualifiedName edgeTable, QueryVertex vertex,
      String table, InsertionBlock insertionBlock, ElementInsertion elementInsertion,
      CreatePtt createPtt, MetadataConnector metadataConnector) {
    SchemaQualifiedName vertexTable = metadataConnector.getSchemaQualifiedVertexTableName(table);
    // Merging applies only when the edge table and the endpoint's vertex table are the same
    // qualified name. Vertices inserted into a different table are not combined here.
    if (edgeTable.equals(vertexTable)) {
      ElementInsertion duplicate = insertionBlock.checkDuplicate(vertex.getName());
      if (duplicate != null) {
        // vertex is inserted in the same query. combine the key
        // columns of both elements in the insert.
        elementInsertion.combine(duplicate);
      }
    }
    // Suffix _0 is used for this VARCHAR2(4000) column, so the key columns below use suffixes from
    // 1 upward.
    if (patternVertices.contains(vertex)) {
      // vertex is bound in the match clause, add a column for it to the private temporary table
      String value = PgqlUtils.escapeAndEnquoteIdentifier(new VarRef(vertex).toString() + "_0");
      createPtt.addColumn(value, "VARCHAR2(4000)");
    }
    for (int i = 0; i < keyColumns.size(); i++) {
      Pair<String,String> keyColumn = keyColumns.get(i);
      String column = PgqlUtils.escapeAndEnquoteIdentifier(keyColumn.first);
      String value;
      // For a bound vertex referenced as v, key position i reads temporary table column v_(i+1).
      // For example, a two-column key reads v_1 and v_2, each declared with the vertex key
      // column's type and recorded as a block variable.
      if (patternVertices.contains(vertex)) {
        value = PgqlUtils.escapeAndEnquoteIdentifier(new VarRef(vertex).toString() + "_" + (i+1));
        String type = metadataConnector.getTypeForVertexKeyColumn(table, keyColumn.second);
        createPtt.addColumn(value, type);
        insertionBlock.addVariable(value, elementInsertion.getTableName(), column, true);
      } else {
        value = PgqlUtils.escapeAndEnquoteIdentifier(vertex.getName() + "_" + keyColumn.second);
      }
      elementInsertion.addValue(value, column, true, vertex.getName());
    }
  }

  /**
   * Returns an empty list when there is no variable-table binding. Otherwise it returns one update
   * for each table that each updated element may bind to.
   */
  private static List<ElementUpdate> translateUpdate(UpdateClause updateClause,
      TableTranslator.VariableTableBinding variableTableBinding, MetadataConnector metadataConnector,
      CreatePtt createPtt) {
    List<ElementUpdate> updates = new ArrayList<>();
    if (variableTableBinding != null) {
      for (Update update : updateClause.getUpdates()) {
        // update all properties of the update element for all tables bound to the update element
        QueryVariable element = ExpressionTranslator.getQueryVariable(update.getElement());
        // Vertex and edge variables differ only in the metadata lookups passed in. Any other
        // variable kind is rejected.
        switch (element.getVariableType()) {
          case VERTEX:
            updates.addAll(translateUpdateElement(update, element, metadataConnector, createPtt,
                variableTableBinding.vertexTableMap, MetadataConnector::getSchemaQualifiedVertexTableName,
                MetadataConnector::getVertexTableKey, MetadataConnector::getColumnNameForVertexTable,
                MetadataConnector::getColumnTypeForVertexProperty,
                MetadataConnector::isNotVertexStringKeyColumn));
            break;
          case EDGE:
            updates.addAll(translateUpdateElement(update, element, metadataConnector, createPtt,
                variableTableBinding.edgeTableMap, MetadataConnector::getSchemaQualifiedEdgeTableName,
                MetadataConnector::getEdgeTableKey, MetadataConnector::getColumnNameForEdgeTable,
                MetadataConnector::getColumnTypeForEdgeProperty,
                MetadataConnector::isNotEdgeStringKeyColumn));
            break;
          default:
            throw new IllegalArgumentException("Cannot update variable " + element.getName() + " of type " + element.getVariableType());
        }
      }
    }
    return updates;
  }

  /**
   * For every table the element may bind to, builds an ElementUpdate that sets each listed
   * property column from a temporary table column. Rows are matched by comparing the composite key
   * with the element's alias column. An element absent from tableMap yields no updates.
   */
  private static List<ElementUpdate> translateUpdateElement(Update update,
      QueryVariable element, MetadataConnector metadataConnector,
      CreatePtt createPtt, Map<? extends QueryVariable, Set<String>> tableMap,
      BiFunction<MetadataConnector, String, SchemaQualifiedName> getTableName,
      BiFunction<MetadataConnector, String, List<String>> getKey,
      TriFunction<MetadataConnector, String, String, String> getColumn,
      TriFunction<MetadataConnector, String, String, String> getType,
      TriFunction<MetadataConnector, String, String, Boolean> avoidEscape) {
    List<ElementUpdate> updates = new ArrayList<>();
    if (tableMap.containsKey(element)) {
      String alias = update.getElement().toString();
      QueryVariable var = update.getElement().getVariable();
      for (String tab : tableMap.get(element)) {
        List<String> key = getKey.apply(metadataConnector, tab);
        String variable;
        // The variable is the alias itself, unless the element is a named expression-as-variable;
        // in that case the text of its underlying expression is used.
        if (var.isAnonymous() || var.getVariableType() != VariableType.EXP_AS_VAR) {
          variable = alias;
        } else {
          variable = ((ExpAsVar)var).getExp().toString();
        }
        String escapedAlias = PgqlUtils.escapeAndEnquoteIdentifier(alias);
        ElementUpdate elementUpdate =
            new ElementUpdate(getTableName.apply(metadataConnector, tab), variable, escapedAlias);
        // The key variable is the SQL expression that rebuilds the element id from the table's key
        // columns, so it can be compared with the alias column value.
        elementUpdate.setKeyVariable(buildCompositeKey(tab, key, metadataConnector, avoidEscape));
        for (SetPropertyExpression property : update.getSetPropertyExpressions()) {
          PropertyAccess propertyAccess = property.getPropertyAccess();
          String column = getColumn.apply(metadataConnector, tab, propertyAccess.getPropertyName());
          // A property missing from any single bound table fails the whole update, even if other
          // bound tables have that property.
          if (column == null) {
            throw new IllegalArgumentException("Element " + update.getElement() + " cannot be updated. Property " + property.getPropertyAccess() + " does not exist for table " + tab);
          }
          String type = getType.apply(metadataConnector, tab, propertyAccess.getPropertyName());
          // The property column is declared with the property's type under the same quoted name
          // that the value reference below uses, which is also the SET alias built in
          // generateSelectElements.
          createPtt.addColumn(PgqlUtils.escapeAndEnquoteIdentifier(propertyAccess.toString()), type);
          String value = PgqlUtils.escapeAndEnquoteIdentifier(property.getPropertyAccess().toString());
          elementUpdate.addSetVariable(PgqlUtils.escapeAndEnquoteIdentifier(column), value);
        }
        // The alias column holds the element's id text for the key comparison and is declared as
        // VARCHAR2(4000).
        createPtt.addColumn(escapedAlias, "VARCHAR2(4000)");
        updates.add(elementUpdate);
      }
    }
    return updates;
  }

  private static List<ElementDeletion> translateDelete(DeleteClause deleteClause,
      TableTranslator.VariableTableBinding variableTableBinding,
      MetadataConnector metadataConnector, CreatePtt createPtt) {
    List<ElementDeletion> deletes = new ArrayList<>();
    if (variableTableBinding != null) {
      for (VarRef deletion : deleteClause.getDeletions()) {
        // Each deleted variable gets an alias column in the temporary table, added before its
        // variable type is checked. Vertices and edges then map to one or more deletions per bound
        // table.
        String alias = PgqlUtils.escapeAndEnquoteIdentifier(deletion.toString());
        createPtt.addColumn(alias, "VARCHAR2(4000)");
        QueryVariable element = ExpressionTranslator.getQueryVariable(deletion);
        switch (element.getVariableType()) {
          case VERTEX:
            deletes.addAll(translateDeleteElement(element, metadataConnector, alias,
                variableTableBinding.vertexTableMap, MetadataConnector::getSchemaQualifiedVertexTableName,
                MetadataConnector::getVertexTableKey, MetadataConnector::isNotVertexStringKeyColumn));
            break;
          case EDGE:
            deletes.addAll(translateDeleteElement(element, metadataConnector, alias,
                variableTableBinding.edgeTableMap, MetadataConnector::getSchemaQualifiedEdgeTableName,
                MetadataConnector::getEdgeTableKey, MetadataConnector::isNotEdgeStringKeyColumn));
            break;
          default:
            throw new IllegalArgumentException("Cannot delete variable " + element.getName() + " of type " + element.getVariableType());
        }
      }
    }
    return deletes;
  }

  /**
   * Produces deletions for each table the element may bind to. For a vertex, deletions of its
   * incoming and outgoing edges are listed before the deletion of the vertex row, so adjacent
   * edges are removed before their endpoint.
   */
  private static List<ElementDeletion> translateDeleteElement(
      QueryVariable element, MetadataConnector metadataConnector, String alias,
      Map<? extends QueryVariable, Set<String>> tableMap,
      BiFunction<MetadataConnector, String, SchemaQualifiedName> getTableName,
      BiFunction<MetadataConnector, String, List<String>> getKey,
      TriFunction<MetadataConnector, String, String, Boolean> avoidEscape) {
    List<ElementDeletion> deletes = new ArrayList<>();
    if (tableMap.containsKey(element)) {
      for (String tab : tableMap.get(element)) {
        List<String> key = getKey.apply(metadataConnector, tab);
        if (element.getVariableType() == VariableType.VERTEX) {
          // delete incoming edges of vertex
          deletes.addAll(deleteAdjacentEdges(tab, alias, metadataConnector,
              MetadataConnector::getInputTables, MetadataConnector::getEdgeTableDstKey));
          // delete outgoing edges of vertex
          deletes.addAll(deleteAdjacentEdges(tab, alias, metadataConnector,
              MetadataConnector::getOutputTables, MetadataConnector::getEdgeTableSrcKey));
        }
        String compositeKey = buildCompositeKey(tab, key, metadataConnector, avoidEscape);
        deletes.add(new ElementDeletion(getTableName.apply(metadataConnector, tab), compositeKey, alias));
      }
    }
    return deletes;
  }

  /**
   * For each edge table linked to the vertex table (input tables through their destination key,
   * output tables through their source key), builds a deletion. Its key expression reads the
   * edge's endpoint columns but is prefixed with the vertex table name, so it equals the deleted
   * vertex's id. An example shape is 'PERSONS' || '(' || "SRC_ID" || ')'.
   */
  private static List<ElementDeletion> deleteAdjacentEdges(String table, String alias,
      MetadataConnector metadataConnector,
      BiFunction<MetadataConnector, String, Set<String>> getTables,
      BiFunction<MetadataConnector, String, List<Pair<String,String>>> getKey) {
    List<ElementDeletion> deletions = new ArrayList<>();
    Set<String> tables = getTables.apply(metadataConnector, table);
    for (String tab : tables) {
      SchemaQualifiedName tableName = metadataConnector.getSchemaQualifiedEdgeTableName(tab);
      List<Pair<String,String>> key = getKey.apply(metadataConnector, tab);
      // Only the edge-side column names are kept. The escape decision below is checked against the
      // edge table tab, because these columns belong to it.
      List<String> keyColumns = key.stream().map(pair -> pair.first).collect(Collectors.toList());
      // key of the vertex table, built from the edge table's source or destination key columns
      String compositeKey = buildCompositeKey(table, keyColumns, tab,
          metadataConnector, MetadataConnector::isNotEdgeStringKeyColumn);
      deletions.add(new ElementDeletion(tableName, compositeKey, alias));
    }
    return deletions;
  }

  /**
   * Uses the same table both for the id prefix and for the escape check.
   */
  private static String buildCompositeKey(String provider, List<String> key,
      MetadataConnector metadataConnector,
      TriFunction<MetadataConnector, String, String, Boolean> avoidEscape) {
    return buildCompositeKey(provider, key, provider, metadataConnector, avoidEscape);
  }

  /**
   * Builds a SQL string expression for an element id: the quoted provider literal, then '(', the
   * key column values joined by ',', then ')'. For table T with key columns A and B, the shape is
   * 'T' || '(' || "A" || ',' || "B" || ')'. Each column is wrapped by escapeKeyColumn unless
   * avoidEscape reports that tableName's column needs no escaping.
   */
  private static String buildCompositeKey(String provider, List<String> key,
      String tableName, MetadataConnector metadataConnector,
      TriFunction<MetadataConnector, String, String, Boolean> avoidEscape) {
    return DbmsUtils.escapeAndEnquoteLiteral(ExpressionTranslator.escapeTableName(provider), false) + " || '(' || "
    + key.stream().map(keyColumn -> {
        if (avoidEscape.apply(metadataConnector, tableName, keyColumn)) {
          return PgqlUtils.escapeAndEnquoteIdentifier(keyColumn);
        }
        return escapeKeyColumn(PgqlUtils.escapeAndEnquoteIdentifier(keyColumn));
      })
      .collect(Collectors.joining(" || ',' || ")) + " || ')'";
  }

  private static final String PARENTHESES_BEGIN = "\\(";

  private static final String PARENTHESES_END = "\\)";

  private static final String COMMA = "\\,";

  private static final String DOUBLE_QUOTE = "\"";

  /**
   * Regex alternatives for comma, opening parenthesis, closing parenthesis and double quote: the
   * characters that would make a key value ambiguous inside the parenthesised, comma-separated id.
   */
  private static final String REGEX_PATTERN_KEY_COLUMN = "(" + COMMA + "|" + PARENTHESES_BEGIN + "|" + PARENTHESES_END + "|" + DOUBLE_QUOTE + ")";

  /**
   * Emits a SQL DECODE that leaves a key value unchanged when REGEXP_INSTR finds none of those
   * characters. Otherwise it wraps the value in double quotes and doubles any inner double quotes:
   * a,b becomes "a,b" and x"y becomes "x""y", so the separators of the id stay unambiguous.
   */
  private static String escapeKeyColumn(String keyColumn) {
    return
      "DECODE(" +
        "REGEXP_INSTR(" + keyColumn + ", '" + REGEX_PATTERN_KEY_COLUMN + "')" +
        ", '0', " + keyColumn + ", '\"' || " +
        "REGEXP_REPLACE" + "(" + keyColumn + ", '" + DOUBLE_QUOTE + "', '" + DOUBLE_QUOTE + DOUBLE_QUOTE + "') " +
        "|| '\"')";
  }

  /**
   * Builds the SELECT list whose results fill the temporary table, with aliases that match the
   * column names declared by the modify translators. addedVars keeps only the first occurrence of
   * each alias, so a property that is set twice is selected once.
   */
  static List<ExpAsVar> generateSelectElements(ModifyQuery modifyQuery,
      MetadataConnector metadataConnector) {
    Set<String> addedVars = new HashSet<>();
    List<ExpAsVar> selectElements = new ArrayList<>();
    Set<QueryVertex> patternVertices = getPatternVertices(modifyQuery);
    TableTranslator.VariableTableBinding variableTableBinding =
      TableTranslator.generateVariableTableBinding(modifyQuery.getGraphPattern(),
          metadataConnector);
    modifyQuery.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(SetPropertyExpression property) {
        // Each SET value expression is selected under its property access text, e.g. n.age. That
        // text becomes the temporary table column read by inserts and updates.
        String var = property.getPropertyAccess().toString();
        if (!addedVars.contains(var)) {
          selectElements.add(new ExpAsVar(property.getValueExpression(), var, true));
          addedVars.add(var);
        }
      }

      @Override
      public void visit(EdgeInsertion edgeInsertion) {
        // super.visit runs first so that the edge insertion's own SET properties are still
        // collected.
        super.visit(edgeInsertion);
        addEdge(edgeInsertion.getEdge());
      }

      private void addEdge(QueryEdge queryEdge) {
        addVertex(queryEdge.getSrc());
        addVertex(queryEdge.getDst());
      }

      // Only endpoints bound in MATCH are selected. The key column count comes from the first
      // table in the vertex's binding; for example, vertex v with a two-column key gets the alias
      // _ora_comp_key_v_2 around the key function call.
      private void addVertex(QueryVertex queryVertex) {
        if (patternVertices.contains(queryVertex)) {
          int numKeyColumns = metadataConnector.getVertexTableKey(
                variableTableBinding.vertexTableMap.get(queryVertex).iterator().next()).size();
          String var = KEY_COLUMNS + queryVertex.getName() + "_" + numKeyColumns;
          if (!addedVars.contains(var)) {
            selectElements.add(new ExpAsVar(new FunctionCall(KEY_COLUMNS_FUNCTION, PgqlUtils.buildList(new VarRef(queryVertex))), var, true));
            addedVars.add(var);
          }
        }
      }

      @Override
      public void visit(Update update) {
        // super.visit runs first so that the update's SET properties are still collected before
        // the element reference is added.
        super.visit(update);
        addVarRef(update.getElement());
      }

      // Deletions contribute only their variable references, and super is not called here.
      @Override
      public void visit(DeleteClause deleteClause) {
        deleteClause.getDeletions().forEach(this::addVarRef);
      }

      // Plain variable references are selected under their own text, which is the name of the
      // alias column declared by updates and deletes.
      private void addVarRef(VarRef varRef) {
        String var = varRef.toString();
        if (!addedVars.contains(var)) {
          selectElements.add(new ExpAsVar(varRef, var, false));
          addedVars.add(var);
        }
      }
    });
    return selectElements;
  }

  /**
   * Collects the pattern's vertices plus the source and destination of every connection. Returns
   * an empty set when the query has no graph pattern.
   */
  private static Set<QueryVertex> getPatternVertices(ModifyQuery modifyQuery) {
    Set<QueryVertex> patternVertices = new HashSet<>();
    if (modifyQuery.getGraphPattern() != null) {
      patternVertices.addAll(modifyQuery.getGraphPattern().getVertices());
      modifyQuery.getGraphPattern().getConnections().forEach(
          connection -> {
            patternVertices.add(connection.getSrc());
            patternVertices.add(connection.getDst());
          });
    }
    return patternVertices;
  }
}
