/*
 * Contract for objects stepped by update that report whether they are still alive.
 */
package rentevo.midp;

public interface Updatable {
   boolean update();

   boolean isAlive();
}
