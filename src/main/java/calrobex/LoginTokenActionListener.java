/*
 * Forwards each action event unchanged to gMain.onLoginTokenAction and holds only the owner
 * reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoginTokenActionListener implements ActionListener {

   final gMain owner;

   LoginTokenActionListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onLoginTokenAction(e);
   }
}
