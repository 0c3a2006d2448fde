/*
 * Translates a PGQL path pattern between a source and a destination vertex into a SQL table
 * expression: a ShortestPath construct when useWithClause holds, otherwise a RecursiveWith.
 * translatePath builds the projection of a single hop (source, destination, edge columns and the
 * XML-tagged path expressions). It translates that hop once per edge variant from
 * AnyDirectedEdgeExtender and unions the results. The source and destination queries come from the
 * per-path filters held in TranslationInfo, which is the kind of object pushFilters fills by
 * walking outward from each end vertex. pushFilters may also reverse the path and mark every path
 * expression as reversed, and both methods reject bind variables where the WITH-clause form cannot
 * carry them.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static oracle.pg.rdbms.pgql.DbmsUtils.escapeAndEnquoteLiteral;
import static oracle.pg.rdbms.pgql.DbmsUtils.splitClobInChunks;
import static oracle.pg.rdbms.pgql.PgqlUtils.buildList;
import static oracle.pg.rdbms.pgql.pgview.translation.TableTranslator.generateAllPatternInstantiations;
import static oracle.pg.rdbms.pgql.pgview.translation.TableTranslator.generateVariableTableBinding;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.TableTranslator.VariableTableBinding;
import oracle.pg.rdbms.pgql.pgview.translation.TranslationInfo.PathFilters;
import oracle.pg.rdbms.pgql.pgview.translation.TranslationInfo.PathFilters.Filter;
import oracle.pg.rdbms.pgql.pgview.translation.TranslationInfo.Position;
import oracle.pg.rdbms.pgql.pgview.translation.expression.EmptyProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.RecursiveWith;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ShortestPath;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Union;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.PathMode;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.InPredicate;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.ir.unnest.OneRowPerStep;
import oracle.pgql.lang.ir.unnest.RowsPerMatchType;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translator for path pattern connections.
 */
public class PathTranslator {

  /**
   * Used only by pushFilters, to log the computed source and destination filters at debug level.
   */
  private static final Logger ms_log = LoggerFactory.getLogger(PathTranslator.class);

  /**
   * Prefix shared by the source, destination and edge column names; isPathVar recognises
   * path-element columns by it.
   */
  public static final String PATH_ELEM_PREFIX = "$_";

  /**
   * Appended to the source or destination column name when its key columns differ across tables,
   * so "$_src" becomes "$_src_tc"; needsToChar detects it.
   */
  public static final String TO_CHAR_SUFFIX = "_tc";

  public static final String SRC_PATH_VERTEX = PATH_ELEM_PREFIX + "src";

  public static final String DST_PATH_VERTEX = PATH_ELEM_PREFIX + "dst";

  /**
   * Edge column name, projected only for TRAIL paths.
   */
  public static final String PATH_EDGE = PATH_ELEM_PREFIX + "edge";

  /**
   * Per-expression record stored as a value in the path-expression map of TranslationInfo, tying
   * an aggregation or unnested expression to its path, its tag number and its SQL type.
   */
  static class PathExpressionInfo {

    QueryPath queryPath;

    /**
     * Set to true by pushFilters for every entry when it reverses the path.
     */
    boolean isReversed;

    /**
     * Forms the tag around this expression in the XML string, e.g. 2 gives "<EXP2>" and "</EXP2>".
     */
    int expNumber;

    /**
     * translatePath overwrites this for property accesses, using the table metadata of each
     * pattern instantiation.
     */
    String dataType;

    /**
     * True when the key is a ONE ROW PER STEP expression; false when the key is an
     * AbstractAggregation whose inner expression is projected.
     */
    boolean isUnnestedExpression;

    /**
     * indicates if this aggregation requires an additional element_number column
     */
    boolean requiresElementNumber;

    /**
     * the number of keys columns added by this function
     */
    int numKeyColumns;

    /**
     * isReversed always starts false, and numKeyColumns keeps its default of 0.
     */
    public PathExpressionInfo(QueryPath queryPath, int expNumber, String dataType, boolean isUnnestedExpression,
                              boolean requiresElementNumber) {
      this.queryPath = queryPath;
      this.expNumber = expNumber;
      this.dataType = dataType;
      this.isUnnestedExpression = isUnnestedExpression;
      this.requiresElementNumber = requiresElementNumber;

      this.isReversed = false;
    }

  }

  /**
   * Rejects CHEAPEST, SHORTEST with ties, any rows-per-match other than per match or per step, and
   * ONE ROW PER STEP with zero minimum hops, before any translation work starts. It returns a
   * ShortestPath or a RecursiveWith whose pattern text is the union of one hop translated per edge
   * variant.
   */
  static TableExpression translatePath(QueryPath queryPath, Map<QueryVariable, String> variableTableMap, MetadataConnector metadataConnector, TranslationInfo translationInfo, QueryContext ctx) {
    if (queryPath.getPathFindingGoal() == PathFindingGoal.CHEAPEST) {
      throw new UnsupportedOperationException("CHEAPEST finding goal is not supported");
    }

    if (queryPath.getPathFindingGoal() == PathFindingGoal.SHORTEST && queryPath.getWithTies()) {
      throw new UnsupportedOperationException("ALL SHORTEST finding goal is not supported");
    }

    if (queryPath.getRowsPerMatch().getRowsPerMatchType() != RowsPerMatchType.ONE_ROW_PER_MATCH
        && queryPath.getRowsPerMatch().getRowsPerMatchType() != RowsPerMatchType.ONE_ROW_PER_STEP) {
      throw new UnsupportedOperationException("Only ONE ROW PER MATCH and ONE ROW PER STEP are supported");
    }

    if (queryPath.getRowsPerMatch().getRowsPerMatchType() == RowsPerMatchType.ONE_ROW_PER_STEP && queryPath.getMinHops() == 0) {
      throw new UnsupportedOperationException("ONE ROW PER STEP only supports paths with a MIN HOP > 0; use quantifiers like + or {1,} to work around");
    }

    // Order matters: index 0 must be the source column and index 1 the destination column, because
    // the compatibility check renames these columns by index.
    List<ExpAsVar> subSelectElems = new ArrayList<>();

    List<QueryVertex> vertices = queryPath.getVertices();
    List<VertexPairConnection> connections = queryPath.getConnections();

    // At least two vertices and one connection are required; otherwise the final else throws.
    if (vertices.size() >= 2 && connections.size() >= 1) {
      int srcVertexIdx = 0;
      int dstVertexIdx = (vertices.size() - 1);

      // The first and last vertices of the path describe one hop, projected as the source and
      // destination columns.
      subSelectElems.add(new ExpAsVar(new VarRef(vertices.get(srcVertexIdx)), SRC_PATH_VERTEX, true));
      subSelectElems.add(new ExpAsVar(new VarRef(vertices.get(dstVertexIdx)), DST_PATH_VERTEX, true));

      // Only TRAIL projects the edge itself; the other modes project two empty-string columns,
      // edge_table and edge_key, in its place.
      if (queryPath.getPathMode() == PathMode.TRAIL) {
        subSelectElems.add(new ExpAsVar(new VarRef(connections.get(0)), PATH_EDGE, true));
      } else {
        subSelectElems.add(new ExpAsVar(new ConstString(""), "edge_table", true));
        subSelectElems.add(new ExpAsVar(new ConstString(""), "edge_key", true));
      }

      Map<QueryExpression, PathExpressionInfo> pathExpressions = translationInfo.getPathExpressions();

      // Collects the expressions that belong to this path into one concatenation, each wrapped in
      // its own tag, e.g. numbers 1 and 3 give "<EXP1>" a "</EXP1>" followed by "<EXP3>" b
      // "</EXP3>". If nothing is collected, the result is the empty-string constant.
      QueryExpression expressions = pathExpressions.entrySet()
        .stream()
        .filter(entry -> entry.getValue().queryPath.equals(queryPath))
        .<QueryExpression>map(entry -> {
          QueryExpression exp = entry.getKey();

          // Aggregations contribute only their argument, while unnested expressions have their ONE
          // ROW PER STEP variables remapped onto the first connection of the path.
          if (! entry.getValue().isUnnestedExpression) {
            exp = ((AbstractAggregation) exp).getExp();
          } else if (exp.getExpType() == QueryExpression.ExpressionType.VARREF) {
            exp = new VarRef(getCorrespondingPathVariable(queryPath, ((VarRef) exp).getVariable()));
          } else if (exp.getExpType() == QueryExpression.ExpressionType.PROP_ACCESS) {
            PropertyAccess pa = (PropertyAccess) exp;
            exp =  new PropertyAccess(getCorrespondingPathVariable(queryPath, pa.getVariable()), pa.getPropertyName());
          } else if (exp.getExpType() == QueryExpression.ExpressionType.FUNCTION_CALL) {
            FunctionCall fc = (FunctionCall) exp;
            String functionName = fc.getFunctionName();
            String functionNameLower = functionName.toLowerCase();

            /**
             * ELEMENT_NUMBER() and MATCH_NUMBER() are left out of the path expressions
             */
            if (functionNameLower.equals("element_number") || functionNameLower.equals("match_number")) {
              return null;
            }

            // Within path expressions, _ora_comp_key_f_ is replaced by _ora_comp_key_xml_f_; the
            // original call keeps its name.
            if (functionNameLower.equals("_ora_comp_key_f_")) {
              functionName = "_ora_comp_key_xml_f_";
            }

            List<QueryExpression> newArgs = new ArrayList<>();
            for (QueryExpression arg : fc.getArgs()) {
              // Only arguments that are direct variable references are remapped; nested
              // expressions pass through unchanged.
              if (arg.getExpType() == QueryExpression.ExpressionType.VARREF) {
                newArgs.add(new VarRef(getCorrespondingPathVariable(queryPath, ((VarRef) arg).getVariable())));
              } else {
                newArgs.add(arg);
              }
            }
            exp = new FunctionCall(functionName, newArgs);
          } else {
            // Unnested expressions other than variable references, property accesses and function
            // calls are left out of the XML.
            return null;
          }
          // Throws if the rewritten expression contains a bind variable.
          checkBindVariables(exp, true);

          String expTag = "EXP" + entry.getValue().expNumber;
          return new ConcatExpression(new ConcatExpression(new ConstString("<" + expTag + ">"), exp), new ConstString("</" + expTag + ">"));
        })
        .filter(Objects::nonNull)
        .reduce(ConcatExpression::new)
        .orElse(new ConstString(""));

      QueryExpression pathExpressionsXml = new ConcatExpression(new ConcatExpression(new ConstString("<EXPRESSIONS>"), expressions), new ConstString("</EXPRESSIONS>"));

      subSelectElems.add(new ExpAsVar(pathExpressionsXml, "exp", true));

      // Mutable holders let the lambda below record results. checkedCompatible makes the
      // key-compatibility check run at most once across all edge variants.
      MutableBoolean checkedCompatible = new MutableBoolean(false);
      MutableBoolean srcNeedsToChar = new MutableBoolean(false);
      MutableBoolean dstNeedsToChar = new MutableBoolean(false);

      // Each index below getExtendedConnectionsSize selects one edge variant through
      // replaceExtendedEdges, and compressExtendedEdges is called once all variants have been
      // translated.
      AnyDirectedEdgeExtender edgeExtender = new AnyDirectedEdgeExtender(queryPath, subSelectElems);

      TableExpression tab = IntStream.range(0, edgeExtender.getExtendedConnectionsSize()).mapToObj(extension -> {
        edgeExtender.replaceExtendedEdges(extension);

        VariableTableBinding variableTableBinding = generateVariableTableBinding(queryPath, metadataConnector);
        List<Map<QueryVariable, String>> patternInstantiation = generateAllPatternInstantiations(queryPath, variableTableBinding, metadataConnector);

        // The check runs only when the hop has more than one table instantiation, so a
        // single-table hop never gets the suffix. If the source keys are incompatible, column 0
        // gets the suffix, and srcVariableName below adds the same suffix to match it.
        if (! checkedCompatible.isTrue() && patternInstantiation.size() > 1) {
          int numKeyColumns = GraphPatternTranslator.getCompatibleKeyColumns(vertices.get(srcVertexIdx), metadataConnector, variableTableBinding);
          if (numKeyColumns == GraphPatternTranslator.INCOMPATIBLE_COLS) {
            ExpAsVar var = subSelectElems.get(0);
            var.setName(var.getName() + TO_CHAR_SUFFIX);
            srcNeedsToChar.setTrue();
          }

          numKeyColumns = GraphPatternTranslator.getCompatibleKeyColumns(vertices.get(dstVertexIdx), metadataConnector, variableTableBinding);
          if (numKeyColumns == GraphPatternTranslator.INCOMPATIBLE_COLS) {
            ExpAsVar var = subSelectElems.get(1);
            var.setName(var.getName() + TO_CHAR_SUFFIX);
            dstNeedsToChar.setTrue();
          }

          checkedCompatible.setTrue();
        }

        // preprocess path expressions and set types
        pathExpressions.entrySet().stream()
          .filter(entry -> entry.getValue().queryPath.equals(queryPath))
          .forEach(entry -> {
            if (entry.getValue().isUnnestedExpression) {
              if (entry.getKey().getExpType() == ExpressionType.PROP_ACCESS) {
                PropertyAccess pa = (PropertyAccess) entry.getKey();
                entry.getValue().dataType = getPropertyType(new PropertyAccess(getCorrespondingPathVariable(entry.getValue().queryPath, pa.getVariable()), pa.getPropertyName()), metadataConnector, patternInstantiation);
              }
            } else {
              AbstractAggregation agg = (AbstractAggregation) entry.getKey();
              // Only MAX, MIN and ARRAY_AGG over a property access get a resolved type; their
              // variable is looked up without remapping.
              if ((agg.getExpType() == ExpressionType.AGGR_MAX || agg.getExpType() == ExpressionType.AGGR_MIN
                  || agg.getExpType() == ExpressionType.AGGR_ARRAY_AGG) && agg.getExp().getExpType().equals(ExpressionType.PROP_ACCESS)) {
                PropertyAccess pa = (PropertyAccess) agg.getExp();
                entry.getValue().dataType = getPropertyType(pa, metadataConnector, patternInstantiation);
              }
            }
          });

        // Path expressions are passed as an empty map here, because they already travel inside the
        // XML column.
        return generateTranslation(patternInstantiation, queryPath, subSelectElems, metadataConnector, Collections.emptyMap(), ctx, translationInfo.subqueryInfo);
      })
        .filter(tableExpression -> ! tableExpression.getClass().equals(EmptyProjection.class))
        .reduce(Union::new)
        .orElse(new EmptyProjection(subSelectElems));

      edgeExtender.compressExtendedEdges();

      String patternTranslation = tab.prettyPrint();

      PathFilters filters = translationInfo.getPathFilters(queryPath);

      String srcVariableName = SRC_PATH_VERTEX;
      if (srcNeedsToChar.isTrue()) {
        srcVariableName += TO_CHAR_SUFFIX;
      }

      // The start query projects the source vertex under the possibly suffixed name. Outer-query
      // references stay in its constraints only when shortest-path cursors are supported.
      String srcTranslation = generateTranslation(variableTableMap, queryPath.getSrc(), srcVariableName, filters.srcFilter, ctx.isShortestPathCursorSupported(), metadataConnector, Collections.emptyMap(), ctx, translationInfo.subqueryInfo).prettyPrint();

      if (useWithClause(queryPath)) {
        // The pattern is inlined as a quoted literal while ctx.spPathVC holds and the text is at
        // most 3500 characters. Otherwise the flag is cleared on the shared context, so a
        // 4000-character pattern and every later path in this context use chunked CLOB text.
        if (ctx.spPathVC && patternTranslation.length() <= 3500) {
          patternTranslation = escapeAndEnquoteLiteral(patternTranslation, false);
        } else {
          ctx.spPathVC = false;
          patternTranslation = splitClobInChunks(patternTranslation);
        }

        // With cursor support, the start query is embedded as cursor(...) instead of as text, so
        // its length limit does not apply.
        if (ctx.isShortestPathCursorSupported()) {
          srcTranslation = "cursor(" + srcTranslation + ")";
        } else {
          if (ctx.spStartVC && srcTranslation.length() <= 3500) {
            srcTranslation = escapeAndEnquoteLiteral(srcTranslation, false);
          } else {
            ctx.spStartVC = false;
            srcTranslation = splitClobInChunks(srcTranslation);
          }
        }

        String dstVariableName = DST_PATH_VERTEX;
        if (dstNeedsToChar.isTrue()) {
          dstVariableName += TO_CHAR_SUFFIX;
        }

        // The end query never keeps constraints with outer-query references.
        String dstTranslation = generateTranslation(variableTableMap, queryPath.getDst(), dstVariableName, filters.dstFilter, false, metadataConnector, Collections.emptyMap(), ctx, translationInfo.subqueryInfo).prettyPrint();

        // Same 3500-character literal-or-chunks choice as the pattern text, governed by
        // ctx.spEndVC.
        if (ctx.spEndVC && dstTranslation.length() <= 3500) {
          dstTranslation = escapeAndEnquoteLiteral(dstTranslation, false);
        } else {
          ctx.spEndVC = false;
          dstTranslation = splitClobInChunks(dstTranslation);
        }

        String pathMode = queryPath.getPathMode().name();
        // For the ALL goal, Integer.MAX_VALUE stands in for k; e.g. ALL SIMPLE reaches this point
        // with k equal to Integer.MAX_VALUE.
        int k = queryPath.getPathFindingGoal() == PathFindingGoal.ALL ? Integer.MAX_VALUE : queryPath.getKValue();

        switch (queryPath.getPathMode()) {
        case WALK:
        case ACYCLIC:
        case SIMPLE:
        case TRAIL:
          pathMode = escapeAndEnquoteLiteral(pathMode, false);
          return new ShortestPath(queryPath, srcTranslation, dstTranslation, patternTranslation, k, queryPath.getMinHops(), queryPath.getMaxHops(), pathMode, queryPath.getRowsPerMatch().getRowsPerMatchType() == RowsPerMatchType.ONE_ROW_PER_STEP);
        default:
          throw new PgqlToSqlException("Path mode not supported: " + queryPath.getPathMode());
        }
      } else {
        // Reached only for the ALL goal with WALK, ACYCLIC or TRAIL. No end query is passed, and
        // the cycle and edge-reuse rules are given as the two mode flags.
        return new RecursiveWith(queryPath, srcTranslation, "", patternTranslation, queryPath.getKValue(), queryPath.getMinHops(), queryPath.getMaxHops(), queryPath.getPathMode() == PathMode.ACYCLIC, queryPath.getPathMode() == PathMode.TRAIL, queryPath.getRowsPerMatch().getRowsPerMatchType() == RowsPerMatchType.ONE_ROW_PER_STEP);
      }
    } else {
      throw new UnsupportedOperationException("Need at least one connection in path pattern");
    }
  }

  /**
   * Maps the ONE ROW PER STEP variables (vertex1, vertex2, edge) onto the first connection of the
   * path by name. For an INCOMING connection, vertex1 maps to its destination and vertex2 to its
   * source. Any other variable is returned unchanged. The cast requires a OneRowPerStep
   * rows-per-match.
   */
  static QueryVariable getCorrespondingPathVariable(QueryPath queryPath, QueryVariable variable) {
    String variableName = variable.getName();
    OneRowPerStep orps = ((OneRowPerStep) queryPath.getRowsPerMatch());
    VertexPairConnection connection = queryPath.getConnections().get(0);
    if (variableName.equals(orps.getVertex1().getName())) {
      if (connection.getDirection() == Direction.INCOMING) {
        return connection.getDst();
      } else {
        return connection.getSrc();
      }
    } else if (variableName.equals(orps.getVertex2().getName())) {
      if (connection.getDirection() == Direction.INCOMING) {
        return connection.getSrc();
      } else {
        return connection.getDst();
      }
    } else if (variableName.equals(orps.getEdge().getName())) {
      return connection;
    }
    return variable;
  }

  /**
   * Tries the instantiations in order and stops at the first non-null column type. Variables that
   * are neither vertices nor edges never get a lookup, so they fall back to varchar2(4000).
   */
  private static String getPropertyType(PropertyAccess pa, MetadataConnector metadataConnector, List<Map<QueryVariable, String>> patternInstantiation) {
    String dataType = null;
    // assume that instantiations for a certain variable have the same type
    for (int i = 0; i < patternInstantiation.size() && dataType == null; i++) {
      String tableName = patternInstantiation.get(i).get(pa.getVariable());
      switch (pa.getVariable().getVariableType()) {
        case VERTEX:
          dataType = metadataConnector.getColumnTypeForVertexProperty(tableName, pa.getPropertyName());
          break;
        case EDGE:
          dataType = metadataConnector.getColumnTypeForEdgeProperty(tableName, pa.getPropertyName());
          break;
      }
    }

    if (dataType == null) {
      dataType = "varchar2(4000)"; // default type
    }

    return dataType;
  }

  /**
   * Builds a fresh SubqueryInfo that keeps only forParentWhere and insideAggregate from the outer
   * one; every collection starts empty and the third argument is null.
   */
  private static SubqueryInfo getSubQueryInfo(SubqueryInfo subqueryInfo) {
    return new SubqueryInfo(new HashMap<>(), new HashMap<>(), null, new HashSet<>(), subqueryInfo.forParentWhere, new HashMap<>(), subqueryInfo.insideAggregate);
  }

  /**
   * Registers every connection and vertex of the path in the fresh SubqueryInfo, under its name,
   * before translating the hop pattern over all instantiations.
   */
  static TableExpression generateTranslation(List<Map<QueryVariable, String>> patternInstantiations, QueryPath queryPath, List<ExpAsVar> subSelectElems, MetadataConnector metadataConnector, Map<QueryExpression, PathExpressionInfo> pathExpressions, QueryContext ctx, SubqueryInfo subqueryInfo) {
    SubqueryInfo pathSubqueryInfo = getSubQueryInfo(subqueryInfo);

    pathSubqueryInfo.connections.addAll(queryPath.getConnections());
    queryPath.getConnections().forEach(e ->
            pathSubqueryInfo.variables.put(e.getName(), new Pair<>(true, e)));
    queryPath.getVertices().forEach(v ->
            pathSubqueryInfo.variables.put(v.getName(), new Pair<>(true, v)));

    return GraphPatternTranslator.generateTranslation(patternInstantiations, new HashSet<>(queryPath.getVertices()), new HashSet<>(queryPath.getConnections()), queryPath.getConstraints(), subSelectElems, metadataConnector, pathExpressions, ctx, pathSubqueryInfo);
  }

  /**
   * Translates the start or end query: it projects one vertex under variableName and joins only
   * the vertices, connections and constraints gathered in the filter. If outer references are not
   * allowed, constraints that contain outer-query references are dropped instead of being
   * rejected.
   */
  static TableExpression generateTranslation(Map<QueryVariable, String> patternInstantiation, QueryVertex queryVertex, String variableName, Filter filter, boolean allowOuterReferences, MetadataConnector metadataConnector, Map<QueryExpression, PathExpressionInfo> pathExpressions, QueryContext ctx, SubqueryInfo subqueryInfo) {
    List<ExpAsVar> subSelectElems = buildList(new ExpAsVar(new VarRef(queryVertex), variableName, true));

    Set<QueryExpression> constraints = filter.constraints;

    if (! allowOuterReferences) {
      constraints = constraints.stream()
        .filter(exp -> ! hasOuterQueryReferences(exp))
        .collect(Collectors.toSet());
    }

    return GraphPatternTranslator.generateTranslation(Collections.singletonList(patternInstantiation), filter.vertices, filter.connections, constraints, subSelectElems, metadataConnector, pathExpressions, ctx, getSubQueryInfo(subqueryInfo));
  }

  /**
   * True when the expression contains a call named exactly _ora_join_key_to_var_ or
   * _ora_varref_function_; the name comparison is case-sensitive.
   */
  private static boolean hasOuterQueryReferences(QueryExpression exp) {
    MutableBoolean result = new MutableBoolean(false);
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(FunctionCall functionCall) {
        if ("_ora_join_key_to_var_".equals(functionCall.getFunctionName())
          || "_ora_varref_function_".equals(functionCall.getFunctionName())) {
          result.setTrue();
        }
      }
    });

    return result.getValue();
  }


  /**
   * Push filters down based on the path direction
   */
  static void pushFilters(QueryPath queryPath, PathFilters pathFilters, Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> vertexConnections, Map<QueryVariable, List<QueryExpression>> vertexConstraints, Map<QueryExpression, PathExpressionInfo> pathExpressions, QueryContext ctx) {
    pushFilters(queryPath.getSrc(), queryPath, vertexConnections, vertexConstraints, pathFilters.srcFilter, ctx);
    pushFilters(queryPath.getDst(), queryPath, vertexConnections, vertexConstraints, pathFilters.dstFilter, ctx);

    if (ctx.reversePath) {
      if (pathFilters.dstFilter.filterWeight() > pathFilters.srcFilter.filterWeight()) {
        reversePath(queryPath);

        // reverse source and destination filters
        pathFilters.reverseFilter();

        // mark all path expressions as reversed
        pathExpressions.values().forEach(info -> info.isReversed = true);
      }
    }

    // When hop pushing is disabled for a side, that filter's connections are removed after any
    // reversal, so the flags apply to the final source and destination.
    if (! ctx.pushSrcHops) {
      pathFilters.srcFilter.removeConnections(vertexConstraints);
    }

    if (! ctx.pushDstHops) {
      pathFilters.dstFilter.removeConnections(vertexConstraints);
    }

    // In the WITH-clause form, bind variables in source constraints throw unless cursors are
    // supported. Destination constraints that contain any bind variable are all discarded, and
    // bind variables in the path's own constraints always throw.
    if (useWithClause(queryPath)) {
      // throw error if bind variables are present
      if (! ctx.isShortestPathCursorSupported()) {
        checkBindVariables(pathFilters.srcFilter.constraints, true);
      }

      // remove the destination filters if they contain bind variables
      if (checkBindVariables(pathFilters.dstFilter.constraints, false)) {
        pathFilters.dstFilter.removeConstraints();
      }

      checkBindVariables(queryPath.getConstraints(), true);
    }

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Query path:" + queryPath);
      ms_log.debug("SRC Vertices:" + pathFilters.srcFilter.vertices);
      ms_log.debug("SRC Constraints:" + pathFilters.srcFilter.constraints);
      ms_log.debug("SRC Connections:" + pathFilters.srcFilter.connections.stream().map(x -> x.getSrc().toString() + x + x.getDst()).collect(Collectors.joining("\n")));
      ms_log.debug("DST Vertices:" + pathFilters.dstFilter.vertices);
      ms_log.debug("DST Constraints:" + pathFilters.dstFilter.constraints);
      ms_log.debug("DST Connections:" + pathFilters.dstFilter.connections.stream().map(x -> x.getSrc().toString() + x + x.getDst()).collect(Collectors.joining("\n")));
    }
  }

  /**
   * Breadth-first walk from the anchor vertex over non-path connections. Each queue entry
   * accumulates the vertices, connections and constraints of its route, and a route is pushed into
   * finalFilter when it holds a pushable constraint. A vertex is processed only on its first
   * dequeue, which is its shortest route in hops.
   */
  private static void pushFilters(QueryVertex vertex, VertexPairConnection connection, Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> vertexConnections, Map<QueryVariable, List<QueryExpression>> vertexConstraints, Filter finalFilter, QueryContext ctx) {
    Queue<Filter> queue = new ArrayDeque<>();

    Filter filter = new PathFilters.Filter(vertex, connection);
    filter.constraints.addAll(vertexConstraints.get(vertex));
    queue.add(filter);

    // True when the anchor carries more than one constraint; then its filter is pushed even
    // without a constant comparison. It is reset after the first iteration, so it never applies to
    // neighbours.
    boolean zeroHops = filter.constraints.size() > 1; /* more than anchored vertex filter */

    Set<QueryVertex> visitedVertices = new HashSet<>();
    while (! queue.isEmpty()) {
      Filter currentFilter = queue.poll();
      QueryVertex currentVertex = currentFilter.vertex;
      if (! visitedVertices.contains(currentVertex)) {
        visitedVertices.add(currentVertex);

        if (zeroHops || isPushableFilter(currentFilter.constraints, ctx)) {
          // Emptying happens before the expansion below, so neighbour filters copy the emptied
          // state rather than what was just pushed.
          finalFilter.pushFilter(currentFilter);
          currentFilter.emptyFilter();
        }

        List<Pair<VertexPairConnection, Position>> newConnections = vertexConnections.get(currentFilter.vertex);
        // A vertex with a single connection has nothing to expand beyond the connection it was
        // reached through.
        if (newConnections.size() > 1) {
          for (Pair<VertexPairConnection, Position> connectionPair : newConnections) {
            VertexPairConnection newConnection = connectionPair.first;

            // Skips the connection that led to this vertex and every PATH-type connection, so the
            // walk never crosses into other path patterns.
            if (! newConnection.equals(currentFilter.connection.first) && newConnection.getVariableType() != QueryVariable.VariableType.PATH) {
              // Position.SRC means the current vertex is the connection's source, so the neighbour
              // is its destination, and vice versa.
              QueryVertex newVertex = connectionPair.second == Position.SRC ? newConnection.getDst() : newConnection.getSrc();

              Filter newFilter = new Filter(newVertex, newConnection);
              newFilter.vertices.addAll(currentFilter.vertices);
              newFilter.constraints.addAll(currentFilter.constraints);
              newFilter.constraints.addAll(vertexConstraints.get(newVertex));

              newFilter.connections.addAll(currentFilter.connections);
              newFilter.connections.add(newConnection);

              queue.add(newFilter);
            }
          }
        }
      }

      zeroHops = false;
    }
  }

  /**
   * One constant comparison is enough to make the whole accumulated set pushable.
   */
  private static boolean isPushableFilter(Set<QueryExpression> constraints, QueryContext ctx) {
    return constraints.stream()
      .anyMatch(filter -> isConstantFilter(filter, ctx));
  }

  /**
   * Accepts an equality between a constant and a property access or id() call, in either order
   * (e.g. v.name = 'x' or 5 = id(v)), or IN over such an expression with a literal value list. Any
   * other shape returns false.
   */
  private static boolean isConstantFilter(QueryExpression exp, QueryContext ctx) {
    if (exp.getExpType() == QueryExpression.ExpressionType.EQUAL) {
      Equal equal = (Equal) exp;

      QueryExpression exp1 = equal.getExp1();
      QueryExpression exp2 = equal.getExp2();

      return (isConstant(exp1.getExpType(), ctx) && isIdOrProperty(exp2)) || (isConstant(exp2.getExpType(), ctx) && isIdOrProperty(exp1));
    } else if (exp.getExpType() == QueryExpression.ExpressionType.IN_EXPRESSION) {
      InPredicate inPredicate = (InPredicate) exp;
      return isIdOrProperty(inPredicate.getExp()) && inPredicate.getInValueList().getExpType() == QueryExpression.ExpressionType.IN_VALUE_LIST;
    }
    return false;
  }

  private static boolean isIdOrProperty(QueryExpression exp) {
    ExpressionType type = exp.getExpType();
    return type == QueryExpression.ExpressionType.PROP_ACCESS
            || (type == ExpressionType.FUNCTION_CALL && (((FunctionCall) exp).getFunctionName().equalsIgnoreCase("id")));
  }

  /**
   * Bind variables count as constants only when shortest-path cursors are supported.
   */
  private static boolean isConstant(QueryExpression.ExpressionType expType, QueryContext ctx) {
    switch (expType) {
      case INTEGER:
      case DECIMAL:
      case STRING:
      case BOOLEAN:
      case DATE:
      case TIME:
      case TIMESTAMP:
      case TIME_WITH_TIMEZONE:
      case TIMESTAMP_WITH_TIMEZONE:
        return true;
      case BIND_VARIABLE:
        return ctx.isShortestPathCursorSupported();
      default:
        return false;
    }
  }

  static boolean isPathVar(ExpAsVar expAsVar) {
    return expAsVar.getName().startsWith(PATH_ELEM_PREFIX);
  }

  static boolean needsToChar(ExpAsVar expAsVar) {
    return expAsVar.getName().endsWith(TO_CHAR_SUFFIX);
  }

  /**
   * False only for the ALL goal with WALK, ACYCLIC or TRAIL; e.g. ANY SHORTEST WALK and ALL SIMPLE
   * both return true.
   */
  static boolean useWithClause(QueryPath path) {
    return path.getPathFindingGoal() != PathFindingGoal.ALL
            || (path.getPathMode() != PathMode.WALK && path.getPathMode() != PathMode.ACYCLIC && path.getPathMode() != PathMode.TRAIL);
  }

  /**
   * Stops at the first expression that contains a bind variable, or throws there when throwError
   * is set.
   */
  static boolean checkBindVariables(Set<QueryExpression> queryExpressions, boolean throwError) {
    return queryExpressions.stream().anyMatch(q -> checkBindVariables(q, throwError));
  }

  /**
   * With throwError, the first bind variable visited raises UnsupportedOperationException;
   * otherwise the result tells whether any bind variable was seen.
   */
  static boolean checkBindVariables(QueryExpression queryExpression, boolean throwError) {
    MutableBoolean hasBindVariable = new MutableBoolean(false);
    queryExpression.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(BindVariable bv) {
        if (throwError) {
          throw new UnsupportedOperationException("Use of bind variables for path queries is not supported");
        }

        hasBindVariable.setTrue();
      }
    });

    return hasBindVariable.booleanValue();
  }

  /**
   * Reverses in place the connection and vertex lists returned by the getters, then swaps the
   * source and destination vertices.
   */
  private static void reversePath(QueryPath queryPath) {
    Collections.reverse(queryPath.getConnections());
    Collections.reverse(queryPath.getVertices());

    QueryVertex aux = queryPath.getDst();
    queryPath.setDst(queryPath.getSrc());
    queryPath.setSrc(aux);
  }

}
