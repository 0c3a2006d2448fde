/*
 * Holds the lookup tables the transpiler fills and reads while turning a graph query into SQL:
 * edge joins, property sets, aliases and ids per variable, aliases per (variable, property) pair,
 * table entries per id, modify lists per alias, and the set of aliases in "any"-directed
 * traversals. Each container is created once in the constructor and never reassigned, so
 * clearStruct empties them in place and the struct can be reused for another query. The accessors
 * are thin wrappers over get, put, containsKey and entrySet. A put replaces any earlier value for
 * the same key. getEdgeAliases and getVertexAliases split the ids of the ID-table map by comparing
 * each entry's first element with a vertex table name.
 */
package oracle.pg.rdbms.pgql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Used to store mappings in the transpiler. Main data communication structure
 * inside the transpiler for variables, properties and aliases
 *
 */
public class TraversalStruct {

  /**
   * The dump reads indexes 0 and 1 of every int[] in each list, so each stored pair is expected to
   * have at least two elements.
   */
  private Map<String, List<int[]>> edgeJoinMap = null;
  private Map<String, Set<String>> varPropMap = null;
  private Map<String, String[]> varAliasMap = null;
  /**
   * Keyed by a ValuePair whose v1 and v2 fields are printed as "v1.v2" in the dump.
   */
  private Map<ValuePair, String> propAliasMap = null;
  /**
   * Element 0 of each array is the table name that the edge/vertex alias split compares against,
   * and the dump also prints element 1.
   */
  private Map<String, String[]> idTableMap = null;
  private Map<String, String> varIdMap = null;
  /**
   * The presence of a key alone marks an alias as a modify-table alias, even when its set is
   * empty.
   */
  private Map<String, Set<Integer>> aliasModifyListMap = null;
  /**
   * A set, so adding the same alias more than once leaves a single entry.
   */
  private Set<String> anyDirectedAlias = null;

  public TraversalStruct() {
    edgeJoinMap = new HashMap<String, List<int[]>>();
    varPropMap = new HashMap<String, Set<String>>();
    varAliasMap = new HashMap<String, String[]>();
    propAliasMap = new HashMap<ValuePair, String>();
    idTableMap = new HashMap<String, String[]>();
    varIdMap = new HashMap<String, String>();
    aliasModifyListMap = new HashMap<String, Set<Integer>>();
    anyDirectedAlias = new HashSet<String>();
  }
  
  /**
   * Clear memory containers
   */
  public void clearStruct() {
    // Empties the existing containers rather than replacing them, so entry-set views handed out
    // earlier remain attached and appear empty afterwards.
    edgeJoinMap.clear();
    varPropMap.clear();
    varAliasMap.clear();
    propAliasMap.clear();
    idTableMap.clear();
    varIdMap.clear();
    aliasModifyListMap.clear();
    anyDirectedAlias.clear();
  }
  
  /**
   * Joins the per-map dumps in a fixed order, each under its own heading, for debugging output.
   */
  public String toString() {
    StringBuffer buff = new StringBuffer("");
    buff.append("\nID-Table Map:\n").append(this.dumpIdTableMap());
    buff.append("\nEdge-Join Map:\n").append(this.dumpEdgeJoinMap());
    buff.append("\nVar-Prop Map:\n").append(this.dumpVarPropMap());
    buff.append("\nVar-Alias Map:\n").append(this.dumpVarAliasMap());
    buff.append("\nProp-Alias Map:\n").append(this.dumpPropAliasMap());
    buff.append("\nVar-ID Map:\n").append(this.dumpVarIdMap());
    buff.append("\nAlias-Modify_List Map:\n").append(this.dumpAliasModifyListMap());
    buff.append("\nAny directed aliases:\n").append(this.dumpAnyDirectedAliasSet());
    return buff.toString();
  }
  
  private String dumpEdgeJoinMap() {
    StringBuffer buff = new StringBuffer();
    Set<Entry<String, List<int[]>>> es = edgeJoinMap.entrySet();
    for (Entry<String, List<int[]>> e : es) {
      // For key "e" with pairs [0,2] and [1,2] this writes "[e]->{[0,2][1,2]}" followed by a
      // newline.
      buff.append("[").append(e.getKey()).append("]->{");
      List<int[]> val = e.getValue();
      for (int [] i : val) {
        buff.append("[").append(i[0]).append(",").append(i[1]).append("]");
      }
      buff.append("}\n");
    }
    return buff.toString();
  }
  
  private String dumpIdTableMap() {
    StringBuffer buff = new StringBuffer();
    Set<Entry<String, String[]>> es = idTableMap.entrySet();
    for (Entry<String, String[]> e : es) {
      buff.append("[").append(e.getKey()).append("]->");
      // An id "v" mapped to {"T","P"} prints as "[v]->[T,P]".
      buff.append("[").append(e.getValue()[0]).append(",").append(e.getValue()[1]).append("]");
      buff.append("\n");
    }
    return buff.toString();
  }
  
  private String dumpVarPropMap() {
    StringBuffer buff = new StringBuffer();
    Set<Entry<String, Set<String>>> es = varPropMap.entrySet();
    for (Entry<String, Set<String>> e : es) {
      buff.append("[").append(e.getKey()).append("]->{");
      Set<String> pSet = e.getValue();
      // Puts a comma before every property except the first, so {a,b} prints as "{a,b}" and an
      // empty set as "{}".
      boolean needComma = false;
      for (String p : pSet) {
        if(needComma) buff.append(",");
        buff.append(p);
        needComma = true;
      }
      buff.append("}\n");
    }
    return buff.toString();
  }
  
  private String dumpVarAliasMap() {
    StringBuffer buff = new StringBuffer();
    Set<Entry<String, String[]>> es = varAliasMap.entrySet();
    for (Entry<String, String[]> e : es) {
      String[] val = e.getValue();
      buff.append("[").append(e.getKey()).append("]->[");
      // A variable "x" mapped to {"T","A"} prints as "[x]->[T.A]".
      buff.append(val[0]).append(".").append(val[1]).append("]\n");
    }
    return buff.toString();
  }
  
  private String dumpPropAliasMap() {
    StringBuffer buff = new StringBuffer();
    Set<Entry<ValuePair, String>> es = propAliasMap.entrySet();
    for (Entry<ValuePair, String> e : es) {
      ValuePair vp = e.getKey();
      buff.append("[").append(vp.v1).append(".").append(vp.v2).append("]->[");
      buff.append(e.getValue()).append("]\n");
    }
    return buff.toString();
  }
  
  private String dumpVarIdMap() {
    StringBuffer buff = new StringBuffer();
    Set<Entry<String, String>> es = varIdMap.entrySet();
    for (Entry<String, String> e : es) {
      String var = e.getKey();
      buff.append("[").append(var).append("]->[");
      buff.append(e.getValue()).append("]\n");
    }
    return buff.toString();
  }
  
  private String dumpAliasModifyListMap() {
    StringBuffer buff = new StringBuffer();
    Set<Entry<String, Set<Integer>>> es = aliasModifyListMap.entrySet();
    for (Entry<String, Set<Integer>> e : es) {
      String var = e.getKey();
      buff.append("[").append(var).append("]->");
      // Relies on the Set's own toString, so {1,3} prints as "[1, 3]" in the set's iteration
      // order.
      buff.append(e.getValue()).append("\n");
    }
    return buff.toString();
  }
  
  private String dumpAnyDirectedAliasSet() {
    // Each alias is preceded by a space, so {a,b} gives "[ a b ]" and an empty set gives "[ ]".
    StringBuffer buff = new StringBuffer("[");
    for(String s: anyDirectedAlias) {
      buff.append(" " + s);
    }
    buff.append(" ]");
    return buff.toString();
  }
  
  /*
   * Edge-Join Map access methods
   * 
   * Map<String eVarName, List<int[]> joins> joins is a pair e.g: [0,2]->join
   * variable 0 to 2, [1,2]->join variable 1 to 2
   */

  public List<int[]> getEdgeJoin(String varName) {
    return edgeJoinMap.get(varName);
  }

  /**
   * Replaces the whole join list for the variable instead of appending to any existing one.
   */
  public void putEdgeJoin(String varName, List<int[]> joinList) {
    edgeJoinMap.put(varName, joinList);
  }

  public boolean containsEdgeJoinVar(String varName) {
    return edgeJoinMap.containsKey(varName);
  }

  /**
   * Returns the map's live entry-set view, so later puts or a clear show through it.
   */
  public Set<Entry<String, List<int[]>>> getAllEdgeJoins() {
    return edgeJoinMap.entrySet();
  }

  /*
   * Var-Prop Map access methods
   */
  public Set<String> getVarProps(String varName) {
    return varPropMap.get(varName);
  }

  /**
   * Replaces any existing property set for the variable instead of merging with it.
   */
  public void putVarProp(String varName, Set<String> props) {
    varPropMap.put(varName, props);
  }

  public Set<Entry<String, Set<String>>> getAllVarProps() {
    return varPropMap.entrySet();
  }

  /*
   * Var-Alias Map access methods
   */

  public Set<Entry<String, String[]>> getAllVarAliases() {
    return varAliasMap.entrySet();
  }

  public boolean containsVarAlias(String varName) {
    return varAliasMap.containsKey(varName);
  }

  public String[] getVarAlias(String varName) {
    return varAliasMap.get(varName);
  }

  /**
   * A later put for the same variable overwrites the earlier alias array.
   */
  public void putVarAlias(String varName, String[] alias) {
    varAliasMap.put(varName, alias);
  }

  /*
   * Prop-Alias Map access methods
   */

  public boolean containsPropAlias(ValuePair varPropPair) {
    return propAliasMap.containsKey(varPropPair);
  }

  public String getPropAlias(ValuePair varPropPair) {
    return propAliasMap.get(varPropPair);
  }

  /**
   * The same variable/property pair maps to one alias, and the latest put wins.
   */
  public void putPropAlias(ValuePair varPropPair, String alias) {
    propAliasMap.put(varPropPair, alias);
  }

  /*
   * ID-Table Map access methods
   */
  public String[] getTableNameForId(String id) {
    return idTableMap.get(id);
  }

  public void putTableNameForId(String id, String[] tableNameAndProp) {
    idTableMap.put(id, tableNameAndProp);
  }

  public Set<Entry<String, String[]>> getAllTableNamesForIds() {
    return idTableMap.entrySet();
  }

  /**
   * Every id whose table name differs from vtTab counts as an edge alias: with v1->[VT,..] and
   * e1->[ET,..], calling with "VT" returns [e1]. The result follows HashMap iteration order, not
   * insertion order.
   */
  public List<String> getEdgeAliases(String vtTab) {
    List<String> edgeAliases = new ArrayList<String>();
    for (String k : idTableMap.keySet()) {
      if (!idTableMap.get(k)[0].equals(vtTab)) {
        edgeAliases.add(k);
      }
    }
    return edgeAliases;
  }

  /**
   * The complement of getEdgeAliases: with the same v1/e1 example and "VT" it returns [v1].
   * Together the two lists cover every id in the map exactly once.
   */
  public List<String> getVertexAliases(String vtTab) {
    List<String> vertexAliases = new ArrayList<String>();
    for (String k : idTableMap.keySet()) {
      if (idTableMap.get(k)[0].equals(vtTab)) {
        vertexAliases.add(k);
      }
    }
    return vertexAliases;
  }

  /*
   * Var-ID Map access methods
   */
  public String getVarId(String varName) {
    // Returns null when the variable has no id recorded.
    return varIdMap.get(varName);
  }

  public void putVarId(String varName, String id) {
    varIdMap.put(varName, id);
  }

  /*
   * Alias-Modify_List Map access methods
   */
  public boolean isModifyTableAlias(String alias) {
    // Tests only for the key, not for the contents of the stored set.
    return aliasModifyListMap.containsKey(alias);
  }

  public void putAliasModifyList(String alias, Set<Integer> modifyList) {
    aliasModifyListMap.put(alias, modifyList);
  }

  public Set<Integer> getAliasModifyList(String alias) {
    return aliasModifyListMap.get(alias);
  }
  
  /**
   * Remember the aliases that need to perform a symmetric relationship with the main entity (in "any" directed traversal)
   */
  public boolean isAnyDirectedAlias(String alias) {
    return anyDirectedAlias.contains(alias);
  }
  
  /**
   * Adding an alias that is already present has no effect.
   */
  public void addAnyDirectedAlias(String alias) {
    anyDirectedAlias.add(alias);
  }
  

}
