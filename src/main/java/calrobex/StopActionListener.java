/*
 * Forwards each action event unchanged to gMain.onStopClicked and holds only the owner reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopActionListener implements ActionListener {

   final gMain owner;

   StopActionListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onStopClicked(e);
   }
}
