package com.velrolia.android.sdk.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * The embedded HTTP server API that LocalHTTPD extends (the classic NanoHTTPD one: the server starts
 * in the constructor and subclasses answer serve with a Response). Hands on to NanoHTTPD 2.3.1,
 * which does the HTTP work, on 127.0.0.1, the only address the SDK's pages use. Only the members
 * the SDK uses.
 */
public abstract class NanoHTTPD {

	protected ServerSocket myServerSocket;

	private final fi.iki.elonen.NanoHTTPD server;

	/**
	 * Starts the server on the port; a busy port throws a BindException. The old API's wwwroot is
	 * not used, since subclasses serve every request themselves.
	 */
	public NanoHTTPD(int port, File wwwroot) throws IOException {
		server = new fi.iki.elonen.NanoHTTPD("127.0.0.1", port) {
			@Override
			public Response serve(String uri, Method method, Map<String, String> headers,
					Map<String, String> parms, Map<String, String> files) {
				NanoHTTPD.Response response = NanoHTTPD.this.serve(uri, method.name(),
						toProperties(headers), toProperties(parms), toProperties(files));
				Response.IStatus status = new Status(response.status);
				if (response.length < 0) {
					return newChunkedResponse(status, response.mimeType, response.data);
				}
				return newFixedLengthResponse(status, response.mimeType, response.data, response.length);
			}
		};
		server.setServerSocketFactory(new fi.iki.elonen.NanoHTTPD.ServerSocketFactory() {
			@Override
			public ServerSocket create() throws IOException {
				myServerSocket = new ServerSocket();
				return myServerSocket;
			}
		});
		server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	/**
	 * Answers one request.
	 *
	 * @param uri the path, percent-decoded
	 * @param method "GET", "POST" and so on
	 * @param header the request headers, names in lower case
	 * @param parms the query (and form) parameters
	 * @param files the uploaded files of a POST, name to temporary file
	 */
	public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

	private static Properties toProperties(Map<String, String> map) {
		Properties properties = new Properties();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue() != null) {
				properties.setProperty(entry.getKey(), entry.getValue());
			}
		}
		return properties;
	}

	/**
	 * A reply: a status line such as "200 OK", the MIME type and the body.
	 */
	public class Response {
		String status;
		String mimeType;
		InputStream data;
		long length = -1;

		/** A body of unknown length, sent chunked; null sends none. */
		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		/** A text body, sent as UTF-8. */
		public Response(String status, String mimeType, String txt) {
			byte[] bytes = txt.getBytes(StandardCharsets.UTF_8);
			this.status = status;
			this.mimeType = mimeType;
			this.data = new ByteArrayInputStream(bytes);
			this.length = bytes.length;
		}
	}

	/** A status line such as "404 Not Found" for NanoHTTPD 2.3.1. */
	private static class Status implements fi.iki.elonen.NanoHTTPD.Response.IStatus {
		private final String description;

		Status(String description) {
			this.description = description;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public int getRequestStatus() {
			return Integer.parseInt(description.substring(0, 3));
		}
	}
}
