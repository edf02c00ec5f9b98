/*
 * Immutable holder for a login's user-or-email and password; the private fields have no accessors.
 */
package cu.pyxel.dtaxidriver.communication.request;

public class LoginRequest {

    private final String userOrEmail;

    private final String password;

    public LoginRequest(String userOrEmail, String password) {
        this.userOrEmail = userOrEmail;
        this.password = password;
    }

}
