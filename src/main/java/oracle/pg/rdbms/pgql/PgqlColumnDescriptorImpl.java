/*
 * Immutable value object describing one result column: a name, whether it carries a vertex, an
 * edge or a plain value, and its position in the generated SQL result. Equality and hashing use
 * the same three fields, so equal descriptors always hash alike.
 */
package oracle.pg.rdbms.pgql;

public class PgqlColumnDescriptorImpl implements PgqlColumnDescriptor {
  
  private final String colName;
  private final PgqlColumnDescriptor.Type colType;
  private final int offset;
  
  public PgqlColumnDescriptorImpl(String colName, PgqlColumnDescriptor.Type colType, int offset) {
    this.colName = colName;
    this.colType = colType;
    this.offset = offset;
  }

  @Override
  public String getColName() {
    return colName;
  }

  @Override
  public PgqlColumnDescriptor.Type getColType() {
    return colType;
  }

  @Override
  public int getSqlOffset() {
    return offset;
  }
  
  @Override
  public String toString(){
    // A null colType makes this switch throw NullPointerException, and an enum constant not listed
    // here prints an empty type.
    String readableType = "";
    switch( colType ) {
      case VERTEX:
        readableType = "VERTEX";
        break;
      case EDGE:
        readableType = "EDGE";
        break;
      case VALUE:
        readableType = "VALUE";
        break;
    }
    return "colName=["+colName+"] colType=["+readableType+"] offset=["+offset+"]";
  }
  
  @Override
  public boolean equals(Object o) {
    if( this == o ) {
      return true;
    }
    // Exact class match rather than instanceof, so a subclass instance never equals a plain
    // descriptor.
    if((o == null) || (this.getClass() != o.getClass())) {
      return false;
    }
    PgqlColumnDescriptorImpl c = (PgqlColumnDescriptorImpl)o;
    // The next three checks compare names null-safely: two null names match, and a null never
    // matches a non-null name.
    if( c.getColName() != null && this.getColName() == null ) {
      return false;
    }
    if( c.getColName() == null && this.getColName() != null ) {
      return false;
    }
    if( c.getColName() != null && this.getColName() != null && !c.getColName().equals(this.getColName()) ) {
      return false;
    }
    if( c.getColType() != this.getColType() || c.getSqlOffset() != this.getSqlOffset() ) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    PgqlColumnDescriptor.Type t = this.getColType();
    int tInt = 0;
    switch(t) {
      case VERTEX:
          tInt = 1;
          break;
      case EDGE:
          tInt = 2;
          break;
      default:
          tInt = 3;
    } 
    // Example: a VERTEX descriptor at offset 2 with a null name hashes to 31*1 + 31*2 = 93; a
    // non-null name is XORed into that sum.
    int hc=31*tInt;
    hc += 31*this.getSqlOffset();
    if (this.getColName() != null) {
        hc ^= this.getColName().hashCode();
    }
    return hc;
  }
}
