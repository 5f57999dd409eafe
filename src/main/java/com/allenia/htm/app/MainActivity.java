/*
 * Main screen of the app, with all behavior inherited from Capacitor's BridgeActivity.
 */
package com.allenia.htm.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
