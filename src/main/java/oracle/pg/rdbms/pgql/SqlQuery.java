/*
 * Collects the pieces of a SQL query as lists of text fragments and alias pairs, then joins them
 * into one SQL string, optionally wrapped in ROWNUM filters for limit and offset. Besides the main
 * query it keeps a numbered series of modify statements, each with its own select, from and where
 * lists; moveMatchElemsToModify copies the shared from and where fragments into every one of them.
 * When a match table name is set, buildMatchTranslation returns that table's name, a column
 * description derived from the select aliases and a query that fills it, and modify statements can
 * read from it under the alias MATCH_QUERY. An optional UNPIVOT clause can be layered over the
 * main query through buildQueryUnpivot.
 */
package oracle.pg.rdbms.pgql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles the parts of a SQL query into SQL text.
 *
 */
public class SqlQuery {

    /**
     * buildMatchDescription uses this to find where the type marker in a column alias starts: just
     * after the last "$".
     */
    public static final String VAR_PROP_SEPARATOR = "$";
    /**
     * addMatchModifySelectElem joins an alias to its modify statement index with this, e.g. "_0";
     * buildMatchDescription ends the type marker at its last occurrence.
     */
    public static final String COL_MODIFY_IDX_SEPARATOR = "_";

    /**
     * Holds the parts of an UNPIVOT clause; inElems is a list of IN lists, each rendered as one
     * parenthesised tuple.
     */
    private class Unpivot {
        public String selectColumns;
        public String forColumn;
        public String unpivotColumns;
        private List<List<String>> inElems;
        private List<String> currentInElem;

        public Unpivot(String selectColumns, String forColumn, String unpivotColumns) {
            this.selectColumns = selectColumns;
            this.forColumn = forColumn;
            this.unpivotColumns = unpivotColumns;
            this.inElems = new ArrayList<>();
        }

        /**
         * Starts a new IN list that later addUnpivotElem calls append to; it must be called before
         * the first addUnpivotElem, since currentInElem is null until then.
         */
        public void addUnpivotList() {
            this.currentInElem = new ArrayList<>();
            this.inElems.add(this.currentInElem);
        }

        public void addUnpivotElem(String elem) {
            this.currentInElem.add(elem);
        }

        /**
         * Returns an empty buffer when no IN list was started. Each list is aliased by its
         * position, so lists [a, b] and [c] render as "(a, b) AS 0" and "(c) AS 1".
         */
        public StringBuffer buildSQLString() {
            StringBuffer sqlBuff = new StringBuffer();
            if (this.inElems.size() > 0) {
                sqlBuff.append("\nUNPIVOT (")
                        .append("\n  (").append(this.unpivotColumns).append(")")
                            .append("\n  for ").append(this.forColumn)
                            .append("\n    IN (\n");
                            
                for (int i = 0; i < this.inElems.size(); i++) {
                    if (i > 0) {
                        sqlBuff.append(",\n");
                    }
                    sqlBuff.append("    (");
                    List<String> currentInElem = this.inElems.get(i);
                    for (int j = 0; j < currentInElem.size(); j++) {
                        if (j > 0) {
                            sqlBuff.append(", ");
                        }
                        sqlBuff.append(currentInElem.get(j));
                    }
                    sqlBuff.append(") AS ").append(i);
                }
                sqlBuff.append(")\n  )");
            }
            return sqlBuff;
        }
    }

    private List<String> hintElems;
    /**
     * Maps each WITH alias (ValuePair.v2) to its subquery text (v1); a repeated alias replaces the
     * earlier entry, and being a HashMap it emits entries in no fixed order.
     */
    private Map<String, String> withClause;
    private List<ValuePair> selectElems;
    /**
     * One select list per modify statement; a list's index is the statement index used as the key
     * in modifyFromElemsMap and modifyWhereElemsMap.
     */
    private List<List<ValuePair>> modifySelectElemsList;
    private List<ValuePair> fromElems;
    private Map<Integer, List<ValuePair>> modifyFromElemsMap;
    private List<String> whereElems;
    private Map<Integer, List<String>> modifyWhereElemsMap;
    private List<String> groupElems;
    private List<String> havingElems;
    private List<String> orderElems;
    /**
     * Limit and offset are kept as SQL text; the string "-1" means not set and is compared
     * literally in buildSQLString.
     */
    private String limit;
    private String offset;
    private boolean distinct;

    private String matchTableName;
    private Unpivot unpivot;

    public SqlQuery() {
        this.hintElems = new ArrayList<>();
        this.withClause = new HashMap<>();
        this.selectElems = new ArrayList<>();
        this.modifySelectElemsList = new ArrayList<>();
        this.fromElems = new ArrayList<>();
        this.modifyFromElemsMap = new HashMap<>();
        this.whereElems = new ArrayList<>();
        this.modifyWhereElemsMap = new HashMap<>();
        this.groupElems = new ArrayList<>();
        this.havingElems = new ArrayList<>();
        this.orderElems = new ArrayList<>();
        this.limit = "-1";
        this.offset = "-1";
        this.distinct = false;

        this.matchTableName = null;
        this.unpivot = null;
    }

    /**
     * Restores every field to the constructor's state so the instance can be reused for another
     * query.
     */
    public void clear() {
        this.hintElems.clear();
        this.withClause.clear();
        this.selectElems.clear();
        this.modifySelectElemsList.clear();
        this.fromElems.clear();
        this.modifyFromElemsMap.clear();
        this.whereElems.clear();
        this.modifyWhereElemsMap.clear();
        this.groupElems.clear();
        this.havingElems.clear();
        this.orderElems.clear();
        this.limit = "-1";
        this.offset = "-1";
        this.distinct = false;

        this.matchTableName = null;
        this.unpivot = null;
    }

    public void addHintElem(String h) {
        this.hintElems.add(h);
    }

    public void addWithClause(ValuePair vp) {
        withClause.put(vp.v2, vp.v1);
    }

    /**
     * Opens a new modify statement at the next index. With addFromMatchQuery it selects
     * MATCH_QUERY.ROW_ID and reads from matchTableName aliased MATCH_QUERY, so setMatchTableName
     * should come first or a null table name is written.
     */
    public void addModifySqlQueryElem(boolean addFromMatchQuery) {
        List<ValuePair> selectElems = new ArrayList<>();
        this.modifySelectElemsList.add(selectElems);
        int idx = this.modifySelectElemsList.size() - 1;
        if (addFromMatchQuery) {
            selectElems.add(new ValuePair("MATCH_QUERY.ROW_ID", "ROW_ID"));
            this.putModifyFromElem(idx, new ValuePair(this.matchTableName, "MATCH_QUERY"));
        }
    }
    
    public void addSelectElem(ValuePair vp) {
        this.selectElems.add(vp);
    }

    /**
     * Appends to the most recently opened modify statement; at least one addModifySqlQueryElem
     * call must come first.
     */
    public void addModifySelectElem(ValuePair vp) {
        this.modifySelectElemsList.get(this.modifySelectElemsList.size() - 1).add(vp);
    }

    /**
     * Adds the expression to the match query under an indexed alias and has the current modify
     * statement read it back under the plain alias. The alias must end in a double quote: "N$V"
     * (quoted) at index 0 becomes "N$V_0", giving match column v1 AS "N$V_0" and modify column
     * MATCH_QUERY."N$V_0" AS "N$V".
     */
    public void addMatchModifySelectElem(ValuePair vp) {
        int modifyIdx = this.modifySelectElemsList.size() - 1;
        ValuePair matchVP = new ValuePair(vp.v1, vp.v2.substring(0, vp.v2.length() - 1) + COL_MODIFY_IDX_SEPARATOR
                + modifyIdx + "\"");
        this.addSelectElem(matchVP);

        ValuePair modifyVP = new ValuePair("MATCH_QUERY." + matchVP.v2, vp.v2);
        this.addModifySelectElem(modifyVP);
    }

    /**
     * Returns null when no match table is set. Otherwise returns the table name, its column
     * description, and a filling query whose ROWNUM feeds the leading ROW_ID column, followed by
     * the select columns in the same order as the description.
     */
    public String[] buildMatchTranslation(boolean useExtdSize) {
        if (this.matchTableName != null) {
            return new String[] { this.matchTableName, buildMatchDescription(useExtdSize).toString(),
                    "SELECT ROWNUM, q.* FROM(" + this.buildSQLString() + ")q" };
        }
        return null;
    }

    /**
     * Each select alias must contain "_" after its last "$", as addMatchModifySelectElem produces,
     * or substring throws. For "N$V_0" the marker is "V" and the column becomes NVARCHAR2(2000),
     * or 15000 with useExtdSize; unmatched markers fall back to NUMBER.
     */
    private StringBuffer buildMatchDescription(boolean useExtdSize) {
        StringBuffer sqlBuff = new StringBuffer("(");
        sqlBuff.append("ROW_ID  NUMBER");
        for (int i = 0; i < this.selectElems.size(); i++) {
            sqlBuff.append(",\n");
            ValuePair vp = this.selectElems.get(i) ;
            String colType;
            // type marker between the last "$" and the last "_" of the column alias
            switch (vp.v2.substring(vp.v2.lastIndexOf(VAR_PROP_SEPARATOR) + 1, vp.v2.lastIndexOf(COL_MODIFY_IDX_SEPARATOR))) {
                case "IT":
                    colType = "NCHAR(1)";
                    break;
                case "V":
                    colType = "NVARCHAR2(" + (useExtdSize ? "15000" : "2000") + ")";
                    break;
                case "VT":
                    colType = "TIMESTAMP(6) WITH TIME ZONE";
                    break;
                default:
                    colType = "NUMBER";
                    break;
            }
            sqlBuff.append(vp.v2).append(" ").append(colType);
        }
        sqlBuff.append(")");
        return sqlBuff;
    }

    public void addFromElem(ValuePair vp) {
        fromElems.add(vp);
    }

    /**
     * Appends to the list for statement i, creating that list on first use; putModifyWhereElem
     * does the same for where fragments.
     */
    public void putModifyFromElem(Integer i, ValuePair vp) {
        List<ValuePair> l;
        if (this.modifyFromElemsMap.containsKey(i)) {
            l = this.modifyFromElemsMap.get(i) ;
        } else {
            l = new ArrayList<>();
            this.modifyFromElemsMap.put(i, l);
        }
        l.add(vp);
    }

    public void addWhereElem(String s) {
        whereElems.add(s);
    }

    public void putModifyWhereElem(Integer i, String s) {
        List<String> l;
        if (this.modifyWhereElemsMap.containsKey(i)) {
            l = this.modifyWhereElemsMap.get(i) ;
        } else {
            l = new ArrayList<>();
            this.modifyWhereElemsMap.put(i, l);
        }
        l.add(s);
    }

    /**
     * Copies every shared from and where fragment into each modify statement opened so far, then
     * empties the shared lists. Statements opened afterwards get none of them, and a main query
     * built later falls back to SYS.DUAL with no WHERE.
     */
    public void moveMatchElemsToModify() {
        for (int i = 0; i < this.modifySelectElemsList.size(); i++) {
            for (ValuePair vp : this.fromElems) {
                this.putModifyFromElem(i, vp);
            }
            for (String s : this.whereElems) {
                this.putModifyWhereElem(i, s);
            }
        }
        this.fromElems.clear();
        this.whereElems.clear();
    }

    public void addGroupElem(String s) {
        this.groupElems.add(s);
    }

    public void addHavingElem(String s) {
        this.havingElems.add(s);
    }

    public void addOrderElem(String s) {
        this.orderElems.add(s);
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setMatchTableName(String matchTableName) {
        this.matchTableName = matchTableName;
    }

    public void addUnpivot(String selectColumns, String forColumn, String unpivotColumns) {
        this.unpivot = new Unpivot(selectColumns, forColumn, unpivotColumns);
    }

    public void addUnpivotList() {
        this.unpivot.addUnpivotList();
    }

    public void addUnpivotElem(String elem) {
        this.unpivot.addUnpivotElem(elem);
    }

    @Override
    public String toString() {
        return   "\nhintElems:\n"+ this.hintElems.toString()
                +"\nwithClause:\n"+ this.withClause.toString()
                +"\nselectElems:\n"+ this.selectElems.toString()
                + "\nmodifySelectElemsList:\n" + this.modifySelectElemsList.toString()
                +"\nfromElems:\n"+ this.fromElems.toString()
                + "\nmodifyFromElemsMap:\n" + this.modifyFromElemsMap.toString()
                +"\nwhereElems:\n"+ this.whereElems.toString() 
                +"\nmodifyWhereElemsMap:\n"+ this.modifyWhereElemsMap.toString()
                +"\ngroupElems:\n"+ this.groupElems.toString()  
                +"\nhavingElems:\n"+ this.havingElems.toString()  
                +"\norderElems:\n"+ this.orderElems.toString() 
                +"\nlimit: "+ this.limit 
                +"\noffset: "+ this.offset 
                +"\ndistinct: "+ this.distinct 
                +"\nmatchTableName: "+ this.matchTableName ;
    }

    /**
     * Builds the main query with grouping, ordering, limit and offset all included.
     */
    public StringBuffer buildSQLString() {
        return buildSQLString(this.selectElems, this.fromElems, this.whereElems, 
                true, true);
    }

    /**
     * idx must be an index opened through addModifySqlQueryElem. Absent from or where lists come
     * back as null, which buildSQLString handles. With a match table set, GROUP BY, ORDER BY,
     * limit and offset are left out here and stay only in the match query, though HAVING is still
     * emitted.
     */
    public StringBuffer buildSQLModifyString(int idx) {
        return buildSQLString(this.modifySelectElemsList.get(idx),
                this.modifyFromElemsMap.get(idx),
                this.modifyWhereElemsMap.get(idx),
                this.matchTableName == null,
                this.matchTableName == null);
    }

    /**
     * Clauses are emitted in the order WITH, SELECT with hints and DISTINCT, FROM, WHERE, GROUP
     * BY, HAVING, ORDER BY. HAVING is emitted whenever present, even when addGroupBy is false.
     */
    public StringBuffer buildSQLString(List<ValuePair> selectElems, List<ValuePair> fromElems, List<String> whereElems,
            boolean addGroupBy, boolean addOrderByAndLimit) {
        StringBuffer sqlBuff = new StringBuffer("");
        
        if(this.withClause.size() > 0) {
            sqlBuff.append("WITH ");
            int i = 0;
            for(String withAlias : withClause.keySet()) {
                if(i > 0) {
                    sqlBuff.append(",\n");
                }
                sqlBuff.append(withAlias).append(" AS ").append(withClause.get(withAlias));
                ++i;
            }
            sqlBuff.append("\n");
        }
        
        sqlBuff.append("SELECT ");

        if(hintElems.size() > 0) {
            sqlBuff.append("/*+ ");
            for(int i=0; i<hintElems.size(); ++i) {
                sqlBuff.append(hintElems.get(i)).append(" ");
            }
            sqlBuff.append("*/ ");
        }
        
        if(this.distinct) {
            sqlBuff.append("DISTINCT ");
        }
        
        if(selectElems.size() > 0) {
            for(int i=0; i<selectElems.size(); ++i) {
                if(i > 0) {
                    sqlBuff.append(",\n");
                }
                ValuePair vp = selectElems.get(i);
                sqlBuff.append(vp.v1+" AS "+vp.v2);
            }
        } else {
            // An empty select list still yields valid syntax with a single NULL column.
            sqlBuff.append("NULL as \"NULL\"");
        }
        
        sqlBuff.append("\nFROM ");
        
        if(fromElems != null && fromElems.size() > 0) {
            for(int i=0; i<fromElems.size(); ++i) {
                if(i > 0) {
                    sqlBuff.append(",\n");
                }
                ValuePair vp = fromElems.get(i);
                sqlBuff.append(vp.v1+" "+vp.v2);
            }
        } else {
            // SYS.DUAL is used when there is no from list, including a null list from
            // buildSQLModifyString.
            sqlBuff.append("SYS.DUAL");
        }
        
        if(whereElems != null && whereElems.size() > 0) {
            sqlBuff.append("\nWHERE ");
            for(int i=0; i<whereElems.size(); ++i) {
                if(i > 0) {
                    sqlBuff.append(" AND\n");
                }
                sqlBuff.append(whereElems.get(i));
            }
        }
        
        if(addGroupBy && groupElems.size() > 0) {
            sqlBuff.append("\nGROUP BY ");
            for(int i=0; i<groupElems.size(); ++i) {
                if(i > 0) {
                    sqlBuff.append(",\n");
                }
                sqlBuff.append(groupElems.get(i));
            }
        }
        
        if(havingElems.size() > 0) {
            sqlBuff.append("\nHAVING ");
            for(int i=0; i<havingElems.size(); ++i) {
                if(i > 0) {
                    sqlBuff.append(" AND\n");
                }
                sqlBuff.append(havingElems.get(i));
            }
        }
        
        if(addOrderByAndLimit) {
            if(orderElems.size() > 0) {
                sqlBuff.append("\nORDER BY ");
                for(int i=0; i<orderElems.size(); ++i) {
                    if(i > 0) {
                        sqlBuff.append(",\n");
                    }
                    sqlBuff.append(orderElems.get(i));
                }
            }
            
            // The limit wrap goes around the query after ORDER BY, so ROWNUM counts rows in sorted
            // order. With an offset the bound is widened: limit 10 and offset 5 give ROWNUM <= (10
            // + 5).
            if(!this.limit.equals("-1")) {
                String finalLimit = this.limit;
                
                if(!this.offset.equals("-1")) {
                    finalLimit = "(" + this.limit + " + " + offset + ")";
                }
                
                sqlBuff.insert(0, "SELECT * FROM(").append(")\nWHERE ROWNUM <= ").append(finalLimit);
            }
            
            // The offset wrap numbers the limited rows as PG$ROWNUM and keeps those past the
            // offset, so limit 10 and offset 5 return rows 6 to 15. The outer SELECT lists only
            // the aliases, which keeps PG$ROWNUM out of the result.
            if(!this.offset.equals("-1")) {
                StringBuffer selClause = new StringBuffer("SELECT ");
                for(int i=0; i<selectElems.size(); ++i) {
                    if(i > 0) {
                        selClause.append(", ");
                    }
                    ValuePair vp = selectElems.get(i);
                    selClause.append(vp.v2);
                }
                selClause.append(" FROM\n(SELECT R.*, ROWNUM AS PG$ROWNUM FROM(");
                sqlBuff.insert(0, selClause).append(")R )\nWHERE PG$ROWNUM > ")
                    .append(this.offset);
            }
        }
        return sqlBuff;
    }

    /**
     * addUnpivot must be called first. selectColumns and unpivotColumns are appended with no
     * separator between them, and the main query becomes the FROM subquery with the UNPIVOT clause
     * after it.
     */
    public StringBuffer buildQueryUnpivot() {
        return new StringBuffer("SELECT DISTINCT ").append(this.unpivot.selectColumns)
                .append(this.unpivot.unpivotColumns)
                .append("\nFROM(").append(this.buildSQLString()).append(")")
                .append(this.unpivot.buildSQLString());
    }
}
