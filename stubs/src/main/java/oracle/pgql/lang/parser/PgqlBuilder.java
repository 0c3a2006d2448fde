// Stand-in for Oracle's PGQL parser (not available): turns the parse tree of Pgql.g4 into the oracle.pgql.lang IR,
// with the conventions the translators of this project rely on (e.g. label expressions as has_label constraints).
package oracle.pgql.lang.parser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.ddl.CallStatement;
import oracle.pgql.lang.ddl.propertygraph.BaseElementTable;
import oracle.pgql.lang.ddl.propertygraph.BaseGraph;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.CreateSuperPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.DropPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.DerivedTable;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.PathMode;
import oracle.pgql.lang.ir.PgqlStatement;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.*;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.*;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.*;
import oracle.pgql.lang.ir.QueryExpression.Constant.*;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.*;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.*;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.TableExpression;
import oracle.pgql.lang.ir.modify.DeleteClause;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.Insertion;
import oracle.pgql.lang.ir.modify.Modification;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.Update;
import oracle.pgql.lang.ir.modify.UpdateClause;
import oracle.pgql.lang.ir.modify.VertexInsertion;
import oracle.pgql.lang.ir.unnest.OneRowPerStep;
import oracle.pgql.lang.metadata.AbstractMetadataProvider;
import oracle.pgql.lang.parser.PgqlParser.*;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class PgqlBuilder extends PgqlBaseVisitor<QueryExpression> {

  /** A semantic error; its message names line, column and token like a syntax error. */
  public static class BuildException extends RuntimeException {
    public BuildException(String message) {
      super(message);
    }
  }

  /** Variables of one query block; variables of enclosing blocks are visible through parent. */
  private static final class Scope {
    final Scope parent;
    final Map<String, QueryVariable> variables = new LinkedHashMap<>();
    final Map<String, ExpAsVar> aliases = new HashMap<>();
    final Set<QueryVariable> declared = new LinkedHashSet<>(); // variables of its FROM clause, in order (SELECT *)

    Scope(Scope parent) {
      this.parent = parent;
    }
  }

  /** FROM clause of a query block. */
  private static final class From {
    final List<TableExpression> tables = new ArrayList<>();
    SchemaQualifiedName graphName;
  }

  private final List<Integer> bindVariables = new ArrayList<>(); // token indexes of the bind variables, in text order
  private final Set<QueryVariable> groupVariables = new HashSet<>(); // edges inside quantified paths
  private int anonymousCount;
  private Scope scope = new Scope(null);
  private final Map<QueryVariable, Set<String>> labelNames = new HashMap<>(); // labels of the label expressions (n.*)
  private final AbstractMetadataProvider metadataProvider; // null: n.* stays AllProperties

  public PgqlBuilder(AbstractMetadataProvider metadataProvider) {
    this.metadataProvider = metadataProvider;
  }

  public static String message(int line, int column, String token, String msg) {
    // Each error is one line with a 1-based column, since ANTLR's position 0 is printed as column
    // 1. The PGQL library's messages instead quote the offending query line and mark the token
    // beneath it with carets.
    return "Error at line " + line + ", column " + (column + 1) + (token == null ? "" : ", at '" + token + "'") + ": " + msg;
  }

  private static BuildException error(ParserRuleContext ctx, String msg) {
    Token t = ctx.getStart();
    return new BuildException(message(t.getLine(), t.getCharPositionInLine(), t.getText(), msg));
  }

  public PgqlStatement build(StatementContext ctx) {
    collectBindVariables(ctx);
    if (ctx.query() != null) {
      return buildQuery(ctx.query());
    } else if (ctx.modifyQuery() != null) {
      return buildModify(ctx.modifyQuery());
    } else if (ctx.createPropertyGraph() != null) {
      return buildCreate(ctx.createPropertyGraph());
    } else if (ctx.dropPropertyGraph() != null) {
      return new DropPropertyGraph(graphName(ctx.dropPropertyGraph().graphName()));
    }
    CallStatementContext call = ctx.callStatement();
    List<IdentifierContext> ids = call.identifier();
    return new CallStatement(ids.size() == 2 ? name(ids.get(0)) : null, name(ids.get(ids.size() - 1)), expressions(call.expression()));
  }

  private void collectBindVariables(ParseTree tree) {
    if (tree instanceof BindVariableContext) {
      bindVariables.add(((BindVariableContext) tree).getStart().getTokenIndex());
    }
    for (int i = 0; i < tree.getChildCount(); i++) {
      collectBindVariables(tree.getChild(i));
    }
  }

  // ------------------------------------------------------------------ names and variables

  private static String unquote(String text, boolean upperCase) {
    if (text.startsWith("\"")) {
      return text.substring(1, text.length() - 1).replace("\"\"", "\"");
    }
    return upperCase ? text.toUpperCase(Locale.ROOT) : text;
  }

  private static String name(IdentifierContext id) {
    return unquote(id.getText(), true);
  }

  private static List<String> names(IdentifierListContext ids) {
    return ids.identifier().stream().map(PgqlBuilder::name).collect(Collectors.toList());
  }

  private static SchemaQualifiedName graphName(GraphNameContext ctx) {
    List<IdentifierContext> ids = ctx.identifier();
    return new SchemaQualifiedName(ids.size() == 2 ? name(ids.get(0)) : null, name(ids.get(ids.size() - 1)));
  }

  private String anonymousName(String kind) {
    return "ANONYMOUS_" + kind + "_" + (++anonymousCount);
  }

  /** A vertex, edge, path or derived-table column of this or an enclosing query block. */
  private QueryVariable lookupVariable(String name) {
    for (Scope s = scope; s != null; s = s.parent) {
      if (s.variables.containsKey(name)) {
        return s.variables.get(name);
      }
    }
    return null;
  }

  private QueryVariable resolve(IdentifierContext id) {
    String name = name(id);
    QueryVariable v = scope.variables.containsKey(name) ? scope.variables.get(name) : scope.aliases.get(name);
    if (v == null) {
      v = lookupVariable(name);
    }
    if (v == null) {
      throw error(id, "Unresolved variable " + name);
    }
    return v;
  }

  // ------------------------------------------------------------------ queries

  private SelectQuery buildQuery(QueryContext ctx) {
    Scope outer = scope;
    scope = new Scope(outer);
    try {
      From from = buildFrom(ctx.fromClause());
      Set<QueryExpression> constraints = where(ctx.whereClause(), from);
      GroupBy groupBy = groupBy(ctx.groupByClause());
      Projection projection = projection(ctx.selectClause(), from.graphName);
      QueryExpression having = ctx.havingClause() == null ? null : visit(ctx.havingClause().expression());
      OrderBy orderBy = ctx.orderByClause() == null ? null : orderBy(ctx.orderByClause().orderElem());
      QueryExpression[] limitOffset = limitOffset(ctx.limitOffset());
      return new SelectQuery(projection, from.graphName, from.tables, constraints, groupBy, having, orderBy, limitOffset[0],
          limitOffset[1]);
    } finally {
      scope = outer;
    }
  }

  private ModifyQuery buildModify(ModifyQueryContext ctx) {
    From from = ctx.fromClause() == null ? new From() : buildFrom(ctx.fromClause());
    Set<QueryExpression> constraints = where(ctx.whereClause(), from);
    GroupBy groupBy = groupBy(ctx.groupByClause());
    QueryExpression having = ctx.havingClause() == null ? null : visit(ctx.havingClause().expression());
    OrderBy orderBy = ctx.orderByClause() == null ? null : orderBy(ctx.orderByClause().orderElem());
    QueryExpression[] limitOffset = limitOffset(ctx.limitOffset());
    List<Modification> modifications = new ArrayList<>();
    for (ModificationContext m : ctx.modification()) {
      if (m instanceof InsertClauseContext) {
        InsertClauseContext ins = (InsertClauseContext) m;
        List<Insertion> insertions = new ArrayList<>();
        ins.insertion().forEach(i -> insertions.add(insertion(i)));
        modifications.add(new InsertClause(ins.graphName() == null ? null : graphName(ins.graphName()), insertions));
      } else if (m instanceof UpdateClauseContext) {
        List<Update> updates = new ArrayList<>();
        for (UpdateContext u : ((UpdateClauseContext) m).update()) {
          updates.add(new Update(new VarRef(resolve(u.identifier())), setProperties(u.setProperty())));
        }
        modifications.add(new UpdateClause(updates));
      } else {
        modifications.add(new DeleteClause(((DeleteClauseContext) m).identifier().stream()
            .map(id -> new VarRef(resolve(id))).collect(Collectors.toList())));
      }
    }
    return new ModifyQuery(modifications, from.graphName, from.tables, constraints, groupBy, having, orderBy, limitOffset[0],
        limitOffset[1]);
  }

  private Insertion insertion(InsertionContext ctx) {
    boolean vertex = ctx instanceof VertexInsertionContext;
    IdentifierContext id = vertex ? ((VertexInsertionContext) ctx).identifier() : ((EdgeInsertionContext) ctx).identifier(0);
    String name = id == null ? anonymousName(vertex ? "V" : "E") : name(id);
    if (id != null && lookupVariable(name) != null) {
      throw error(id, "Duplicate variable " + name);
    }
    QueryVariable element;
    LabelsSpecContext labelsSpec;
    PropertiesSpecContext propertiesSpec;
    if (vertex) {
      element = new QueryVertex(name, id == null);
      labelsSpec = ((VertexInsertionContext) ctx).labelsSpec();
      propertiesSpec = ((VertexInsertionContext) ctx).propertiesSpec();
    } else {
      EdgeInsertionContext e = (EdgeInsertionContext) ctx;
      element = new QueryEdge(vertex(e.src), vertex(e.dst), name, id == null, Direction.OUTGOING);
      labelsSpec = e.labelsSpec();
      propertiesSpec = e.propertiesSpec();
    }
    scope.variables.put(name, element);
    List<QueryExpression> labels = labelsSpec == null ? new ArrayList<>()
        : labelsSpec.identifier().stream().map(l -> new ConstString(name(l))).collect(Collectors.toList());
    List<SetPropertyExpression> properties = propertiesSpec == null ? new ArrayList<>() : setProperties(propertiesSpec.setProperty());
    return vertex ? new VertexInsertion((QueryVertex) element, labels, properties)
        : new EdgeInsertion((QueryEdge) element, labels, properties);
  }

  private QueryVertex vertex(IdentifierContext id) {
    QueryVariable v = resolve(id);
    if (!(v instanceof QueryVertex)) {
      throw error(id, "Variable " + v.getName() + " is not a vertex");
    }
    return (QueryVertex) v;
  }

  private List<SetPropertyExpression> setProperties(List<SetPropertyContext> ctxs) {
    return ctxs.stream().map(p -> new SetPropertyExpression(new PropertyAccess(resolve(p.identifier()), unquote(p.propertyName().getText(), true)),
        visit(p.expression()))).collect(Collectors.toList());
  }

  private Set<QueryExpression> where(WhereClauseContext ctx, From from) {
    Set<QueryExpression> constraints = new LinkedHashSet<>();
    if (ctx != null) {
      boolean onePattern = from.tables.size() == 1 && from.tables.get(0) instanceof GraphPattern;
      conjuncts(visit(ctx.expression()), onePattern ? ((GraphPattern) from.tables.get(0)).getConstraints() : constraints);
    }
    return constraints;
  }

  private static void conjuncts(QueryExpression exp, Set<QueryExpression> target) {
    if (exp instanceof And) {
      conjuncts(((And) exp).getExp1(), target);
      conjuncts(((And) exp).getExp2(), target);
    } else {
      target.add(exp);
    }
  }

  private GroupBy groupBy(GroupByClauseContext ctx) {
    if (ctx == null) {
      return null;
    }
    List<ExpAsVar> elements = new ArrayList<>();
    for (GroupElemContext g : ctx.groupElem()) {
      ExpAsVar e = expAsVar(visit(g.expression()), g.identifier() == null ? null : name(g.identifier()));
      elements.add(e);
    }
    elements.stream().filter(e -> !e.isAnonymous()).forEach(e -> scope.aliases.put(e.getName(), e));
    return new GroupBy(elements);
  }

  private static ExpAsVar expAsVar(QueryExpression exp, String alias) {
    return alias == null ? new ExpAsVar(exp, exp.toString(), true) : new ExpAsVar(exp, alias, false);
  }

  private Projection projection(SelectClauseContext ctx, SchemaQualifiedName graphName) {
    List<ExpAsVar> elements = new ArrayList<>();
    if (ctx.selectElem().isEmpty()) { // SELECT *
      for (QueryVariable v : scope.declared) {
        if (!v.isAnonymous() && !groupVariables.contains(v) && v.getVariableType() != VariableType.PATH) {
          elements.add(new ExpAsVar(new VarRef(v), v.getName(), true));
        }
      }
    }
    for (SelectElemContext s : ctx.selectElem()) {
      if (s instanceof AllPropertiesElemContext) {
        QueryVariable v = resolve(((AllPropertiesElemContext) s).identifier());
        // n.* of a vertex or edge: one element per property of its labels (all labels if it has no label expression)
        List<String> properties = metadataProvider == null || !(v instanceof QueryVertex || v instanceof QueryEdge) ? null
            : metadataProvider.getPropertyNames(graphName, v instanceof QueryVertex, labelNames.getOrDefault(v, Set.of()));
        if (properties == null) {
          elements.add(new ExpAsVar(new AllProperties(new VarRef(v)), v.getName() + ".*", true));
        } else {
          properties.forEach(p -> elements.add(expAsVar(new PropertyAccess(v, p), p)));
        }
      } else {
        ExpElemContext e = (ExpElemContext) s;
        String alias = e.identifier() != null ? name(e.identifier())
            : e.IDENT() != null ? unquote(e.IDENT().getText(), true)
            : e.QUOTED_IDENT() != null ? unquote(e.QUOTED_IDENT().getText(), true) : null;
        elements.add(expAsVar(visit(e.expression()), alias));
      }
    }
    elements.stream().filter(e -> !e.isAnonymous()).forEach(e -> scope.aliases.putIfAbsent(e.getName(), e));
    return new Projection(ctx.DISTINCT() != null, elements);
  }

  private OrderBy orderBy(List<OrderElemContext> ctxs) {
    return new OrderBy(ctxs.stream().map(o -> new OrderByElem(visit(o.expression()), o.DESC() == null))
        .collect(Collectors.toList()));
  }

  private QueryExpression[] limitOffset(LimitOffsetContext ctx) {
    QueryExpression[] result = new QueryExpression[2];
    if (ctx != null) {
      boolean limitFirst = ctx.getStart().getType() == PgqlLexer.LIMIT;
      for (int i = 0; i < ctx.limitValue().size(); i++) {
        LimitValueContext v = ctx.limitValue(i);
        result[(i == 0) == limitFirst ? 0 : 1] = v.bindVariable() != null ? visit(v.bindVariable())
            : new ConstInteger(integer(v, v.getText()));
      }
    }
    return result;
  }

  // ------------------------------------------------------------------ FROM and graph patterns

  private From buildFrom(FromClauseContext ctx) {
    From from = new From();
    GraphPattern pattern = null;
    for (FromItemContext item : ctx.fromItem()) {
      if (item instanceof LateralItemContext) {
        pattern = null;
        SelectQuery query = buildQuery(((LateralItemContext) item).query());
        from.tables.add(new DerivedTable(query, true));
        query.getProjection().getElements().forEach(e -> scope.variables.putIfAbsent(e.getName(), e));
        scope.declared.addAll(query.getProjection().getElements());
        continue;
      }
      MatchItemContext match = (MatchItemContext) item;
      if (pattern == null) {
        pattern = new GraphPattern(null, null, null);
        from.tables.add(pattern);
      }
      List<Runnable> constraints = new ArrayList<>(); // built once all variables of the MATCH are declared
      List<QueryPath> paths = new ArrayList<>();
      for (PathPatternContext p : match.pathPattern()) {
        pathPattern(p, pattern, constraints, paths);
      }
      if (match.rowsPerMatch() instanceof OneRowPerStepContext) {
        oneRowPerStep((OneRowPerStepContext) match.rowsPerMatch(), paths);
      }
      constraints.forEach(Runnable::run);
      if (match.onClause() != null && from.graphName == null) {
        from.graphName = graphName(match.onClause().graphName());
      }
    }
    return from;
  }

  private void oneRowPerStep(OneRowPerStepContext ctx, List<QueryPath> paths) {
    if (paths.size() != 1) {
      throw error(ctx, "ONE ROW PER STEP needs exactly one quantified path pattern in the MATCH");
    }
    QueryPath path = paths.get(0);
    QueryEdge inner = (QueryEdge) path.getConnections().get(0);
    QueryVertex v1 = new QueryVertex(name(ctx.identifier(0)), false);
    QueryVertex v2 = new QueryVertex(name(ctx.identifier(2)), false);
    String edgeName = name(ctx.identifier(1));
    QueryEdge edge = inner.getDirection() == Direction.INCOMING ? new QueryEdge(v2, v1, edgeName, false, Direction.INCOMING)
        : new QueryEdge(v1, v2, edgeName, false, inner.getDirection());
    path.setRowsPerMatch(new OneRowPerStep(v1, edge, v2));
    for (QueryVariable v : List.of(v1, edge, v2)) {
      scope.variables.put(v.getName(), v);
      scope.declared.add(v);
    }
  }

  private void pathPattern(PathPatternContext ctx, GraphPattern pattern, List<Runnable> constraints, List<QueryPath> paths) {
    QueryVertex previous = patternVertex(ctx.vertexPattern(0), pattern, constraints);
    for (int i = 0; i < ctx.connection().size(); i++) {
      QueryVertex next = patternVertex(ctx.vertexPattern(i + 1), pattern, constraints);
      connection(ctx.connection(i), ctx.pathGoal(), ctx.pathMode(), previous, next, pattern, constraints, paths);
      previous = next;
    }
  }

  private QueryVertex patternVertex(VertexPatternContext ctx, GraphPattern pattern, List<Runnable> constraints) {
    QueryVertex vertex;
    if (ctx.identifier() == null) {
      vertex = new QueryVertex(anonymousName("V"), true);
    } else {
      String name = name(ctx.identifier());
      QueryVariable existing = lookupVariable(name);
      if (existing instanceof QueryVertex) {
        vertex = (QueryVertex) existing;
      } else if (existing == null || existing instanceof ExpAsVar) {
        vertex = new QueryVertex(name, false);
        scope.variables.put(name, vertex);
      } else {
        throw error(ctx.identifier(), "Variable " + name + " is not a vertex");
      }
    }
    pattern.getVertices().add(vertex);
    scope.declared.add(vertex);
    constraints.add(() -> constraints(vertex, ctx.labelExpression(), ctx.inlineWhere(), pattern.getConstraints()));
    return vertex;
  }

  private void constraints(QueryVariable var, LabelExpressionContext labels, InlineWhereContext where,
      Set<QueryExpression> target) {
    if (labels != null) {
      labelNames.put(var, labels.identifier().stream().map(PgqlBuilder::name).collect(Collectors.toCollection(LinkedHashSet::new)));
      QueryExpression exp = null;
      for (IdentifierContext label : labels.identifier()) {
        List<QueryExpression> args = List.of(new VarRef(var), new ConstString(name(label)));
        exp = exp == null ? new FunctionCall("has_label", args) : new Or(exp, new FunctionCall("has_label", args));
      }
      target.add(exp);
    }
    if (where != null) {
      conjuncts(visit(where.expression()), target);
    }
  }

  private void connection(ConnectionContext ctx, PathGoalContext goal, PathModeContext mode, QueryVertex previous,
      QueryVertex next, GraphPattern pattern, List<Runnable> constraints, List<QueryPath> paths) {
    Direction direction;
    EdgeFillerContext edge = null;
    PathFillerContext reach = null;
    QuantifierContext quantifier = null;
    if (ctx instanceof OutgoingEdgeContext) {
      direction = Direction.OUTGOING;
      edge = ((OutgoingEdgeContext) ctx).edgeFiller();
      quantifier = ((OutgoingEdgeContext) ctx).quantifier();
    } else if (ctx instanceof IncomingEdgeContext) {
      direction = Direction.INCOMING;
      edge = ((IncomingEdgeContext) ctx).edgeFiller();
      quantifier = ((IncomingEdgeContext) ctx).quantifier();
    } else if (ctx instanceof AnyEdgeContext) {
      direction = Direction.ANY;
      edge = ((AnyEdgeContext) ctx).edgeFiller();
      quantifier = ((AnyEdgeContext) ctx).quantifier();
    } else {
      direction = ctx instanceof OutgoingPathContext ? Direction.OUTGOING
          : ctx instanceof IncomingPathContext ? Direction.INCOMING : Direction.ANY;
      reach = ctx instanceof OutgoingPathContext ? ((OutgoingPathContext) ctx).pathFiller()
          : ctx instanceof IncomingPathContext ? ((IncomingPathContext) ctx).pathFiller() : ((AnyPathContext) ctx).pathFiller();
      quantifier = reach.quantifier();
    }
    IdentifierContext edgeId = edge == null ? null : edge.identifier();
    String edgeName = edgeId == null ? anonymousName("E") : name(edgeId);
    LabelExpressionContext labels = edge != null ? edge.labelExpression() : reach != null ? reach.labelExpression() : null;
    InlineWhereContext where = edge == null ? null : edge.inlineWhere();

    if (quantifier == null && reach == null) { // a single edge
      QueryVariable existing = edgeId == null ? null : lookupVariable(edgeName);
      QueryEdge e;
      if (existing instanceof QueryEdge) {
        e = (QueryEdge) existing;
        if (!(e.getDirection() == Direction.INCOMING ? e.getDst() == previous && e.getSrc() == next
            : e.getSrc() == previous && e.getDst() == next)) {
          throw error(edgeId, "Edge variable " + edgeName + " is used for different vertices");
        }
      } else if (existing == null || existing instanceof ExpAsVar) {
        e = direction == Direction.INCOMING ? new QueryEdge(next, previous, edgeName, edgeId == null, direction)
            : new QueryEdge(previous, next, edgeName, edgeId == null, direction);
        if (edgeId != null) {
          scope.variables.put(edgeName, e);
        }
      } else {
        throw error(edgeId, "Variable " + edgeName + " is not an edge");
      }
      pattern.getConnections().add(e);
      scope.declared.add(e);
      constraints.add(() -> constraints(e, labels, where, pattern.getConstraints()));
      return;
    }

    // a path: the inner pattern is one edge between two anonymous vertices, repeated min..max times
    long[] hops = hops(quantifier);
    QueryVertex in0 = new QueryVertex(anonymousName("V"), true);
    QueryVertex in1 = new QueryVertex(anonymousName("V"), true);
    QueryEdge inner = direction == Direction.INCOMING ? new QueryEdge(in1, in0, edgeName, edgeId == null, direction)
        : new QueryEdge(in0, in1, edgeName, edgeId == null, direction);
    if (edgeId != null) {
      scope.variables.put(edgeName, inner);
    }
    groupVariables.add(inner);
    // reachability: any one path per pair (ALL with k = 1); ANY: one shortest path
    PathFindingGoal pathGoal = reach != null ? PathFindingGoal.ALL : PathFindingGoal.SHORTEST;
    int k = 1;
    boolean withTies = false;
    if (reach == null && goal == null && hops[1] != -1) {
      pathGoal = PathFindingGoal.ALL; // bounded quantifier without goal: all walks
    }
    if (reach == null && goal != null) {
      if (goal instanceof GoalAllContext) {
        pathGoal = PathFindingGoal.ALL;
      } else if (goal instanceof GoalAllShortestContext) {
        withTies = true;
      } else if (goal instanceof GoalCheapestContext) {
        pathGoal = PathFindingGoal.CHEAPEST;
      }
      TerminalNode kNode = goal.getToken(PgqlLexer.UNSIGNED_INTEGER, 0);
      k = kNode == null ? k : (int) integer(goal, kNode.getText());
    }
    if (pathGoal == PathFindingGoal.ALL && reach == null) {
      k = Integer.MAX_VALUE;
    }
    PathMode pathMode = mode == null ? PathMode.WALK : PathMode.valueOf(mode.getText().toUpperCase(Locale.ROOT));
    IdentifierContext pathId = reach == null ? null : reach.identifier();
    QueryPath path = new QueryPath(previous, next, pathId == null ? anonymousName("P") : name(pathId), pathId == null,
        direction, List.of(in0, in1), List.of(inner), null, pathGoal, k, withTies, pathMode, hops[0], hops[1], null);
    pattern.getConnections().add(path);
    paths.add(path);
    constraints.add(() -> constraints(inner, labels, where, path.getConstraints()));
  }

  /** min and max hops; max -1 = unbounded. */
  private static long[] hops(QuantifierContext q) {
    if (q == null) {
      return new long[] { 1, 1 };
    } else if (q instanceof ZeroOrMoreContext) {
      return new long[] { 0, -1 };
    } else if (q instanceof OneOrMoreContext) {
      return new long[] { 1, -1 };
    } else if (q instanceof ZeroOrOneContext) {
      return new long[] { 0, 1 };
    } else if (q instanceof ExactlyContext) {
      long n = integer(q, ((ExactlyContext) q).UNSIGNED_INTEGER().getText());
      return new long[] { n, n };
    }
    RangeContext r = (RangeContext) q;
    long[] hops = { r.min == null ? 0 : integer(q, r.min.getText()), r.max == null ? -1 : integer(q, r.max.getText()) };
    if (hops[1] != -1 && hops[1] < hops[0]) {
      throw error(q, "Maximum number of hops is lower than the minimum");
    }
    return hops;
  }

  private static long integer(ParserRuleContext ctx, String text) {
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      throw error(ctx, "Integer out of range: " + text);
    }
  }

  // ------------------------------------------------------------------ CREATE PROPERTY GRAPH

  private CreatePropertyGraph buildCreate(CreatePropertyGraphContext ctx) {
    Map<String, VertexTable> vertexTables = new LinkedHashMap<>();
    if (ctx.vertexTables() != null) {
      for (VertexTableContext vt : ctx.vertexTables().vertexTable()) {
        SchemaQualifiedName table = graphName(vt.graphName());
        String alias = vt.alias == null ? table.getName() : name(vt.alias);
        if (vertexTables.containsKey(alias)) {
          throw error(vt, "Duplicate vertex table " + alias);
        }
        vertexTables.put(alias, new VertexTable(table, alias, key(vt.keyClause()), labels(vt.labelAndProperties(), alias)));
      }
    }
    List<EdgeTable> edgeTables = new ArrayList<>();
    if (ctx.edgeTables() != null) {
      for (EdgeTableContext et : ctx.edgeTables().edgeTable()) {
        SchemaQualifiedName table = graphName(et.graphName());
        String alias = et.alias == null ? table.getName() : name(et.alias);
        edgeTables.add(new EdgeTable(table, alias, key(et.key),
            referencedTable(et.srcTable, vertexTables, ctx.baseGraphs() != null), key(et.srcKey),
            et.srcCols == null ? null : new Key(names(et.srcCols)),
            referencedTable(et.dstTable, vertexTables, ctx.baseGraphs() != null), key(et.dstKey),
            et.dstCols == null ? null : new Key(names(et.dstCols)), labels(et.labelAndProperties(), alias)));
      }
    }
    SchemaQualifiedName graphName = graphName(ctx.graphName());
    List<String> options = ctx.optionsClause() == null ? null : names(ctx.optionsClause().identifierList());
    if (ctx.baseGraphs() == null) {
      return new CreatePropertyGraph(graphName, new ArrayList<>(vertexTables.values()), edgeTables, options);
    }
    List<BaseGraph> baseGraphs = new ArrayList<>();
    for (BaseGraphContext bg : ctx.baseGraphs().baseGraph()) {
      List<BaseElementTable> elementTables = null;
      List<String> except = null;
      if (bg.ALL() != null) {
        except = bg.identifierList() == null ? new ArrayList<>() : names(bg.identifierList());
      } else if (bg.ELEMENT() != null) {
        elementTables = bg.baseElementTable().stream().map(t -> new BaseElementTable(name(t.identifier(0)),
            name(t.identifier(t.identifier().size() - 1)))).collect(Collectors.toList());
      }
      baseGraphs.add(new BaseGraph(graphName(bg.graphName()), elementTables, except));
    }
    return new CreateSuperPropertyGraph(graphName, baseGraphs, new ArrayList<>(vertexTables.values()), edgeTables, options);
  }

  /** The vertex table declared with that alias; with BASE GRAPHS it may come from a base graph (resolved later). */
  private static VertexTable referencedTable(IdentifierContext id, Map<String, VertexTable> vertexTables, boolean baseGraphs) {
    String alias = name(id);
    if (vertexTables.containsKey(alias)) {
      return vertexTables.get(alias);
    } else if (baseGraphs) {
      return new VertexTable(new SchemaQualifiedName(null, alias), alias, null, null);
    }
    throw error(id, "Undefined vertex table " + alias);
  }

  private static Key key(KeyClauseContext ctx) {
    return ctx == null ? null : new Key(names(ctx.identifierList()));
  }

  /** Without LABEL the label is the table alias; without PROPERTIES the properties are all columns. */
  private static List<Label> labels(LabelAndPropertiesContext ctx, String alias) {
    List<Label> labels = new ArrayList<>();
    if (ctx == null) {
      labels.add(new Label(alias, null, new ArrayList<>()));
    } else if (ctx.LABEL().isEmpty()) {
      labels.add(label(alias, ctx.propertiesClause(0)));
    } else {
      for (int i = 0; i < ctx.getChildCount(); i++) {
        if (ctx.getChild(i) instanceof IdentifierContext) {
          ParseTree next = i + 1 < ctx.getChildCount() ? ctx.getChild(i + 1) : null;
          labels.add(label(name((IdentifierContext) ctx.getChild(i)),
              next instanceof PropertiesClauseContext ? (PropertiesClauseContext) next : null));
        }
      }
    }
    return labels;
  }

  private static Label label(String name, PropertiesClauseContext ctx) {
    if (ctx == null || ctx instanceof AllColumnsContext) {
      AllColumnsContext all = (AllColumnsContext) ctx;
      return new Label(name, null, all == null || all.identifierList() == null ? new ArrayList<>() : names(all.identifierList()));
    } else if (ctx instanceof NoPropertiesContext) {
      return new Label(name, null);
    }
    List<Property> properties = new ArrayList<>();
    for (PropertyColumnContext p : ((PropertyListContext) ctx).propertyColumn()) {
      String column = name(p.identifier(0));
      properties.add(new Property(new VarRef(new QueryVertex(column, false)), name(p.identifier(p.identifier().size() - 1))));
    }
    return new Label(name, properties);
  }

  // ------------------------------------------------------------------ expressions

  private List<QueryExpression> expressions(List<ExpressionContext> ctxs) {
    return ctxs.stream().map(this::visit).collect(Collectors.toList());
  }

  @Override
  public QueryExpression visitUminExp(UminExpContext ctx) {
    QueryExpression exp = visit(ctx.expression());
    if (exp instanceof ConstInteger) {
      return new ConstInteger(-((ConstInteger) exp).getValue());
    } else if (exp instanceof ConstDecimal) {
      return new ConstDecimal(-((ConstDecimal) exp).getValue());
    }
    return new UMin(exp);
  }

  @Override
  public QueryExpression visitMulExp(MulExpContext ctx) {
    QueryExpression e1 = visit(ctx.expression(0));
    QueryExpression e2 = visit(ctx.expression(1));
    switch (ctx.op.getText()) {
      case "*":
        return new Mul(e1, e2);
      case "/":
        return new Div(e1, e2);
      default:
        return new Mod(e1, e2);
    }
  }

  @Override
  public QueryExpression visitAddExp(AddExpContext ctx) {
    QueryExpression e1 = visit(ctx.expression(0));
    QueryExpression e2 = visit(ctx.expression(1));
    return ctx.op.getText().equals("+") ? new Add(e1, e2) : new Sub(e1, e2);
  }

  @Override
  public QueryExpression visitConcatExp(ConcatExpContext ctx) {
    return new ConcatExpression(visit(ctx.expression(0)), visit(ctx.expression(1)));
  }

  @Override
  public QueryExpression visitCmpExp(CmpExpContext ctx) {
    QueryExpression e1 = visit(ctx.expression(0));
    QueryExpression e2 = visit(ctx.expression(1));
    switch (ctx.op.getText()) {
      case "=":
        return new Equal(e1, e2);
      case "<":
        return new Less(e1, e2);
      case "<=":
        return new LessEqual(e1, e2);
      case ">":
        return new Greater(e1, e2);
      case ">=":
        return new GreaterEqual(e1, e2);
      default:
        return new NotEqual(e1, e2);
    }
  }

  @Override
  public QueryExpression visitIsNullExp(IsNullExpContext ctx) {
    QueryExpression exp = new IsNull(visit(ctx.expression()));
    return ctx.NOT() == null ? exp : new Not(exp);
  }

  @Override
  public QueryExpression visitInExp(InExpContext ctx) {
    QueryExpression exp = visit(ctx.expression(0));
    QueryExpression list;
    if (ctx.bindVariable() != null) {
      list = visit(ctx.bindVariable());
    } else {
      List<QueryExpression> values = expressions(ctx.expression().subList(1, ctx.expression().size()));
      if (!values.stream().allMatch(v -> v instanceof Constant)) {
        throw error(ctx.expression(1), "IN expects a list of literals");
      }
      try {
        list = new InPredicate.InValueList(values);
      } catch (IllegalArgumentException e) {
        throw error(ctx.expression(1), e.getMessage());
      }
    }
    QueryExpression in = new InPredicate(exp, list);
    return ctx.NOT() == null ? in : new Not(in);
  }

  @Override
  public QueryExpression visitSrcDstExp(SrcDstExpContext ctx) {
    QueryExpression vertex = visit(ctx.expression());
    if (!(vertex instanceof VarRef)) {
      throw error(ctx.expression(), "IS SOURCE / DESTINATION OF expects a vertex variable");
    }
    QueryExpression exp = new SourceDestinationPredicate((VarRef) vertex, new VarRef(resolve(ctx.identifier())), ctx.SOURCE() != null);
    return ctx.NOT() == null ? exp : new Not(exp);
  }

  @Override
  public QueryExpression visitNotExp(NotExpContext ctx) {
    return new Not(visit(ctx.expression()));
  }

  @Override
  public QueryExpression visitAndExp(AndExpContext ctx) {
    return new And(visit(ctx.expression(0)), visit(ctx.expression(1)));
  }

  @Override
  public QueryExpression visitOrExp(OrExpContext ctx) {
    return new Or(visit(ctx.expression(0)), visit(ctx.expression(1)));
  }

  @Override
  public QueryExpression visitPrimaryExp(PrimaryExpContext ctx) {
    return visit(ctx.primary());
  }

  @Override
  public QueryExpression visitLiteralExp(LiteralExpContext ctx) {
    return visit(ctx.literal());
  }

  @Override
  public QueryExpression visitBindExp(BindExpContext ctx) {
    return visit(ctx.bindVariable());
  }

  @Override
  public QueryExpression visitBindVariable(BindVariableContext ctx) {
    return new BindVariable(bindVariables.indexOf(ctx.getStart().getTokenIndex()) + 1);
  }

  @Override
  public QueryExpression visitParenExp(ParenExpContext ctx) {
    return visit(ctx.expression());
  }

  @Override
  public QueryExpression visitScalarSubquery(ScalarSubqueryContext ctx) {
    return new ScalarSubquery(buildQuery(ctx.query()));
  }

  @Override
  public QueryExpression visitExistsExp(ExistsExpContext ctx) {
    return new Function.Exists(buildQuery(ctx.query()));
  }

  @Override
  public QueryExpression visitCastExp(CastExpContext ctx) {
    DataTypeContext type = ctx.dataType();
    return new Function.Cast(visit(ctx.expression()), name(type.identifier()) + (type.WITH() == null ? "" : " WITH TIMEZONE"));
  }

  @Override
  public QueryExpression visitSimpleCase(SimpleCaseContext ctx) {
    List<QueryExpression> exps = expressions(ctx.expression());
    List<WhenThenExpression> whenThen = new ArrayList<>();
    for (int i = 0; i < ctx.WHEN().size(); i++) {
      whenThen.add(new WhenThenExpression(exps.get(2 * i + 1), exps.get(2 * i + 2)));
    }
    return new SimpleCase(exps.get(0), whenThen, ctx.ELSE() == null ? null : exps.get(exps.size() - 1));
  }

  @Override
  public QueryExpression visitSearchedCase(SearchedCaseContext ctx) {
    List<QueryExpression> exps = expressions(ctx.expression());
    int pairs = ctx.WHEN().size();
    QueryExpression result = ctx.ELSE() == null ? null : exps.get(exps.size() - 1);
    for (int i = pairs - 1; i >= 0; i--) {
      result = new IfElse(exps.get(2 * i), exps.get(2 * i + 1), result);
    }
    return result;
  }

  @Override
  public QueryExpression visitExtractExp(ExtractExpContext ctx) {
    return new ExtractExpression(ExtractExpression.ExtractField.valueOf(ctx.field.getText().toUpperCase(Locale.ROOT)),
        visit(ctx.expression()));
  }

  @Override
  public QueryExpression visitSubstringExp(SubstringExpContext ctx) {
    return new SubstringExpression(visit(ctx.expression(0)), visit(ctx.expression(1)),
        ctx.expression().size() > 2 ? visit(ctx.expression(2)) : null);
  }

  @Override
  public QueryExpression visitAggregateExp(AggregateExpContext ctx) {
    AggregateContext a = ctx.aggregate();
    boolean distinct = a.DISTINCT() != null;
    if (a.LISTAGG() != null) {
      return new AggrListagg(distinct, visit(a.expression()), a.STRING() == null ? null : string(a.STRING().getText()));
    } else if (a.JSON_ARRAYAGG() != null) {
      return new AggrJsonArrayagg(false, visit(a.expression()), orderBy(a.orderElem()));
    } else if (a.expression() == null) {
      return new AggrCount(distinct, new Star());
    }
    QueryExpression exp = visit(a.expression());
    switch (a.op.getType()) {
      case PgqlLexer.COUNT:
        return new AggrCount(distinct, exp);
      case PgqlLexer.MIN:
        return new AggrMin(distinct, exp);
      case PgqlLexer.MAX:
        return new AggrMax(distinct, exp);
      case PgqlLexer.SUM:
        return new AggrSum(distinct, exp);
      case PgqlLexer.AVG:
        return new AggrAvg(distinct, exp);
      default:
        return new AggrArrayAgg(distinct, exp);
    }
  }

  @Override
  public QueryExpression visitFunctionCall(FunctionCallContext ctx) {
    String function = unquote(ctx.functionName().getText(), false);
    List<QueryExpression> args = expressions(ctx.expression());
    if (ctx.identifier() == null) {
      return new FunctionCall(function, args);
    }
    return new FunctionCall(unquote(ctx.identifier().getText(), false), function, args);
  }

  @Override
  public QueryExpression visitPropertyAccess(PropertyAccessContext ctx) {
    return new PropertyAccess(resolve(ctx.identifier()), unquote(ctx.propertyName().getText(), true));
  }

  @Override
  public QueryExpression visitVarRef(VarRefContext ctx) {
    return new VarRef(resolve(ctx.identifier()));
  }

  @Override
  public QueryExpression visitIntLiteral(IntLiteralContext ctx) {
    return new ConstInteger(integer(ctx, ctx.getText()));
  }

  @Override
  public QueryExpression visitDecimalLiteral(DecimalLiteralContext ctx) {
    return new ConstDecimal(Double.parseDouble(ctx.getText()));
  }

  @Override
  public QueryExpression visitStringLiteral(StringLiteralContext ctx) {
    return new ConstString(string(ctx.getText()));
  }

  @Override
  public QueryExpression visitBooleanLiteral(BooleanLiteralContext ctx) {
    return new ConstBoolean(ctx.TRUE() != null);
  }

  @Override
  public QueryExpression visitDateLiteral(DateLiteralContext ctx) {
    try {
      return new ConstDate(LocalDate.parse(string(ctx.STRING().getText())));
    } catch (DateTimeParseException e) {
      throw error(ctx, "Invalid date " + ctx.STRING().getText());
    }
  }

  @Override
  public QueryExpression visitTimeLiteral(TimeLiteralContext ctx) {
    String value = string(ctx.STRING().getText());
    try {
      return hasOffset(value) ? new ConstTimeWithTimezone(OffsetTime.parse(value)) : new ConstTime(LocalTime.parse(value));
    } catch (DateTimeParseException e) {
      throw error(ctx, "Invalid time " + ctx.STRING().getText());
    }
  }

  @Override
  public QueryExpression visitTimestampLiteral(TimestampLiteralContext ctx) {
    String value = string(ctx.STRING().getText()).trim().replaceFirst(" ", "T");
    try {
      return hasOffset(value.substring(Math.max(0, value.indexOf('T'))))
          ? new ConstTimestampWithTimezone(OffsetDateTime.parse(value)) : new ConstTimestamp(LocalDateTime.parse(value));
    } catch (DateTimeParseException e) {
      throw error(ctx, "Invalid timestamp " + ctx.STRING().getText());
    }
  }

  private static boolean hasOffset(String time) {
    return time.matches(".*([+-]\\d\\d(:?\\d\\d)?|Z)");
  }

  private static String string(String literal) {
    return literal.substring(1, literal.length() - 1).replace("''", "'");
  }
}
