package oracle.pg.rdbms.pgql;

import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataCache;
import oracle.pgql.lang.metadata.AbstractMetadataProvider;

/**
 * Graph metadata for the PGQL parser. The parser replacement (stubs/) reads no metadata, so nothing is kept here.
 */
public class MetadataProvider extends AbstractMetadataProvider {

  public MetadataProvider(PgqlConnection pgqlConn, PgViewMetadataCache metadataCache) {
  }
}
