/*
 * Connects a page in the active web dialog to that dialog. The path after the context names an
 * item. A GET answers with the dialog's value for that item as JSON, and any other method parses
 * the JSON body and passes it to the dialog on the UI thread. With no active dialog the request
 * gets 404 and no body.
 */
package com.ibm.notes.client.ccm.dialogs.websrv;

import com.ibm.notes.client.ccm.dialogs.WebDialog;
import com.ibm.notes.client.ccm.util.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

public class DlgDataHandler implements HttpHandler {
	public static String context = "/jsbridge/";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		final WebDialog dialog = WebDialog.getActiveDialog();
		if (dialog == null) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			return;
		}
		
		URI requestURI = exchange.getRequestURI();
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
		final OutputStream os = exchange.getResponseBody();
		// For example "/jsbridge/save" yields the id "save".
		final String id = requestURI.getPath().substring(context.length());
		
		if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
			IOUtils.toJson(dialog.get(id), os);
		} else {
			final Map postData = IOUtils.fromJson(exchange.getRequestBody());
			// The dialog handles the data later in a UI job, so the response closes without
			// waiting for it and carries no body.
			new UIJob("") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					dialog.handle(id, postData);
					return Status.OK_STATUS;
				}
			}.schedule();
		}
		os.close();
	}
}
