/*
 * Wraps the JDK's HttpServer, bound to the loopback address on a port the system picks. Tests
 * register a handler for each path before requesting it, build request URLs with url, and close
 * the server when done.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** An HTTP server on this machine's loopback address for the tests: each path serves fixed bytes. */
final class LocalServer implements AutoCloseable
{
	private final HttpServer server;

	LocalServer() throws IOException
	{
		// Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	/** Serves path with a test's own handler. */
	LocalServer handle(final String path, final HttpHandler handler)
	{
		// Contexts match by path prefix, and the JDK refuses a second context for the same path.
		server.createContext(path, handler);
		return this;
	}

	/** Serves body with the given content type (and status 200) at path. */
	LocalServer serve(final String path, final String contentType, final byte[] body)
	{
		return handle(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
	}

	String url(final String path)
	{
		// The port is read back from the bound address, since 0 was asked for.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		// A delay of 0 stops at once, without waiting for open exchanges to finish.
		server.stop(0);
	}
}
