/*
 * Forwards each action event unchanged to gMain.onRunMapperAction and holds only the owner
 * reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RunMapperActionListener implements ActionListener {

   final gMain owner;

   RunMapperActionListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onRunMapperAction(e);
   }
}
