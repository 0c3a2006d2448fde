// Replaces part of Oracle's PGQL library: the base type of the metadata provider handed to Pgql.parse.
// The stand-in parser reads no metadata, so it is empty.
package oracle.pgql.lang.metadata;

public abstract class AbstractMetadataProvider {

  public AbstractMetadataProvider() {
  }
}
