/*
 * Shows a new gMain window each time it is run as a task.
 */
package calrobex;

final class MainFrameLauncher implements Runnable {

   @Override
   public void run() {
      new gMain().setVisible(true);
   }
}
