package cu.pyxel.dtaxidriver.utils;

/**
 * Geographic helpers.
 */
public class GeoMath {

    /**
     * Rounds a coordinate to the given number of decimals, e.g. (23.1234567, 5) gives 23.12346.
     */
    public static Double formatearDecimales(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        // Math.round rounds half up: 2312345.67 becomes 2312346, then 23.12346.
        return Math.round(value * factor) / factor;
    }
}
