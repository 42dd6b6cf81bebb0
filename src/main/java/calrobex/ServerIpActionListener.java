/*
 * Forwards each action event unchanged to gMain.onServerIpAction and holds only the owner
 * reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ServerIpActionListener implements ActionListener {

   final gMain owner;

   ServerIpActionListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onServerIpAction(e);
   }
}
