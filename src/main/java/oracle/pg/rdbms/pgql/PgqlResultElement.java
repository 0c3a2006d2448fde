package oracle.pg.rdbms.pgql;

import oracle.pgql.lang.PgqlException;

/**
 * This interface represents an entity used to store information about
 * a single element in a PGQL result set.
 */
public interface PgqlResultElement {

	/**
	 * Returns the value for the <code>PgqlResultElement</code> defined by
	 * this list element.
	 *
	 * @return the value for the <code>PgqlResultElement</code> defined by
	 * this list element.
	 */
	public Object getContents() throws PgqlException;

	/**
	 * Returns this element's column type.
	 *
	 * @return This element's column type.
	 */
	public PgqlColumnDescriptor.Type getColumnType();

	/**
	 * Returns the overall value type for this element.
	 * This may be different from the column type when the column contains
	 * vertex or edge objects.
	 *
	 * @return The overall value type for this element.
	 */
	public int getValueType();

	/**
	 * Returns the column name assigned to this <code>PgqlResultElement</code>.
	 *
	 * @return the column name assigned to this <code>PgqlResultElement</code>.
	 */
	public String getColumnName();
}
