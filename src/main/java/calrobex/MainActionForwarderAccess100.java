package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderAccess100 implements ActionListener {

   final gMain owner;

   MainActionForwarderAccess100(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onServerIpAction(e);
   }
}
