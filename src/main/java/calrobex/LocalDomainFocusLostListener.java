/*
 * Passes each focus-lost event from its component to onLocalDomainFocus on the gMain given at
 * construction; focus gains are ignored.
 */
package calrobex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class LocalDomainFocusLostListener extends FocusAdapter
{
  final gMain main;

  LocalDomainFocusLostListener(gMain aMain)
  {
    main = aMain;
  }

  @Override
    public void focusLost(FocusEvent aEvent)
    {
      main.onLocalDomainFocus(aEvent);
    }

}
