/*
 * Enumerates the lifecycle states of a demand, each constant holding its wire string. safeValueOf
 * maps incoming strings back to constants and falls back to $UNKNOWN.
 */
package cu.pyxel.dtaxidriver.type;

public enum DemandState {
  PENDING("PENDING"),
  
  SENDED("SENDED"),
  
  ASSIGNED("ASSIGNED"),
  
  ACCEPTED("ACCEPTED"),
  
  CANCELED("CANCELED"),
  
  FINISHED("FINISHED"),
  
  NOATTENDED("NOATTENDED"),
  
  NOACCOMPLISHED("NOACCOMPLISHED"),
  
  IN_COURSE("IN_COURSE"),
  
  STARTED("STARTED"),
  /**
   * Estado desconocido de la demanda
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  DemandState(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Compares the input against each rawValue in turn. Null or a state string not in this list
   * returns $UNKNOWN rather than throwing.
   */
  public static DemandState safeValueOf(String rawValue) {
    for (DemandState enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
