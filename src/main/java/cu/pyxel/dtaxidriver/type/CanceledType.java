/*
 * Enumerates cancellation reasons, each constant holding the exact wire string that rawValue()
 * returns, with $UNKNOWN covering any reason outside this list.
 */
package cu.pyxel.dtaxidriver.type;

public enum CanceledType {
  TECHNICAL_PROBLEMS("TECHNICAL_PROBLEMS"),
  
  DANGEROUS_ZONE("DANGEROUS_ZONE"),
  
  CLIENT_SUSPECT("CLIENT_SUSPECT"),
  
  MISSING_CLIENT("MISSING_CLIENT"),
  
  OTHERS("OTHERS"),
  /**
   * Tipo de cancelación desconocido
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  CanceledType(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }
}
