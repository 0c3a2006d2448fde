package oracle.pg.rdbms.pgql;

import java.util.EnumMap;
import java.util.Map;

/**
 * Options of INSERT / UPDATE / DELETE statements, set from the options string (e.g. "AUTO_COMMIT=T").
 */
public class ModifyContext {

  public enum BooleanOption {
    /** commit after the modification, or roll back to a savepoint on error */
    AUTO_COMMIT
  }

  private final Map<BooleanOption, Boolean> options = new EnumMap<>(BooleanOption.class);

  private ModifyContext() {
  }

  public static ModifyContext getModifyContext(PgqlConnection pgqlConn) {
    return new ModifyContext();
  }

  public boolean getOption(BooleanOption option) {
    // Options never set read as false, so AUTO_COMMIT is off by default and again after
    // resetOptions.
    return options.getOrDefault(option, false);
  }

  void setOption(BooleanOption option, boolean value) {
    options.put(option, value);
  }

  void resetOptions() {
    options.clear();
  }
}
