package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderAccess500 implements ActionListener {

   final gMain owner;

   MainActionForwarderAccess500(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onStartClicked(e);
   }
}
