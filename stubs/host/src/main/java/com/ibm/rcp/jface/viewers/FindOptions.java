/*
 * Stand-in for the mail client's find options of its asynchronous viewers (only used as a parameter type).
 */
package com.ibm.rcp.jface.viewers;

public class FindOptions {
}
