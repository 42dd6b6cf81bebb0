package calrobex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event, unchanged, to main.onLocalDnsAction.
 */
class MainActionListener implements ActionListener
{
  final gMain main;

  MainActionListener(gMain aMain)
  {
    main = aMain;  
  }

  @Override
  public void actionPerformed(ActionEvent aEvent)
  {
    main.onLocalDnsAction(aEvent);
  }

}
