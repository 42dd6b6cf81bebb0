package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderK implements ActionListener {

   final gMain owner;

   MainActionForwarderK(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onQueryOverHttpsAction(e);
   }
}
