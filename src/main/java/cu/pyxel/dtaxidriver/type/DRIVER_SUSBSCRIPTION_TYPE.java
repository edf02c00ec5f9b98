/*
 * Enumerates the kinds of driver subscription events, each constant holding its wire string.
 * safeValueOf turns an incoming string back into a constant.
 */
package cu.pyxel.dtaxidriver.type;

public enum DRIVER_SUSBSCRIPTION_TYPE {
  NEW_DEMAND("NEW_DEMAND"),
  
  DEMAND_ASSIGNED("DEMAND_ASSIGNED"),
  
  DEMAND_UPDATED("DEMAND_UPDATED"),
  
  DEMAND_CANCELED("DEMAND_CANCELED"),
  
  DEMAND_LOST_FOUND("DEMAND_LOST_FOUND"),
  /**
   * Tipo de suscripción desconocido
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  DRIVER_SUSBSCRIPTION_TYPE(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Checks each rawValue in turn for an exact match. Null or any unlisted string, e.g.
   * "DEMAND_PAUSED", yields $UNKNOWN instead of throwing the way valueOf would.
   */
  public static DRIVER_SUSBSCRIPTION_TYPE safeValueOf(String rawValue) {
    for (DRIVER_SUSBSCRIPTION_TYPE enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
