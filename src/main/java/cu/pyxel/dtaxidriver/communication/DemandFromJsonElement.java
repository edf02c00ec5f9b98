/*
 * Empty final class that SignalRService names as the UrgentDemand hub payload type.
 */
package cu.pyxel.dtaxidriver.communication;

public final class DemandFromJsonElement {}
