/*
 * Capacitor's bridge activity serves as the app's main activity, adding nothing.
 */
package eu.ixridor.aurora;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
