/*
 * Declares one callback that carries an integer action code and an untyped payload.
 */
package cu.pyxel.dtaxidriver.views;

public interface ActivityFragmentCommunicator {
   public void doAction(int what, Object extras);
}
