/*
 * Links an AWT action source to gMain's local domain handler and holds nothing but the owner
 * reference.
 */
package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event, unchanged, to main.onLocalDomainAction.
 */
class LocalDomainActionListener implements ActionListener
{
  final gMain main;

  LocalDomainActionListener(gMain aMain)
  {
    main = aMain;  
  }

  @Override
  public void actionPerformed(ActionEvent aEvent)
  {
    main.onLocalDomainAction(aEvent);
  }

}
