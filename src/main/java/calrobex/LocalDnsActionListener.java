/*
 * Links an AWT action source to gMain's local DNS handler and holds only the owner reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event, unchanged, to main.onLocalDnsAction.
 */
class LocalDnsActionListener implements ActionListener
{
  final gMain main;

  LocalDnsActionListener(gMain aMain)
  {
    main = aMain;  
  }

  @Override
  public void actionPerformed(ActionEvent aEvent)
  {
    main.onLocalDnsAction(aEvent);
  }

}
