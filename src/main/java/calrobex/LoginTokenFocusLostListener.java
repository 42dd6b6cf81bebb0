/*
 * Calls gMain.onLoginTokenFocus whenever the watched component loses focus; other focus events are
 * ignored.
 */
package calrobex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class LoginTokenFocusLostListener extends FocusAdapter {

   final gMain owner;

   LoginTokenFocusLostListener(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void focusLost(FocusEvent e)
   {
      owner.onLoginTokenFocus(e);
   }
}
