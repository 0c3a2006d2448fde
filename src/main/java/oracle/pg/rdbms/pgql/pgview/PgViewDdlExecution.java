/*
 * Builds and removes a graph's stored metadata as five Oracle tables named after the graph,
 * writing each vertex and edge table's key, label, property and source/destination key information
 * into them. createPG turns a super-graph statement into a plain one if needed, expands and
 * verifies it, creates all five tables in one PL/SQL block, then fills them through five batched
 * statements and commits. dropPG drops the same five tables in one block. Table names come from
 * DbmsUtils per suffix, so createPG and dropPG always address the same set for a given schema and
 * graph name.
 */
package oracle.pg.rdbms.pgql.pgview;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlCpgRdbmsExpander;
import oracle.pg.rdbms.pgql.PgqlCreatePgVerifier;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.CreateSuperPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.StatementType;

public class PgViewDdlExecution {
	
	private final PgqlConnection pgqlConn;
	/**
	 * Schema and name of the graph whose metadata tables are created or dropped; both feed every
	 * table-name lookup in getTableForSuffix.
	 */
	private final String graphSchema;
	private final String graphName;
	private final PgqlCpgRdbmsExpander expander;
	
	public PgViewDdlExecution(PgqlConnection pgqlConn, String graphSchema, String graphName) {
		this.pgqlConn = pgqlConn;
		this.graphSchema = graphSchema;
		this.graphName = graphName;
		
		// The expander is bound to this connection once and reused by every createPG call on this
		// instance.
		expander = PgqlCpgRdbmsExpander.getPgqlCpgRdbmsExpander(pgqlConn, true);
	}
	
	/**
	 * Statement preparation and verification both come before any table is created, so a statement
	 * rejected by the expander or verifier leaves no tables behind; checkTypes is passed straight
	 * to the verifier.
	 */
	public void createPG(CreatePropertyGraph cpg, boolean checkTypes) throws SQLException {
		// write PG metadata to matelialized view tables

		// expand descriptions
		if (cpg.getStatementType() == StatementType.CREATE_SUPER_PROPERTY_GRAPH) {
			// A super-graph statement is swapped for the equivalent plain statement, so everything
			// below handles only the plain form.
			cpg = CspgToCpg.getCspgToCpg(pgqlConn, graphSchema, (CreateSuperPropertyGraph) cpg).mapCspgToCpg();
		}
		expander.expand(cpg);

		// verify CPG
		PgqlCreatePgVerifier.verify(cpg, pgqlConn.getJdbcConnection(), checkTypes);

		// create tables
		try (PreparedStatement createTablesPS = pgqlConn.getJdbcConnection().prepareStatement(CREATE_TABLES_STR)) {
			// The order of this array must match the declared variable order in CREATE_TABLES_STR,
			// because each suffix fills two consecutive bind slots there.
			String[] pgTablesSuffix = { "_ELEM_TABLE$", "_LABEL$", "_PROPERTY$", "_KEY$", "_SRC_DST_KEY$" };
			for (int i = 0; i < pgTablesSuffix.length; i++) {
				// Slot 2i+1 takes the table name and slot 2i+2 its primary-key constraint name;
				// for example i = 2 ("_PROPERTY$") sets parameters 5 and 6, which are property_tab
				// and property_pk.
				createTablesPS.setString(2 * i + 1, getTableForSuffix(pgTablesSuffix[i]));
				createTablesPS.setString(2 * i + 2, getTablePrimaryKeyForSuffix(pgTablesSuffix[i]));
			}
			// All five CREATE TABLE statements run in one anonymous block, so this one call
			// creates the whole set.
			createTablesPS.execute();
		}

		// insert metadata
		try (PreparedStatement insertElemTabPS = pgqlConn.getJdbcConnection().prepareStatement(INSERT_ELEMENT_TABLE_STR);
				PreparedStatement insertKeyPS = pgqlConn.getJdbcConnection().prepareStatement(INSERT_KEY_STR);
				PreparedStatement insertSrcDstKeyPS = pgqlConn.getJdbcConnection()
						.prepareStatement(INSERT_SRC_DST_KEY_STR);
				PreparedStatement insertLabelPS = pgqlConn.getJdbcConnection().prepareStatement(INSERT_LABEL_STR);
				PreparedStatement insertPropertyPS = pgqlConn.getJdbcConnection()
						.prepareStatement(INSERT_PROPERTY_STR);) {
			// Vertex tables get their element, key, label and property rows queued before the edge
			// loop, but nothing is sent until the executeBatch calls below.
			for (VertexTable vt : cpg.getVertexTables()) {
				insertElementTable(insertElemTabPS, insertKeyPS, insertLabelPS, insertPropertyPS, vt, "VERTEX");
			}
			for (EdgeTable et : cpg.getEdgeTables()) {
				insertElementTable(insertElemTabPS, insertKeyPS, insertLabelPS, insertPropertyPS, et, "EDGE");
				// Column positions are 1-based and counted per key, so an edge source key on
				// columns (A, B) yields rows numbered 1 and 2.
				int columnNumber = 1;
				String edgeTab = et.getTableAlias();
				String sourceTab = et.getSourceVertexTable().getTableAlias();
				for (String column : et.getEdgeSourceKey().getColumnNames()) {
					insertSrcDstKey(insertSrcDstKeyPS, edgeTab, sourceTab, "EDGE_SOURCE", column, columnNumber++);
				}
				// The counter restarts for the destination key, so a destination key on column C
				// is numbered 1 even after a two-column source key.
				columnNumber = 1;
				String destTab = et.getDestinationVertexTable().getTableAlias();
				for (String column : et.getEdgeDestinationKey().getColumnNames()) {
					insertSrcDstKey(insertSrcDstKeyPS, edgeTab, destTab, "EDGE_DESTINATION", column, columnNumber++);
				}
			}
			// Every statement was only batched so far; each batch is sent here in turn, and a
			// primary-key violation from duplicate input surfaces as an exception at this point.
			insertElemTabPS.executeBatch();
			insertKeyPS.executeBatch();
			insertSrcDstKeyPS.executeBatch();
			insertLabelPS.executeBatch();
			insertPropertyPS.executeBatch();
		}

		// Commits the inserted metadata rows on the JDBC connection used for every statement
		// above.
		pgqlConn.getJdbcConnection().commit();
	}

	/**
	 * Drops the five tables in the same suffix order used by createPG, again in a single PL/SQL
	 * block.
	 */
	public void dropPG() throws SQLException {
		try (PreparedStatement dropTablesPS = pgqlConn.getJdbcConnection().prepareStatement(DROP_TABLES_STR)) {
			String[] pgTablesSuffix = { "_ELEM_TABLE$", "_LABEL$", "_PROPERTY$", "_KEY$", "_SRC_DST_KEY$" };
			for (int i = 0; i < pgTablesSuffix.length; i++) {
				// The drop block has no constraint-name parameters, so each suffix takes one slot:
				// i + 1 gives parameters 1 through 5.
				dropTablesPS.setString(i + 1, getTableForSuffix(pgTablesSuffix[i]));
			}
			dropTablesPS.execute();

			// The extra cleanup runs only for the graph named PROPERTY_GRAPH_METADATA and only
			// after the drop block has succeeded.
			if (graphName.equals("PROPERTY_GRAPH_METADATA")) {
				GraphMetadataHandler.cleanup(pgqlConn.getJdbcConnection());
			}
		}
	}
	
	/**
	 * Queues one element-table row, then one key row per key column, then one label row per label,
	 * and one property row per property of that label; tableType is "VERTEX" or "EDGE", both of
	 * which fit the six-character ET_TYPE columns.
	 */
	private void insertElementTable(PreparedStatement insertElemTabPS,
			PreparedStatement insertKeyPS,
			PreparedStatement insertLabelPS,
			PreparedStatement insertPropertyPS,
			ElementTable elementTable,
			String tableType) throws SQLException {
		String tableAlias = elementTable.getTableAlias();
		
		// Each statement takes its target table name as parameter 1, matching the first declared
		// variable of its PL/SQL block; the remaining slots follow the block's declaration order.
		insertElemTabPS.setString(1, getTableForSuffix("_ELEM_TABLE$"));
		insertElemTabPS.setString(2, tableAlias);
		insertElemTabPS.setString(3, tableType);
		insertElemTabPS.setString(4, elementTable.getTableName().getSchemaName());
		insertElemTabPS.setString(5, elementTable.getTableName().getName());
		insertElemTabPS.addBatch();

		// A table with no key gets no rows in the key table; its element, label and property rows
		// are still queued.
		if (elementTable.getKey() != null) {
			int columnNumber = 1;
			for (String column : elementTable.getKey().getColumnNames()) {
				insertKeyPS.setString(1, getTableForSuffix("_KEY$"));
				insertKeyPS.setString(2, column);
				// The same tableType value is stored as KEY_TYPE, and KEY_TYPE is part of the key
				// table's primary key together with column name and alias.
				insertKeyPS.setInt(3, columnNumber++);
				insertKeyPS.setString(4, tableType);
				insertKeyPS.setString(5, tableAlias);
				insertKeyPS.addBatch();
			}
		}
		
		// Labels and properties are nested, so a property listed under two labels produces two
		// property rows that differ only in LABEL_NAME.
		for (Label label : elementTable.getLabels()) {
			String labelName = label.getName();
			insertLabelPS.setString(1, getTableForSuffix("_LABEL$"));
			insertLabelPS.setString(2, labelName);
			insertLabelPS.setString(3, tableAlias);
			insertLabelPS.setString(4, tableType);
			insertLabelPS.addBatch();
			
			for (Property property : label.getProperties()) {
				QueryExpression qe = property.getValueExpression();
				
				String propertyName = property.getPropertyName();
				// Each property value must be a plain variable reference, since it is cast to
				// VarRef; the variable's name is stored as the backing column name.
				String columnName = ((QueryExpression.VarRef) qe).getVariable().getName();
				
				insertPropertyPS.setString(1, getTableForSuffix("_PROPERTY$"));
				insertPropertyPS.setString(2, propertyName);
				insertPropertyPS.setString(3, tableAlias);
				insertPropertyPS.setString(4, tableType);
				insertPropertyPS.setString(5, labelName);
				insertPropertyPS.setString(6, columnName);
				insertPropertyPS.addBatch();
			}
		}
	}
	
	/**
	 * Queues one row linking an edge table's key column to the vertex table it points to; keyType
	 * is "EDGE_SOURCE" or "EDGE_DESTINATION", the latter exactly filling the sixteen-character
	 * KEY_TYPE column.
	 */
	private void insertSrcDstKey(PreparedStatement insertSrcDstKeyPS,
			String edgeTable,
			String vertexTable,
			String keyType,
			String columnName,
			int columnNumber) throws SQLException {
		insertSrcDstKeyPS.setString(1, getTableForSuffix("_SRC_DST_KEY$"));
		insertSrcDstKeyPS.setString(2, edgeTable);
		insertSrcDstKeyPS.setString(3, vertexTable);
		insertSrcDstKeyPS.setString(4, keyType);
		insertSrcDstKeyPS.setString(5, columnName);
		insertSrcDstKeyPS.setInt(6, columnNumber);
		insertSrcDstKeyPS.addBatch();
	}

	/**
	 * Resolves the full metadata table name for a suffix and rethrows any SQLException as
	 * PgqlToSqlException, which is unchecked because this method declares no checked exceptions.
	 */
	private String getTableForSuffix(String suffix) {
		try {
			return DbmsUtils.getTableForSuffix(pgqlConn.getJdbcConnection(), graphSchema, graphName, suffix);
		} catch (SQLException ex) {
			throw new PgqlToSqlException(ex);
		}
	}

	/**
	 * Constraint names are built from the graph name alone, without the schema; graph "G" and
	 * suffix "_LABEL$" give an enquoted "G_LABEL$_PK".
	 */
	private String getTablePrimaryKeyForSuffix(String suffix) {
		try {
			return DbmsUtils.enquoteTableName(pgqlConn.getJdbcConnection(), graphName + suffix + "_PK");
		} catch (SQLException ex) {
			throw new PgqlToSqlException(ex);
		}
	}

	//@formatter:off
	private static final String CREATE_TABLES_STR =
		"DECLARE\n" +
	    "  elem_table_tab   VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  elem_table_pk    VARCHAR2(128) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n" +
	    "  label_tab        VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  label_pk         VARCHAR2(128) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n" +
	    "  property_tab     VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  property_pk      VARCHAR2(128) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n" +
	    "  key_tab          VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  key_pk           VARCHAR2(128) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n" +
	    "  src_dst_key_tab  VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  src_dst_key_pk   VARCHAR2(128) := SYS.DBMS_ASSERT.ENQUOTE_NAME(?);\n" +
	    "BEGIN\n" +
		"  execute immediate\n" +
		"  'CREATE TABLE ' || elem_table_tab || ' (\n" +
		"     ET_NAME      VARCHAR2(128),\n" +
		"     ET_TYPE      VARCHAR2(6),\n" +
		"     SCHEMA_NAME  VARCHAR2(128),\n" +
		"     TABLE_NAME   VARCHAR2(128),\n" +
		"     CONSTRAINT ' || elem_table_pk || ' PRIMARY KEY(ET_NAME, ET_TYPE)\n" +
		"   )';\n" +
		"  execute immediate\n" +
		"  'CREATE TABLE ' || label_tab || ' (\n" +
		"     LABEL_NAME  VARCHAR2(128),\n" +
		"     ET_NAME     VARCHAR2(128),\n" +
		"     ET_TYPE     VARCHAR2(6),\n" +
		"     CONSTRAINT ' || label_pk || ' PRIMARY KEY(LABEL_NAME, ET_NAME, ET_TYPE)\n" +
		"   )';\n" +
		"  execute immediate\n" +
		"  'CREATE TABLE ' || property_tab || ' (\n" +
		"     PROPERTY_NAME  VARCHAR2(128),\n" + 
		"     ET_NAME        VARCHAR2(128),\n" +
		"     ET_TYPE        VARCHAR2(6),\n" +
		"     LABEL_NAME     VARCHAR2(128),\n" +
		"     COLUMN_NAME    VARCHAR2(128),\n" +
		"     CONSTRAINT ' || property_pk || ' PRIMARY KEY(PROPERTY_NAME, ET_NAME, LABEL_NAME)\n" +
		"   )';\n" +
		"  execute immediate\n" +
		"  'CREATE TABLE ' || key_tab || ' (\n" +
		"     COLUMN_NAME    VARCHAR2(128),\n" +
		"     COLUMN_NUMBER  NUMBER,\n" +
		"     KEY_TYPE       VARCHAR2(6),\n" +
		"     ET_NAME        VARCHAR2(128),\n" +
		"     CONSTRAINT ' || key_pk || ' PRIMARY KEY(COLUMN_NAME, KEY_TYPE, ET_NAME)\n" +
		"   )';\n" +
		"  execute immediate\n" +
		"  'CREATE TABLE ' || src_dst_key_tab || ' (\n" +
		"     ET_NAME           VARCHAR2(128),\n" +
		"     VT_NAME           VARCHAR2(128),\n" +
		"     KEY_TYPE          VARCHAR2(16),\n" +
		"     ET_COLUMN_NAME    VARCHAR2(128),\n" +
		"     ET_COLUMN_NUMBER  NUMBER,\n" +
		"     CONSTRAINT ' || src_dst_key_pk || ' PRIMARY KEY(ET_NAME, VT_NAME, KEY_TYPE, ET_COLUMN_NAME)\n" +
		"   )';\n" +
		"END;";

	/**
	 * Each name is checked by DBMS_ASSERT.QUALIFIED_SQL_NAME before being concatenated into a DROP
	 * statement, since identifiers cannot be bound as values.
	 */
	private static final String DROP_TABLES_STR =
		"DECLARE\n" +
	    "  elem_table_tab  VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  label_tab       VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  property_tab    VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  key_tab         VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
	    "  src_dst_key_tab VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
		"BEGIN\n" +
		"  execute immediate\n" +
		"  'DROP TABLE ' || elem_table_tab;\n" +
		"  execute immediate\n" +
		"  'DROP TABLE ' || label_tab;\n" +
		"  execute immediate\n" +
		"  'DROP TABLE ' || property_tab;\n" +
		"  execute immediate\n" +
		"  'DROP TABLE ' || key_tab;\n" +
		"  execute immediate\n" +
		"  'DROP TABLE ' || src_dst_key_tab;\n" +
		"END;";

	/**
	 * Only the table name is concatenated into the dynamic INSERT; the column values are passed
	 * through USING binds, a pattern shared by the insert blocks that follow.
	 */
	private static final String INSERT_ELEMENT_TABLE_STR =
		"DECLARE\n" +
		"  elem_table_tab  VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
		"  et_name         VARCHAR2(128) := ?;\n" +
		"  et_type         VARCHAR2(128) := ?;\n" +
		"  schema_name     VARCHAR2(128) := ?;\n" +
		"  table_name      VARCHAR2(128) := ?;\n" +
		"BEGIN\n" +
		"  execute immediate 'INSERT INTO ' || elem_table_tab || '" +
		"   (ET_NAME, ET_TYPE, SCHEMA_NAME, TABLE_NAME) " +
		"VALUES (:et_name, :et_type, :schema_name, :table_name)'\n" +
		"  using et_name, et_type, schema_name, table_name;\n" +
		"END;";
	
	/**
	 * The parameter order (table, column, number, type, alias) is the order insertElementTable
	 * sets slots 1 to 5.
	 */
	private static final String INSERT_KEY_STR =
		"DECLARE\n" +
		"  key_tab        VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
		"  column_name    VARCHAR2(128) := ?;\n" +
		"  column_number  NUMBER        := ?;\n" +
		"  key_type       VARCHAR2(128) := ?;\n" +
		"  et_name        VARCHAR2(128) := ?;\n" +
		"BEGIN\n" +
		"  execute immediate 'INSERT INTO ' || key_tab || '" +
		"   (COLUMN_NAME, COLUMN_NUMBER, KEY_TYPE, ET_NAME)" +
		"   VALUES (:column_name, :column_number, :key_type, :et_name)'\n" +
		"  using column_name, column_number, key_type, et_name;\n" +
		"END;";
	
	
	/**
	 * Rows here are keyed on edge alias, vertex alias, key type and edge column, so the same
	 * column used twice in one key would fail the batch.
	 */
	private static final String INSERT_SRC_DST_KEY_STR =
		"DECLARE\n" +
		"  src_dst_key_tab   VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
		"  et_name           VARCHAR2(128) := ?;\n" +
		"  vt_name           VARCHAR2(128) := ?;\n" +
		"  key_type          VARCHAR2(128) := ?;\n" +
		"  et_column_name    VARCHAR2(128) := ?;\n" +
		"  et_column_number  NUMBER := ?;\n" +
		"BEGIN\n" +
		"  execute immediate 'INSERT INTO ' || src_dst_key_tab || '" +
		"   (ET_NAME, VT_NAME, KEY_TYPE, ET_COLUMN_NAME, ET_COLUMN_NUMBER)" +
		"  VALUES (:et_name, :vt_name, :key_type, :et_column_name, :et_column_number)'\n" +
		"  using et_name, vt_name, key_type, et_column_name, et_column_number;\n" +
		"END;";
	
	/**
	 * The label primary key covers label, alias and type, so a label repeated on the same element
	 * table fails at executeBatch.
	 */
	private static final String INSERT_LABEL_STR =
		"DECLARE\n" +
		"  label_tab   VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
		"  label_name  VARCHAR2(128) := ?;\n" +
		"  et_name     VARCHAR2(128) := ?;\n" +
		"  et_type     VARCHAR2(128) := ?;\n" +
		"BEGIN\n" +
		"  execute immediate 'INSERT INTO ' || label_tab || '" +
		"   (LABEL_NAME, ET_NAME, ET_TYPE) VALUES (:label_name, :et_name, :et_type)'\n" +
		"  using label_name, et_name, et_type;\n" +
		"END;";
	
	
	/**
	 * The property primary key covers property, alias and label, but not ET_TYPE.
	 */
	private static final String INSERT_PROPERTY_STR =
		"DECLARE\n" +
		"  property_tab   VARCHAR2(128) := SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?);\n" +
		"  property_name  VARCHAR2(128) := ?;\n" +
		"  et_name        VARCHAR2(128) := ?;\n" +
		"  et_type        VARCHAR2(128) := ?;\n" +
		"  label_name     VARCHAR2(128) := ?;\n" +
		"  column_name    VARCHAR2(128) := ?;\n" +
		"BEGIN\n" +
		"  execute immediate 'INSERT INTO ' || property_tab || '" +
		"   (PROPERTY_NAME, ET_NAME, ET_TYPE, LABEL_NAME, COLUMN_NAME)" +
		"   VALUES (:property_name, :et_name, :et_type, :label_name, :column_name)'\n" +
		"  using property_name, et_name, et_type, label_name, column_name;\n" +
		"END;";
	//@formatter:on
}
