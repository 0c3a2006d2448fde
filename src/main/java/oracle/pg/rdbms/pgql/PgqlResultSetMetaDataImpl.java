package oracle.pg.rdbms.pgql;

import oracle.pgql.lang.ResultSetMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the metadata describing the columns of a PGQL result set.
 */
public class PgqlResultSetMetaDataImpl
	implements ResultSetMetaData {

	/**
	 * Logging class
	 * */
	private static Logger ms_log = LoggerFactory.getLogger( PgqlResultSetMetaDataImpl.class ) ;


	/**
	 * Array of <code>PgqlColumnDescriptor</code> objects with information about
	 * this result set's columns.
	 */
	private final PgqlColumnDescriptor[] colDesc;

	/**
     * Constructs an instance of <code>PgqlResultSetMetaData</code>.
     *
     *   @param   colDesc array of <code>PgqlColumnDescriptor</code> objects
     *                    with information for this result set's columns.
	 */
	PgqlResultSetMetaDataImpl(PgqlColumnDescriptor[] colDesc) {
		// Keeps the caller's array itself rather than a copy. It must be non-null, because every
		// method reads it.
		this.colDesc = colDesc;
		
		if(ms_log.isDebugEnabled()) {
			ms_log.debug("Result Set Meta Data Constructor: ");
			
			for(int i=0; i<colDesc.length; ++i) {
				ms_log.debug(String.valueOf(colDesc[i]));
			}
		}
	}
	
	/**
     * Returns the number of columns in this result set.
     *
     * @return the number of columns in this result set
     */
	public int getColumnCount() {
		if(ms_log.isDebugEnabled()) {
			ms_log.debug("Getting column count=[" + colDesc.length + "]");
		}
		return colDesc.length;
	}
	
	/**
     * Returns a name which identifies the column represented by the specified
     * column index.
     *
     * @param column the first column is 1, the second is 2, ...
     *
     * @return the name for the column represented by the specified
     * column index
     */
	public String getColumnName(int column){
		// Column indexes are 1-based, so column 1 reads colDesc[0]. An index of 0, or one above
		// getColumnCount(), throws ArrayIndexOutOfBoundsException.
		if(ms_log.isDebugEnabled()) {
			ms_log.debug("Getting column name(columnIdx=" + column + ")=" +
                     "[" + colDesc[column - 1].getColName() + "]");
		}
		
		return colDesc[column - 1].getColName();
	}
	
	/**
     * Returns the type for the column represented by the specified
     * column index.
     *
     * @param column the first column is 1, the second is 2, ...
     *
     * @return the type for the column represented by the specified
     * column index
     */
	public PgqlColumnDescriptor.Type getColumnType(int column)
	{
		// Uses the same 1-based mapping as getColumnName, with the same out-of-range behaviour.
		return colDesc[column - 1].getColType();
	}

}
