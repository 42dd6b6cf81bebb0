package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Adapts AWT action events by passing each one unchanged to the owner's onQueryOverHttpsAction
 * handler.
 */
class QueryOverHttpsActionListener implements ActionListener {

   final gMain owner;

   QueryOverHttpsActionListener(gMain owner)
   {
      // The owner is fixed at construction and is the listener's only state.
      this.owner = owner;
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      owner.onQueryOverHttpsAction(e);
   }
}
