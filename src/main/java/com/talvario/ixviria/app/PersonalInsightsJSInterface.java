package com.talvario.ixviria.app;

/**
 * The object the personal insights chart pages reach as "JSInterface" (one instance shared by every
 * chart's WebView). The pages call no method on it, so it exposes none; a method reaches a page
 * only when marked with @JavascriptInterface.
 */
public class PersonalInsightsJSInterface {
}
