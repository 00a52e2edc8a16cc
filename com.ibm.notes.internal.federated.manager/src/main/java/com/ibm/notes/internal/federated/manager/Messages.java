/*
 * Holds localized message texts as static fields that NLS fills from the messages bundle when the
 * class first loads, each field from the key of the same name.
 */
package com.ibm.notes.internal.federated.manager;

import org.eclipse.osgi.util.NLS;

/**
 * The error messages.
 *
 */
public class Messages extends NLS
{
  private static final String BUNDLE_NAME = "com.ibm.notes.internal.federated.manager.messages"; //$NON-NLS-1$
  public static String error_nfl_xml_response_decode;
  public static String error_no_authentication_server;
  public static String id_unlock_failed;
  public static String ssl_validate_failed;
  public static String login_failed;
  public static String login_cancelled;
  public static String login_timeout;
  public static String error_nfl_authenticate;
  public static String error_nfl_mac_initNotes;
  
  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private, so the class is used only through its static fields.
   */
  private Messages()
  {
  }
}
