/*
 * Stand-in for the mail client's daemon command: a later start of the client hands its arguments to the
 * running client, which passes them to each command (see stubs.host.HostLaunch).
 */
package com.ibm.rcp.core.daemon;

import org.eclipse.core.runtime.IConfigurationElement;

public interface RcpDCommand {
    void execute(String[] args, int initialPauseTimeout, IConfigurationElement command);
}
