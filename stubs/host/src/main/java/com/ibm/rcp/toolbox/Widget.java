/*
 * Stand-in for the mail client's toolbox (its catalogue of widgets): a widget of the catalogue.
 */
package com.ibm.rcp.toolbox;

public interface Widget {
}
