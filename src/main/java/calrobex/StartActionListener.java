/*
 * Forwards each action event unchanged to gMain.onStartClicked and holds only the owner reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartActionListener implements ActionListener {

   final gMain owner;

   StartActionListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onStartClicked(e);
   }
}
