/*
 * Holds metadata refresh bookkeeping as two mutable instants. The first is when a check last ran,
 * set from the local clock at construction. The second is the time of the last metadata change, as
 * given by the caller's database time.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.time.Instant;

public class MetadataRefreshTimeElements {

    private Instant timeOfCheckOfLastMetadataChange;
    private Instant timeOfLastMetadataChange;

    public MetadataRefreshTimeElements(Instant dbDateTime) {
      this.timeOfCheckOfLastMetadataChange = Instant.now();
      this.timeOfLastMetadataChange = dbDateTime;
    }

    public Instant getTimeOfCheckOfLastMetadataChange() {
      return timeOfCheckOfLastMetadataChange;
    }
    public Instant getTimeOfLastMetadataChange() {
      return timeOfLastMetadataChange;
    }

    public void setTimeOfCheckOfLastMetadataChange(Instant timeOfCheckOfLastMetadataChange) {
      this.timeOfCheckOfLastMetadataChange = timeOfCheckOfLastMetadataChange;
    }

    public void setTimeOfLastMetadataChange(Instant timeOfLastMetadataChange) {
      this.timeOfLastMetadataChange = timeOfLastMetadataChange;
    }
  }
