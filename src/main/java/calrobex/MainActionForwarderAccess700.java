package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionForwarderAccess700 implements ActionListener {

   final gMain owner;

   MainActionForwarderAccess700(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onSaveClicked(e);
   }
}
