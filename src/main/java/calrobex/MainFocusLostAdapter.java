package calrobex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class MainFocusLostAdapter extends FocusAdapter {

   final gMain owner;

   MainFocusLostAdapter(gMain owner)
   {
      this.owner = owner;
   }

   @Override
   public void focusLost(FocusEvent e)
   {
      owner.onListenIpFocus(e);
   }
}
