/*
 * Forwards each action event unchanged to gMain.onDnsOverHttpsAction; the listener keeps only its
 * owner reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DnsOverHttpsActionListener implements ActionListener {

   final gMain owner;

   DnsOverHttpsActionListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onDnsOverHttpsAction(e);
   }
}
