package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event, unchanged, to main.onLocalDomainAction.
 */
class DomainActionListener implements ActionListener
{
  final gMain main;

  DomainActionListener(gMain aMain)
  {
    main = aMain;  
  }

  @Override
  public void actionPerformed(ActionEvent aEvent)
  {
    main.onLocalDomainAction(aEvent);
  }

}
