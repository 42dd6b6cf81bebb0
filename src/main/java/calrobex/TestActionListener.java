/*
 * Forwards each action event unchanged to gMain.onTestClicked and holds only the owner reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestActionListener implements ActionListener {

   final gMain owner;

   TestActionListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onTestClicked(e);
   }
}
