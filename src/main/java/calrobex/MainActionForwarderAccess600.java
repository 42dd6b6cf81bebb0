package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderAccess600 implements ActionListener {

   final gMain owner;

   MainActionForwarderAccess600(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onStopClicked(e);
   }
}
