package calrobex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class MainFocusLostForwarderAccess800 extends FocusAdapter {

   final gMain owner;

   MainFocusLostForwarderAccess800(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void focusLost(FocusEvent e)
   {
      owner.onLocalDnsFocus(e);
   }
}
