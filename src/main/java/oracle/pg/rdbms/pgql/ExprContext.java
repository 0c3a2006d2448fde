/*
 * Holds the state shared while one expression is translated: the current and parent traversal
 * structures, the query context, bind-value info and the alias map. Objects are built only through
 * createExprContext.
 */
package oracle.pg.rdbms.pgql;

import java.util.Map;

import oracle.pgql.lang.ir.QueryExpression;

public class ExprContext {

    public TraversalStruct tStruct;
    public TraversalStruct parentTStruct;
    public final QueryContext ctx;
    public int transMode;
    public int direction;
    public BindValueInfo bvInfo;
    public Map<String, QueryExpression> exprAliasMap;
    private ExprContext(TraversalStruct tStruct, TraversalStruct parentTStruct, QueryContext ctx, BindValueInfo bvInfo,
            Map<String, QueryExpression> exprAliasMap) {
        this.tStruct = tStruct;
        this.parentTStruct = parentTStruct;
        this.ctx = ctx;
        this.bvInfo = bvInfo;
        // Mode and direction always start as filter and ascending. They stay public so later code
        // can switch them.
        this.transMode = ExprTransVisitor.FILTER_MODE;
        this.direction = ExprTransVisitor.ASC_DIR;
        this.exprAliasMap = exprAliasMap;
    }
    
    public static ExprContext createExprContext(TraversalStruct tStruct, TraversalStruct parentTStruct, QueryContext ctx, 
            BindValueInfo bvInfo, Map<String, QueryExpression> exprAliasMap) {
        return new ExprContext(tStruct, parentTStruct, ctx, bvInfo, exprAliasMap);
    }
}
