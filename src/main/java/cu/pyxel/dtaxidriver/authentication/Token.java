/*
 * Plain holder for the token values that AccountHandler.getAccountInfo restores from storage.
 */
package cu.pyxel.dtaxidriver.authentication;

import java.util.Calendar;

public class Token {
	public String tokenValue;
	public String tokenType;
	public int tokenExpiresIn;
	public Calendar tokenCreationDate;
}
