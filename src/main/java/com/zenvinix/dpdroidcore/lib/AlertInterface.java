/*
 * Callback for dialogs that report the user's selection once dismissed.
 */
package com.zenvinix.dpdroidcore.lib;

public interface AlertInterface {

    public void DialogDismissed(String selection);

}
