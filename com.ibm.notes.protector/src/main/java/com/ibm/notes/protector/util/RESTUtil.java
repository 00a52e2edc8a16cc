/*
 * Talks to a REST server at a fixed host and port to check an auth token, to fetch a token from a
 * user name and password, and to block a list of sender email addresses. Each request URI comes
 * from a resource template that is filled with "host:port" and the request's values. The two token
 * calls are blocking HTTP GETs that disconnect in a finally block. Blocking runs later in an
 * Eclipse job that sends an HTTP PUT with an XML body. If that fails, the job hands the same list
 * to an offline job and shows a warning dialog on the UI thread.
 */
package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

public class RESTUtil {

	private final static String		CLAZZ	 = RESTUtil.class.getName();
	/**
	 * The logger reads its messages from the plugin's message bundle, and CLAZZ is passed as the
	 * source class in every logp call.
	 */
	private static final Logger		_logger	 = Logger.getLogger(CLAZZ, "com.ibm.notes.protector.protectormsgs");
	private String					ipPort	 = null;


	/**
	 * Constructor to instantiate the RESTUtil
	 * 
	 * @param host
	 * @param port
	 */
	public RESTUtil(String host, String port) {
		// Joined once here and used as the first template argument in every URI. For example, host
		// "server" and port "8443" give "server:8443".
		this.ipPort = host + ":" + port;
	}

	/**
	 * This method is used for making REST API call to validate the token passed
	 * to client.
	 * 
	 * @return true if the token is valid
	 * @throws ValidationFailedException
	 */
	public boolean validateToken(String authToken)
			throws ValidationFailedException {

		boolean isValid = false;
		HttpURLConnection connection = null;

		// The token goes into the real URI unmasked; only the logged copy below replaces it with
		// "****".
		String uriString = ProtectorPlugin.getResourceString(
				"str.protector.rest.validateauthtoken.uri", new String[] {
						ipPort, authToken });

		// the auth token is masked in the logged URI
		if (_logger.isLoggable(Level.FINE))
			_logger.logp(
					Level.FINE,
					CLAZZ,
					"validateToken",
					"Constructing a HTTP Get Method, for auth token validation, with URI String as: "
							+ ProtectorPlugin.getResourceString(
									"str.protector.rest.validateauthtoken.uri",
									new String[] { ipPort, "****" }));

		try {
			URL url = new URL(uriString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.connect();

			// getResponseCode sends the request if it has not been sent yet and blocks until the
			// status line arrives.
			int statusCode = connection.getResponseCode();
			if (_logger.isLoggable(Level.FINE))
				_logger.logp(Level.FINE, CLAZZ, "validateToken",
						"HTTP status for validation response is: " + statusCode);

			// A 200 status means valid. Any other status reads the error body: the literal
			// ERROR_UNKNOWN_ERROR (any case) throws, and any other body leaves isValid false.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				isValid = true;
			} else {
				String valResp = getResponse(connection, true);
				if (valResp == null) {
					isValid = true;
				} else {
					if (_logger.isLoggable(Level.FINE))
						_logger.logp(
								Level.FINE,
								CLAZZ,
								"validateToken",
								"Validation response from Server for validateToken request is: "
										+ valResp);

					if ("ERROR_UNKNOWN_ERROR"
							.equalsIgnoreCase(valResp)) {
						connection.disconnect();
						throw new ValidationFailedException(valResp);
					}
				}
			}

		} catch (MalformedURLException e) {
			// Every network failure is wrapped in the single checked type, so callers handle only
			// ValidationFailedException.
			throw new ValidationFailedException(e);
		} catch (ProtocolException e) {
			throw new ValidationFailedException(e);
		} catch (IOException e) {
			throw new ValidationFailedException(e);
		} finally {
			// This runs on every exit path, including the throws above, so the connection is
			// released even when validation fails.
			if (connection != null) {
				connection.disconnect();
			}

		}

		return isValid;
	}

	/**
	 * This method sends a REST call to get the Authentication Token
	 * @param username
	 * @param password
	 * @return the auth token, or null if the request failed
	 * @throws GetAuthTokenFailedException
	 */
	public String getAuthToken(String username, String password)
			throws GetAuthTokenFailedException {
		
		HttpURLConnection connection = null;
		String authToken = null;
		
		// The user name and password are substituted as the second and third template arguments,
		// after ipPort.
		String uriString = ProtectorPlugin.getResourceString(
				"str.protector.rest.fetchauthtoken.uri", new String[] {
						ipPort, username, password });

		try {
			URL url = new URL(uriString);
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.connect();

			int statusCode = connection.getResponseCode();
			
			if (_logger.isLoggable(Level.FINE))
				_logger.logp(Level.FINE, CLAZZ, "getAuthToken",
						"HTTP status for getAuthToken response is: " + statusCode);
			
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// On 200, the token is the whole response body read from the input stream, with
				// its lines joined without separators.
				authToken = getResponse(connection, false);
			} else {
				String errmsg = getResponse(connection, true);
				// The server's error body becomes the exception message; an error response with no
				// body gives an empty message.
				throw new GetAuthTokenFailedException(errmsg);
			}			
			
		} catch (MalformedURLException e) {
			// URL and I/O failures are logged and swallowed, so the method returns null in those
			// cases. Callers must treat null as a failed fetch.
			_logger.logp(Level.SEVERE, CLAZZ, "getAuthToken", e.getMessage(), e);
		} catch (IOException e) {
			_logger.logp(Level.SEVERE, CLAZZ, "getAuthToken", e.getMessage(), e);			
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return authToken;
	}

	/**
	 * This method is used for making REST API call to block the emailIds.
	 * 
	 * @param emailIds
	 * @param authToken
	 */
	public void blockSenders(ArrayList<String> emailIds, String authToken) {
		// Returns at once. The request runs on a job thread, so the caller learns nothing about
		// success or failure.
		Job job = new BlockSendersRESTJob(authToken, emailIds);
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	/**
	 * This job wraps the REST API call to block the emailIds.
	 * 
	 */
	private class BlockSendersRESTJob extends Job {

		private String				authToken	= null;
		/**
		 * The list is held by reference, and the offline job on the failure path receives this
		 * same list.
		 */
		private ArrayList<String>	emailIds	= null;

		public BlockSendersRESTJob(String authToken, ArrayList<String> emailIds) {
			super("BlockSendersProcess");

			this.authToken = authToken;
			this.emailIds = emailIds;
		}

		/**
		 * Builds the XML body, PUTs it, and returns OK_STATUS only on HTTP 201. Every failure is
		 * funnelled into BlockSenderFailedException and handled by the outer catch.
		 */
		protected IStatus run(IProgressMonitor monitor) {

			try {
				String entityBody = getBlockSendersRequestBody(emailIds);

				if (_logger.isLoggable(Level.FINE))
					_logger.logp(Level.FINE, CLAZZ, "BlockSendersRESTJob.run",
							"For block senders request body is :: " + entityBody);

				String uriString = ProtectorPlugin.getResourceString(
						"str.protector.rest.blocksenders.uri", new String[] {
								ipPort, authToken });

				// the auth token is masked in the logged URI
				if (_logger.isLoggable(Level.FINE))
					_logger.logp(
							Level.FINE,
							CLAZZ,
							"BlockSendersRESTJob.run",
							"Constructing a HTTP PUT Method, for blocking Senders, with URI String as: "
									+ ProtectorPlugin.getResourceString(
											"str.protector.rest.blocksenders.uri",
											new String[] { ipPort, "****" }));

				HttpURLConnection connection = null;
				try {
					URL url = new URL(uriString);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("PUT");
					connection.setDoOutput(true);

					// getOutputStream connects implicitly, so the body is written before the
					// explicit connect call, which then has no further effect.
					OutputStream oStream = connection.getOutputStream();
					oStream.write(entityBody.getBytes());

					oStream.flush();
					connection.connect();

					int statusCode = connection.getResponseCode();
					if (_logger.isLoggable(Level.FINE))
						_logger.logp(
								Level.FINE,
								CLAZZ,
								"BlockSendersRESTJob.run",
								"HTTP status for blockSenders response is: "
										+ statusCode);

					// Only 201 Created counts as success, so even a 200 takes the failure path and
					// queues the list offline.
					if (statusCode != HttpURLConnection.HTTP_CREATED) {
						connection.disconnect();
						throw new BlockSenderFailedException(
								connection.getResponseMessage());
					} else {
						String responseBody = getResponse(connection, false);

						if (_logger.isLoggable(Level.FINE)) {
							_logger.logp(
									Level.SEVERE,
									CLAZZ,
									"BlockSendersRESTJob.run",
									"response body for block Senders request is: "
											+ responseBody);
							_logger.logp(Level.SEVERE, CLAZZ,
									"BlockSendersRESTJob.run",
									"Successfully executed request for blocking emailIds");
						}
					}
				} catch (MalformedURLException e) {
					// I/O errors from writing the body, from reading the status and from
					// getResponse all turn into the same failure as a non-201 status.
					throw new BlockSenderFailedException(e);
				} catch (ProtocolException e) {
					throw new BlockSenderFailedException(e);
				} catch (IOException e) {
					throw new BlockSenderFailedException(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				if (_logger.isLoggable(Level.INFO))
					_logger.log(
							Level.INFO,
							"Successfully executed request for blocking emailIds");

				return Status.OK_STATUS;

			} catch (BlockSenderFailedException e) {
				if (_logger.isLoggable(Level.SEVERE))
					_logger.logp(Level.SEVERE, CLAZZ,
							"BlockSendersRESTJob.run", e.getMessage(), e);

				if (_logger.isLoggable(Level.INFO))
					_logger.logp(
							Level.INFO,
							CLAZZ,
							"BlockSendersRESTJob.run",
							"Since Block Sender resulted in Exception, therefore saving list in local Store");

				Job job = new BlockSenderOfflineJob(emailIds);
				job.setPriority(Job.SHORT);
				job.schedule();

				WarningMessageDialog warningMessageDialog = new WarningMessageDialog(
						ProtectorPlugin
								.getResourceString("str.notes.protector.blocksender.problem.general"));
				// syncExec runs the dialog on the UI thread and blocks this job thread until the
				// user closes it.
				PlatformUI.getWorkbench().getDisplay().syncExec(warningMessageDialog);
				// CANCEL_STATUS marks the job as not completed without an error status being
				// reported by the job framework.
				return Status.CANCEL_STATUS;
			}

		}

	}

	/**
	 * This is generic utility function Method to read the response from input
	 * or error stream
	 * 
	 * @param connection
	 * @param isErrorStream
	 * @return the response lines concatenated
	 * @throws IOException
	 */
	private String getResponse(HttpURLConnection connection,
			boolean isErrorStream) throws IOException {

		// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
		StringBuilder sb = new StringBuilder();

		// A response without a body has no error stream; it reads as an empty body.
		if (isErrorStream && connection.getErrorStream() == null) {
			// For example, a 404 with no body returns "" instead of failing on a null stream.
			return "";
		}

		BufferedReader rd = new BufferedReader(new InputStreamReader(
				isErrorStream ? connection.getErrorStream()
						: connection.getInputStream()));

		String line = rd.readLine();
		while (line != null) {
			sb.append(line);
			line = rd.readLine();
		}

		// The reader is closed only after a complete read; an IOException during readLine leaves
		// it to the caller's disconnect.
		rd.close();
		return sb.toString();
	}

	/**
	 * Constructs the request body for blockSenders method
	 * 
	 * @param emailIds
	 * @return the XML request body
	 */
	private String getBlockSendersRequestBody(List<String> emailIds) {

		// For ["x@y"], the result is "<balist><item pattern_base64=\"<Base64 of
		// x@y>\"/></balist>"; an empty list gives "<balist></balist>".
		StringBuffer buffer = new StringBuffer();

		buffer.append("<balist>");
		for (Iterator<String> iter = emailIds.iterator(); iter.hasNext();) {
			buffer.append("<item pattern_base64=\"");
			// getBytes uses the platform default charset, so non-ASCII addresses encode
			// differently on different platforms.
			buffer.append(new String(Base64.encodeBase64(iter.next().getBytes())));
			buffer.append("\"/>");
		}
		buffer.append("</balist>");

		return buffer.toString();
	}

}
