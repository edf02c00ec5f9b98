/*
 * Plain holder for one stored driver account, filled by AccountHandler.getAccountInfo.
 */
package cu.pyxel.dtaxidriver.authentication;

public class DtaxiDriverAccountInfo {
	public String id;
	public String userName;
	public String password;
	public String personName;
	public String applicationToken;
	public Token token;
}
