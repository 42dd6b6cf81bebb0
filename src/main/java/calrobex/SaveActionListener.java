/*
 * Forwards each action event unchanged to gMain.onSaveClicked and holds only the owner reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveActionListener implements ActionListener {

   final gMain owner;

   SaveActionListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onSaveClicked(e);
   }
}
