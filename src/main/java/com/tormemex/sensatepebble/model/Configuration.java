/*
 * Holds fixed strings for the app's privacy policy, FAQ, feedback contact and supported-devices
 * pages; the class defines nothing else.
 */
package com.tormemex.sensatepebble.model;

public class Configuration {

    public static final String PRIVACY_POLICY_URL = "https://www.vendor.example/pages/privacy-policy";
    public static final String FAQ_URL = "https://www.vendor.example/pages/faq";
    public static final String FEEDBACK_EMAIL = "info@vendor.example";
    public static final String SUPPORTED_DEVICES_URL = "https://www.vendor.example/pages/supported-devices";
}
