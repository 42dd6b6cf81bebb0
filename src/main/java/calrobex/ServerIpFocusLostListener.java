/*
 * Passes each focus-lost event from its component to onServerIpFocus on the gMain given at
 * construction.
 */
package calrobex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ServerIpFocusLostListener extends FocusAdapter
{
  final gMain main;

  ServerIpFocusLostListener(gMain aMain)
  {
    main = aMain;
  }

  @Override
    public void focusLost(FocusEvent aEvent)
    {
      main.onServerIpFocus(aEvent);
    }
}
