package oracle.pg.rdbms.pgql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSetMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Result set for PG schema queries
 */
public class PgSchemaResultSet extends PgqlResultSetImpl {
    private static final Logger ms_log = LoggerFactory.getLogger(PgSchemaResultSet.class);
    /**
     * Descriptors in column order. Entry i serves the 1-based element index i + 1.
     */
    private final PgqlColumnDescriptor[] colDesc;
    private static final String COLUMN_NOT_FOUND = "Column name not found";

    PgSchemaResultSet(ResultSet rs, Statement stmt, PgqlColumnDescriptor[] colDesc, int fetchSize,
                            QueryContext ctx, PgqlExecution ope, long id) throws SQLException {
        super(rs, stmt, fetchSize, ctx, ope, id, true);
        if (ms_log.isDebugEnabled()) {
            ms_log.debug("Constructing a new PgqlResultSet id=[" + id + "]");
        }
        this.colDesc = colDesc;
    }

    private PgqlResultElement getPgqlResultElement(int elementIdx) throws PgqlException {
        try {
            // Element indexes are 1-based, so index 1 reads colDesc[0]. An index of 0, or one past
            // the last column, fails and is rethrown as a PgqlException.
            return DbmsUtils.getPgqlResultElement(rs, colDesc[elementIdx - 1]);
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    /**
     * Exact, case-sensitive linear search over the descriptors. With duplicate names the first
     * column wins. Returns a 1-based index; for example, the third descriptor gives 3.
     */
    private int getIdxForElemName(String elementName) throws PgqlException {
        for (int i = 0; i < colDesc.length; i++) {
            if (colDesc[i].getColName().equals(elementName)) {
                return i + 1;
            }
        }
        throw new PgqlException(COLUMN_NOT_FOUND);
    }

    /**
       * Obtain the type of data stored in the specified element in the current row
       * See PgqlResultElement for the integer values corresponding to these types
       *
       * @param elementIdx the 1-indexed number of the element in the current row
       * @return the integer value that maps to the type of object returned
       * @throws PgqlException if there is a database error
       */
    @Override
    public int getValueType(int elementIdx) throws PgqlException {
        // The type is read from the current row's element, so it can differ from row to row.
        PgqlResultElement elem = getPgqlResultElement(elementIdx);
        return elem.getValueType();
    }

    @Override
    public int getValueType(String elementName) throws PgqlException {
        return getValueType(getIdxForElemName(elementName));
    }

    /**
     * Obtain the metadata for the result set
     */
    public ResultSetMetaData getMetaData() {
        if (ms_log.isDebugEnabled()) {
            ms_log.debug("Returning a new PgqlResultSetMetaDataImpl");
        }
        // Each call builds a new metadata object over the same descriptors.
        return new PgqlResultSetMetaDataImpl(colDesc);
    }

    /**
       * Obtain the object stored in the specified element of the current row,
       * @param elementIdx the number of the element in the current row (index from 1)
       * @return an object from this result set
       * @throws PgqlException if there is a database error
       */
    @Override
    public Object getObject(int elementIdx) throws PgqlException {
        try {
            PgqlResultElement opre = getPgqlResultElement(elementIdx);
            return opre.getContents();
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    @Override
    public Object getObject(String elementName) throws PgqlException {
        return getObject(getIdxForElemName(elementName));
    }

    public String getString(int elementIdx) throws PgqlException {
        try {
            // The value is only cast, never converted. A column holding another type fails the
            // cast, and the error is wrapped in a PgqlException. For example, an Integer value
            // read through getLong fails. A null value comes back as null.
            return (String) getObject(elementIdx);
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    public String getString(String elementName) throws PgqlException {
        try {
            return (String) getObject(elementName);
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    public Integer getInteger(int elementIdx) throws PgqlException {
        try {
            return (Integer) getObject(elementIdx);
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    public Integer getInteger(String elementName) throws PgqlException {
        return getInteger(getIdxForElemName(elementName));
    }

    public Long getLong(int elementIdx) throws PgqlException {
        try {
            return (Long) getObject(elementIdx);
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    public Long getLong(String elementName) throws PgqlException {
        return getLong(getIdxForElemName(elementName));
    }

    public Float getFloat(int elementIdx) throws PgqlException {
        try {
            return (Float) getObject(elementIdx);
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    public Float getFloat(String elementName) throws PgqlException {
        return getFloat(getIdxForElemName(elementName));
    }

    public Double getDouble(int elementIdx) throws PgqlException {
        try {
            return (Double) getObject(elementIdx);
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    public Double getDouble(String elementName) throws PgqlException {
        return getDouble(getIdxForElemName(elementName));
    }

    public Boolean getBoolean(int elementIdx) throws PgqlException {
        try {
            return (Boolean) getObject(elementIdx);
        } catch (Exception ex) {
            throw new PgqlException(ex);
        }
    }

    public Boolean getBoolean(String elementName) throws PgqlException {
        return getBoolean(getIdxForElemName(elementName));
    }

    public OffsetDateTime getTimestampWithTimezone(String elementName) throws PgqlException {
        // The name is resolved to its 1-based index first; an unknown name throws "Column name not
        // found".
        return getTimestampWithTimezone(getIdxForElemName(elementName));
    }
}
