/*
 * Adds nothing to WebChromeClient; CreditDuiActivity installs it as its chrome client.
 */
package com.solteto.main;

import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
}
