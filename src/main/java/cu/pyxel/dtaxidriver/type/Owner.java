/*
 * Enumerates the two parties, driver or client, as wire strings, plus $UNKNOWN.
 */
package cu.pyxel.dtaxidriver.type;

public enum Owner {
  DRIVER("DRIVER"),
  
  CLIENT("CLIENT"),
  /**
   * Propietario desconocido
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  Owner(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Exact, case-sensitive match on rawValue. No match, including null, returns $UNKNOWN.
   */
  public static Owner safeValueOf(String rawValue) {
    for (Owner enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
