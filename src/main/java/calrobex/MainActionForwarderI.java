package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderI implements ActionListener {

   final gMain owner;

   MainActionForwarderI(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onRunMapperAction(e);
   }
}
