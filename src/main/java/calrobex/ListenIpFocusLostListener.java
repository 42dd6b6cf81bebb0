/*
 * Calls gMain.onListenIpFocus whenever the watched component loses focus; other focus events are
 * ignored.
 */
package calrobex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ListenIpFocusLostListener extends FocusAdapter {

   final gMain owner;

   ListenIpFocusLostListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void focusLost(FocusEvent e)
   {
      owner.onListenIpFocus(e);
   }
}
