/*
 * Exposes localized strings as public static fields that NLS fills from the bundle named below
 * when the class loads, matching each field name to a bundle key.
 */
package com.ibm.notes.embeddedexperiences.internal;

import org.eclipse.osgi.util.NLS;

/**
* String keys for i18n.
*/
public class MessageKeys extends NLS {

  private static final String BUNDLE_NAME = "com.ibm.notes.embeddedexperiences.internal.embeddedExperiences"; //$NON-NLS-1$

  public static String PRINT_PREVIEW_NOT_SUPPORTED;
  public static String PRINT_PREVIEW_TITLE;
  public static String ERR_EEEMAILBROWSER_RENDER;
  public static String WAR_EEEMAILBROWSER_RENDERPARAMS;
  public static String EEEMAILBROWSER_ORIGEMAIL;

  /**
   * Loads the message keys.
   */
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, MessageKeys.class);
  }

  /**
   * Private so the class is never instantiated.
   */
  private MessageKeys() {
  }
}
