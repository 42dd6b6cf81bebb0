package calrobex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class MainFocusLostForwarderAccess200 extends FocusAdapter {

   final gMain owner;

   MainFocusLostForwarderAccess200(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void focusLost(FocusEvent e)
   {
      owner.onLoginTokenFocus(e);
   }
}
