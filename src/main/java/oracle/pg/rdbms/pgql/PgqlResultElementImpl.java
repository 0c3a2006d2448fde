package oracle.pg.rdbms.pgql;

import oracle.pgql.lang.PgqlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an entity used to store information about
 * a single element in a PGQL result set.
 */
public  class  PgqlResultElementImpl implements PgqlResultElement {

	/**
	 * Logging class
	 * */
	private static Logger ms_log = LoggerFactory.getLogger( PgqlResultElementImpl.class ) ;

	/**
	 * The column type for this element.
	 */
	private PgqlColumnDescriptor.Type columnType;
	
	/**
	 * The (overall) value type for this element.
	 * This can be different than the column type when the column might contain
	 * vertex or edge objects.
	 */
	private int valueType;

	/**
	 * The text name assigned to this element.
	 */
	private String name;

	/**
	 * The current value for this element.
	 */
	private Object contents;


	/**
	 * Message for non-supported vertex operation.
	 * */
	private static final String VERTEX_NOT_SUPPORTED_MSG = "OracleVertex objects cannot be returned through this interface";

	/**
	 * Message for non-supported edge operation.
	 * */
	private static final String EDGE_NOT_SUPPORTED_MSG = "OracleEdge objects cannot be returned through this interface";

	/**
	 * Creates an instance of <code>PgqlResultElement</code>.
	 *
	 * @param columnType the column type for the <code>PgqlResultElement</code>
	 *                   represented by this list element.
	 * @param valueType the overall value type for this column.
	 * @param name the name assigned to this <code>PgqlResultElement</code>.
	 * @param contents the value of this <code>PgqlResultElement</code>.
	 */
	PgqlResultElementImpl(PgqlColumnDescriptor.Type columnType, int valueType, String name, 
                        Object contents){
		// Stores the arguments as given. Contents is kept by reference and may be null, since
		// getContents and toString both handle null.
		this.columnType = columnType;
		this.valueType = valueType;
		this.name = name;
		this.contents = contents;

		// Guarded so that toString, which calls contents.toString(), only runs when debug output
		// is on.
		if(ms_log.isDebugEnabled()) {
			ms_log.debug("Creating Result Element:");
			ms_log.debug(toString());
		}
	}
	

	/**
	 * Returns the value for the <code>PgqlResultElement</code> defined by
	 * this list element.
	 *
	 * @return the value for the <code>PgqlResultElement</code> defined by
	 * this list element.
	 */
	@Override
	public Object getContents() throws PgqlException {
		
		// Logging comes before the type checks, so reads that are then rejected are still logged.
		if(ms_log.isDebugEnabled()) {
		    if(contents != null) {
		        ms_log.debug("getContents: contents=[" + contents.toString() + "]");
            } else {
		        ms_log.debug("getContents: contents=[NULL]");
            }
        }
		
		// Vertex and edge columns always throw, whatever contents holds, so callers must check
		// getColumnType first to read other columns safely.
		if (getColumnType() == PgqlColumnDescriptor.Type.VERTEX) {
			throw new PgqlException(VERTEX_NOT_SUPPORTED_MSG);
		}
		
		if (getColumnType() == PgqlColumnDescriptor.Type.EDGE) {
			throw new PgqlException(EDGE_NOT_SUPPORTED_MSG);
		}
		
		if(ms_log.isDebugEnabled()) {
		    ms_log.debug("Returning value=[" + contents + "]");
        }

		return contents;
	}

	/**
	 * Returns this element's column type.
	 *
	 * @return This element's column type.
	 */
	@Override
	public PgqlColumnDescriptor.Type getColumnType() {
		if(ms_log.isDebugEnabled()) {
		    ms_log.debug("Returning columnType=[" + columnType + "]");
        }

		return columnType;
	}

	/**
	 *
     * Returns the overall value type for this element.
     * This may be different from the column type when the column contains
     * vertex or edge objects.
	 * */
	@Override
	public int getValueType() {
		if(ms_log.isDebugEnabled()) {
		    ms_log.debug("Returning valueType=[" + valueType + "]");
        }

		return valueType;
	}


	/**
	 * Returns the column name assigned to this <code>PgqlResultElement</code>.
	 *
	 * @return the column name for this <code>PgqlResultElement</code>.
	 */
	@Override
    public String getColumnName()
    {
    	if(ms_log.isDebugEnabled()) {
		    ms_log.debug("Returning columnName=[" + name + "]");
        }

    	return name;
    }
    
    /**
     * Returns a <code>String</code> representation of this
     * <code>PgqlResultElement</code> object.
     *
     * @return a <code>String</code> representation of this
     * <code>PgqlResultElement</code> object.
     */
    @Override
    public String toString()
    {
    	String s;
    
    	s = "Var Name=[" + name + "]\n" +
    	    "Element Type=[" + columnType + "]\n" +
    	    "Value Type=[" + valueType + "]\n";
    	
    	// Null contents print as NULL here instead of throwing on contents.toString().
    	if(contents != null) {
		    s = s + "Contents=[" + contents.toString() + "]\n";
        } else {
		    s = s + "Contents=[NULL]\n";
        }
    	
    	return s;
    }
}
