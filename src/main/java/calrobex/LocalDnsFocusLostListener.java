/*
 * Calls gMain.onLocalDnsFocus whenever the watched component loses focus; other focus events are
 * ignored.
 */
package calrobex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class LocalDnsFocusLostListener extends FocusAdapter {

   final gMain owner;

   LocalDnsFocusLostListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void focusLost(FocusEvent e)
   {
      owner.onLocalDnsFocus(e);
   }
}
