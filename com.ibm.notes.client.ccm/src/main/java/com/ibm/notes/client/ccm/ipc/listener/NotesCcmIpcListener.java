/*
 * Receives IPC events from the Notes kernel and runs a workbench command named in them. Only type
 * 1002 events whose data is a byte array are handled; their bytes are parsed as XML by a
 * CommandReader. During parsing, startElement records the name attribute of a command element, and
 * execute then queues the run on the UI thread. There the command is looked up through the active
 * window's services, or the workbench's when no window is active. It is then executed through the
 * handler service, and any failure is logged as a warning.
 */
package com.ibm.notes.client.ccm.ipc.listener;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.workplace.notes.ipc.listener.IpcEvent;
import com.ibm.workplace.notes.ipc.listener.IpcListener;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.IServiceLocator;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NotesCcmIpcListener implements IpcListener {

	private static final String CLASS_NAME = NotesCcmIpcListener.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	/**
	 * Listen for IPCs from the Notes kernel to CCM by looking for a particular global command
	 */
	public void handleEvent(IpcEvent event) {
		// Event data of any type other than byte[] is ignored after the type check.
		Object dataObj = event.data;

		// Every event type other than 1002 returns at once.
		switch (event.type) {
			case 1002:
				// notes command event
				break;
			default:
				return;
		}

		try {
			if (dataObj instanceof byte[]) {
				byte[] data = (byte[]) dataObj;
				CommandReader reader = new CommandReader(new ByteArrayInputStream(data));
				// Parse must come before execute, because execute uses the command id that
				// startElement stores while parsing.
				reader.Parse();
				reader.execute();
			}
		} catch (ParserException e) {
			// ignore malformed command data
		}
	}

	class CommandReader extends SAXReader {

		/**
		 * Command name found during parsing; null when the last started element was not a command
		 * element or had no name attribute.
		 */
		private String commandId;

		public CommandReader( InputStream istr ) throws ParserException {
			super( istr );
		}

		/**
		 * qName is used when non-empty, else localName, so the element is found with or without
		 * namespace processing.
		 */
		public void startElement( String namespaceURI, String localName, String qName, Attributes attrs ) throws SAXException {
			String elementName;
			if ( qName.length() > 0 ) {
				elementName = qName;
			} else {
				elementName = localName;
			}
			// The id is reset at each element start, so the kept value comes from the last element
			// started; e.g. a lone <command name="x"/> leaves x.
			commandId = null;
			if (elementName.equalsIgnoreCase("command")) { //$NON-NLS-1$
				commandId = attrs.getValue( "name" ); //$NON-NLS-1$
			}
		}

		public void execute() {
			// A missing or empty name means there is nothing to run.
			if (commandId == null || commandId.length() == 0) {
				return;
			}

			Display display = PlatformUI.getWorkbench().getDisplay();
			if (display == null) {
				return;
			}

			// asyncExec returns at once, so handleEvent does not wait for the command, and
			// failures during the run are handled only by the catches inside run.
			display.asyncExec( new Runnable() {
				@Override
				public void run() {
					// The window and services are looked up when the runnable runs, not when it
					// was queued.
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					// With no active workbench window, the workbench's own services run the command.
					IServiceLocator services = (window != null) ? window : PlatformUI.getWorkbench();
					ICommandService commandService = services.getService( ICommandService.class );
					IHandlerService hs = services.getService( IHandlerService.class );
					// No parameters are passed, so createCommand builds a plain
					// ParameterizedCommand or returns null for an undefined id.
					ParameterizedCommand pc = createCommand( commandService, commandId, null );
					if ( pc == null ) {
						return;
					}
					// The handler service's current evaluation context is given to the command so
					// its handler can update its enabled state before execution.
					pc.getCommand().setEnabled(hs.getCurrentState());
					try {
						// Executed with no trigger event; each of the four failure types is logged
						// at WARNING with its stack, and nothing is rethrown.
						hs.executeCommand( pc, null );
					} catch ( ExecutionException e ) {
						logger.logp( Level.WARNING, CLASS_NAME, "run", e.getMessage(), e ); //$NON-NLS-1$
					} catch ( NotDefinedException e ) {
						logger.logp( Level.WARNING, CLASS_NAME, "run", e.getMessage(), e ); //$NON-NLS-1$
					} catch ( NotEnabledException e ) {
						logger.logp( Level.WARNING, CLASS_NAME, "run", e.getMessage(), e ); //$NON-NLS-1$
					} catch ( NotHandledException e ) {
						logger.logp( Level.WARNING, CLASS_NAME, "run", e.getMessage(), e ); //$NON-NLS-1$
					}
				}
			} );

		}

		/**
		 * The command service hands back a command object even for unknown ids, so isDefined
		 * decides whether null is returned; a non-null parameter map goes through generateCommand.
		 */
		private ParameterizedCommand createCommand( ICommandService commandService,String commandId, Map parameters ) {
			Command command = commandService.getCommand(commandId);
			if (!command.isDefined()) {
				return null;
			}
			if ( parameters == null ) {
				return new ParameterizedCommand( command, null );
			}
			return ParameterizedCommand.generateCommand( command, parameters );
		}

		/**
		 * Parsing produces no result object; the outcome is the stored commandId.
		 */
		public Object getResultObject() {
			return null;
		}
	}

}
