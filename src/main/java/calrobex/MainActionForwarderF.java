package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderF implements ActionListener {

   final gMain owner;

   MainActionForwarderF(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onTestClicked(e);
   }
}
