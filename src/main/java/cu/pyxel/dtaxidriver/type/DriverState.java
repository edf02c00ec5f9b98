/*
 * Enumerates driver availability states with their wire strings; DriverUpdateInput uses it for its
 * state field.
 */
package cu.pyxel.dtaxidriver.type;

public enum DriverState {
  AVAILABLE("AVAILABLE"),
  
  NOAVAILABLE("NOAVAILABLE"),
  
  WORKING("WORKING"),
  
  TAXI_ROTO("TAXI_ROTO"),
  /**
   * Estado desconocido del Taxista
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  DriverState(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * The match is exact and case-sensitive, so null, "available" or any unlisted string all give
   * $UNKNOWN.
   */
  public static DriverState safeValueOf(String rawValue) {
    for (DriverState enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
