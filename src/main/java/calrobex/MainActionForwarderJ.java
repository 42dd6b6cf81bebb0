package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderJ implements ActionListener {

   final gMain owner;

   MainActionForwarderJ(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onDnsOverHttpsAction(e);
   }
}
