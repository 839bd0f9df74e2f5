/*
 * Sends one HTTP/1.1 request over a plain socket and turns the reply into a status code, a list of
 * headers matched without regard to case, and a text body, following 302 redirects. Callers pass
 * the URL to the constructor and may then set the method, headers, timeouts and body bytes before
 * calling execute. execute builds the request text, connects, writes it, reads the whole reply
 * and, on a 302 with a Location header, resets the URL and repeats. Request headers, body and
 * response fields are shared instance state, so the body and custom headers carry over into
 * redirected requests.
 */
package com.alnoto.nemo.api.http;

import android.text.TextUtils;

import com.alnoto.nemo.util.ApnSwitcher;
import com.alnoto.nemo.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class HttpClient {
	private static final String TAG = "EveHttpClient";
	/**
	 * Upper bound on chained 302 hops; once this many have been followed, execute returns false.
	 */
	private static final int MAX_REDIRECTS = 20;
	private URL url = null;
	private String host;
	private int port;
	private String path;
	private Socket socket;
	private ArrayList<Header> requestHeaders = new ArrayList<Header>();
	private String requestText;
	private String method = null;
	private int statusCode;
	private ArrayList<Header> responseHeaders = new ArrayList<Header>();
	private String responseBody;
	/**
	 * Raw request payload; while null, no Content-Length header is added and nothing follows the
	 * headers.
	 */
	private byte[] body = null;
	/**
	 * Passed straight to Socket, where zero means wait without limit.
	 */
	private int connectTimeout = 0;
	private int readTimeout = 0;

	public class Header {
		private String name;
		private String value;

		public Header() {}

		public Header(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * "Connection: Close" asks the server to end the stream after replying, which readData relies
	 * on when it reads until end of input.
	 */
	public HttpClient(String url) {
		this.body = null;
		this.setUrl(url);
		this.setHeader("Accept", "*/*");
		this.setHeader("User-Agent", "Mozilla/5.0");
		this.setHeader("Connection", "Close");
	}

	/**
	 * On a malformed URL only url becomes null, so execute returns false; host, port, path and the
	 * Host header keep their earlier values.
	 */
	public void setUrl(String url) {
		try {
			this.url = new URL(url);
			this.host = this.url.getHost();
			this.port = this.url.getPort();
			this.path = this.url.getFile();
			if (this.port == -1)  // if not set, get the default port
				this.port = 80;
			Logger.debug(TAG,String.format("EveHttpClient,url=%s, mHost=%s, mPort=%d", this.path, this.host, this.port));
			if (this.port == 80)
				this.setHeader("Host", this.host);
			else
				this.setHeader("Host", String.format("%s:%d", this.host, this.port));
		} catch (MalformedURLException e) {
			this.url = null;
		}
	}

	public void setConnectTimeout(int millis) {
		// Sets a JVM-wide system property as well as the field; this class's own socket uses only
		// the field.
		System.setProperty("sun.net.client.defaultConnectTimeout", String.format("%d", millis)); 
		this.connectTimeout = millis;
	}

	public void setReadTimeout(int millis) {
		System.setProperty("sun.net.client.defaultReadTimeout", String.format("%d", millis));
		this.readTimeout = millis;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Each call allocates a new array and copies the old and new bytes into it, e.g. a 10-byte
	 * body plus 4 bytes becomes a 14-byte array.
	 */
	public void appendBody(byte[] bytes) {
		if(this.body == null) {
			this.body = new byte[bytes.length];
			System.arraycopy(bytes, 0, this.body, 0, bytes.length);
		}
		else {
			byte[] text = new byte[this.body.length + bytes.length];
			System.arraycopy(this.body, 0, text, 0, this.body.length);
			System.arraycopy(bytes, 0, text, this.body.length, bytes.length);
			this.body = text;
		}
	}

	/**
	 * Big-endian, high byte first: 0x01020304 appends the bytes 01 02 03 04.
	 */
	public void appendInt(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(value >> 24);
		bytes[1] = (byte)(value >> 16);
		bytes[2] = (byte)(value >> 8);
		bytes[3] = (byte)(value);
		this.appendBody(bytes);
	}

	/**
	 * A name that matches an existing header in any case replaces it in place, keeping its
	 * position but taking the new spelling; otherwise the header is appended.
	 */
	public void setHeader(String name, String value) {
		for (Header header : this.requestHeaders) {
			if(header.getName().equalsIgnoreCase(name)) {
				header.setName(name);
				header.setValue(value);
				return;
			}
		}
		this.requestHeaders.add(new Header(name, value));
	}

	/**
	 * Only the first match is removed, and returning right away ends the loop over the list just
	 * changed.
	 */
	public void removeHeader(String name) {
		for (Header header : this.requestHeaders) {
			if(header.getName().equalsIgnoreCase(name)) {
				this.requestHeaders.remove(header);
				return;
			}
		}
	}

	public String getRequestHeader(String name) {
		for (Header header : this.requestHeaders) {
			if(header.getName().equalsIgnoreCase(name))
				return header.getValue();
		}
		return null;
	}

	public String getResponseHeader(String name) {
		for (Header header : this.responseHeaders) {
			if(header.getName().equalsIgnoreCase(name))
				return header.getValue();
		}
		return null;
	}

	/**
	 * Stores GET as the method when none was set. Content-Length counts body bytes. Each header
	 * line ends in CRLF, and a blank line closes the block.
	 */
	private void buildRequest() {
		if (this.method == null)
			this.method = "GET";
		if (this.body != null)
			this.setHeader("Content-Length", String.format("%d", this.body.length));
		String headers = "";
		for (Header header : this.requestHeaders)
			headers += header.getName() + ": " + header.getValue() + "\r\n";
		this.requestText = String.format(
					"%s %s HTTP/1.1\r\n" +
					"%s" +
					"\r\n",
					this.method, this.path, headers);
		Logger.debug(TAG,"makeData," + requestText);
	}

	private boolean sendData() {
		Logger.debug(TAG,"sendData");
		try {
			String targetHost = this.host;
			int targetPort = this.port;
			// without a host, or on a WAP connection without wifi, go through the WAP gateway on its port 80
			if(targetHost == null || (!ApnSwitcher.isWifiConnected() && ApnSwitcher.isWapNetwork())) {
				targetHost = "10.0.0.172";
				targetPort = 80;
			}
				
			InetAddress address = InetAddress.getByName(targetHost);
			this.socket = new Socket();
			// Set before connect so every later read on this socket uses the read timeout.
			this.socket.setSoTimeout(this.readTimeout);
			this.socket.connect(new InetSocketAddress(address, targetPort), this.connectTimeout);
			// Runs again after the call in execute, so Content-Length reflects the body as it
			// stands here.
			this.buildRequest();
			OutputStream outputStream = this.socket.getOutputStream();
			DataOutputStream request = new DataOutputStream(outputStream);
			request.write(this.requestText.getBytes());
			if (this.body != null)
				request.write(this.body);
			return true;
		} catch (Exception e) {
			Logger.error(TAG,"sendData failed," + e.getLocalizedMessage());
			return false;
		}
	}

	private boolean readData() {
		Logger.debug(TAG,"readData");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					this.socket.getInputStream()));
			String line;
			// read buffered data from socket
			String status;
			this.responseBody = "";
			//read the status line
			status = reader.readLine();
			Logger.debug(TAG,"readdata,statsline=" + status);
			String[] parts = status.split(" ");
			if(parts.length < 3)
				return false;
			this.statusCode = Integer.parseInt(parts[1]);			
			this.responseHeaders.clear();
			//read headers
			line = reader.readLine();

			while (line != null && !TextUtils.isEmpty(line)) {
				// Lines that do not split into exactly two parts, such as a value that itself
				// contains ": ", are dropped.
				parts = line.split(": ");
				if (parts.length == 2)
					this.responseHeaders.add(new Header(parts[0], parts[1]));
				line = reader.readLine();
			}
			// read body, skipping empty lines
			line = reader.readLine();
			while (line != null) {
				if (!TextUtils.isEmpty(line))
					this.responseBody += line + "\r\n";
				line = reader.readLine();
			}
			this.socket.close();
			return true;
		} catch (Exception e) {
			Logger.error(TAG,"readData failed," + e.getLocalizedMessage());
			return false;
		}
	}

	public boolean execute() {
		return this.execute(0);
	}

	/**
	 * redirects counts hops already taken. A 302 without Location also returns false. Any other
	 * status, including error codes, returns true, so callers must check getStatusCode.
	 */
	private boolean execute(int redirects) {
		Logger.debug(TAG,"excute");
		if (this.url == null)
			return false;
		this.buildRequest();
		if (this.sendData() == false)
			return false;
		if (this.readData() == false)
			return false;
		
		if (this.statusCode == 302) {
			String location = this.getResponseHeader("Location");
			Logger.debug(TAG,"Location:" + location);	
			if(location != null && redirects < MAX_REDIRECTS) {
				this.setUrl(location);
				return this.execute(redirects + 1);
			}
			return false;
		}
		return true;
	}

	public String getResponseBody() {
		return this.responseBody;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * Counts characters of the last built request line and headers; the body is not included.
	 */
	public int getRequestLength() {
		if(this.requestText != null)
			return this.requestText.length();
		return 0;
	}

	public int getResponseLength() {
		if(this.responseBody != null)
			return this.responseBody.length();
		return 0;
	}
}
