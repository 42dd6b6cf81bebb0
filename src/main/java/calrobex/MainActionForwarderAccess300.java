package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderAccess300 implements ActionListener {

   final gMain owner;

   MainActionForwarderAccess300(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onLoginTokenAction(e);
   }
}
