package com.valbeza.net;

import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Gets a web page or a file over HTTP/1.1 (HTTPS through an SSLSocket), directly or through an
 * HTTP or SOCKS proxy. Network errors never throw: isOk() is false and getStatus() says why.
 */
public class WebFile {

    private static final String Ok = "Ok";
    private static final String NewLine = "\r\n";
    private static final int BufferSize = 8192;

    private static final Log log = new Log("webfile");

    private WebFileProgress progress = null;
    private long maxWait = 0;
    private boolean logErrors = true;
    private String httpMethod = "GET";

    private boolean httpsProxy = false;
    private boolean socksProxy = false;
    private String proxyHost = null;
    private int proxyPort = -1;
    private String proxyUsername = null;
    private String proxyPassword = null;

    private String username = null;
    private String password = null;

    private int httpReturnCode = 0;
    private String status = "";
    private String htmlPage = null;

    public void setWebFileProgress(WebFileProgress progress) {
        this.progress = progress;
    }

    /**
     * The most milliseconds a request may take; then its socket is closed. 0 waits for ever.
     */
    public void setMaxWait(long milliseconds) {
        this.maxWait = milliseconds;
    }

    /**
     * Whether errors go to the error log as well as to webfile.log.
     */
    public void setLogErrors(boolean logErrors) {
        this.logErrors = logErrors;
    }

    /**
     * "GET", the default, or "POST".
     */
    public void setHttpMethod(String method) {
        this.httpMethod = method;
    }

    /**
     * The proxy is an HTTP proxy; when https is true, it is reached over TLS.
     */
    public void setHttpProxy(boolean https) {
        this.socksProxy = false;
        this.httpsProxy = https;
    }

    public void setSocksProxy() {
        this.socksProxy = true;
    }

    public void setProxyHost(String host) {
        this.proxyHost = host;
    }

    public void setProxyPort(int port) {
        this.proxyPort = port;
    }

    public void setProxyUsername(String username) {
        this.proxyUsername = username;
    }

    public void setProxyPassword(String password) {
        this.proxyPassword = password;
    }

    /**
     * The web server's Basic login.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Writes the body of the URL to the file. Returns isOk().
     */
    public boolean getFile(String url, File file) {
        return get(url, file);
    }

    /**
     * Keeps the body of the URL for getHtmlPage(). Returns isOk().
     */
    public boolean getPage(String url) {
        return get(url, null);
    }

    public String getHtmlPage() {
        return this.htmlPage;
    }

    /**
     * The HTTP code of the last answer, 0 when none came.
     */
    public int getHttpReturnCode() {
        return this.httpReturnCode;
    }

    /**
     * True when the last request got a 2xx answer and all of its body.
     */
    public boolean isOk() {
        return Ok.equals(this.status);
    }

    /**
     * "Ok", else the status line (such as "HTTP/1.1 404 Not Found") or the error.
     */
    public String getStatus() {
        return this.status;
    }

    private boolean get(String urlString, File file) {
        this.httpReturnCode = 0;
        this.status = "";
        this.htmlPage = null;
        Socket socket = null;
        HTTPTimeoutThread timeout = null;
        try {
            log.write(this.httpMethod + " " + urlString);
            URL url = new URL(urlString);
            if (this.progress != null) {
                this.progress.setUrl(url);
            }
            boolean https = "https".equalsIgnoreCase(url.getProtocol());
            String host = url.getHost();
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            boolean viaProxy = this.proxyHost != null && this.proxyHost.length() > 0 && this.proxyPort > 0;
            boolean viaHttpProxy = viaProxy && !this.socksProxy;

            if (viaProxy && this.socksProxy) {
                socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(this.proxyHost, this.proxyPort)));
            } else {
                socket = new Socket();
            }
            if (this.maxWait > 0) {
                timeout = new HTTPTimeoutThread(socket, System.currentTimeMillis() + this.maxWait);
            }

            Socket connection = socket;
            boolean open = true;
            if (viaHttpProxy) {
                socket.connect(new InetSocketAddress(this.proxyHost, this.proxyPort));
                if (this.httpsProxy) {
                    connection = secure(connection, this.proxyHost, this.proxyPort);
                }
                if (https) {
                    open = tunnel(connection, host, port);
                    if (open) {
                        connection = secure(connection, host, port);
                    }
                }
            } else {
                // Through SOCKS the proxy looks the host up.
                socket.connect(viaProxy ? InetSocketAddress.createUnresolved(host, port) : new InetSocketAddress(host, port));
                if (https) {
                    connection = secure(connection, host, port);
                }
            }

            if (open) {
                exchange(connection, url, viaHttpProxy && !https, file);
            }
        } catch (Exception ex) {
            if (timeout != null && timeout.isTimedOut()) {
                this.status = "Timed out after " + this.maxWait + " ms";
            } else {
                this.status = ex.toString();
            }
            logError(urlString + ": " + this.status);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
            if (timeout != null) {
                // Lets the timeout thread end within a second.
                timeout.timeOutTime = 0;
            }
        }
        if (this.progress != null) {
            this.progress.setDone(isOk());
        }
        log.write("status: " + this.status);
        return isOk();
    }

    /**
     * Sends the request on the open connection and reads the answer: the body of a 2xx answer
     * goes to the file, or to the page when there is no file. An HTTP proxy gets the absolute
     * URI.
     */
    private void exchange(Socket connection, URL url, boolean absoluteUri, File file) throws IOException {
        String host = url.getHost();
        String path = url.getFile().length() > 0 ? url.getFile() : "/";
        String hostAndPort = url.getPort() == -1 ? host : host + ":" + url.getPort();
        StringBuilder request = new StringBuilder();
        if (absoluteUri) {
            request.append(this.httpMethod + " " + url.getProtocol() + "://" + hostAndPort + path + " HTTP/1.1" + NewLine);
            appendProxyLogin(request);
        } else {
            request.append(this.httpMethod + " " + path + " HTTP/1.1" + NewLine);
        }
        request.append("Host: " + hostAndPort + NewLine);
        request.append("Accept: */*" + NewLine);
        request.append("Connection: close" + NewLine);
        if (this.username != null && this.username.length() > 0) {
            request.append("Authorization: Basic " + encodeLogin(this.username, this.password) + NewLine);
        }
        if ("POST".equalsIgnoreCase(this.httpMethod)) {
            request.append("Content-Length: 0" + NewLine);
        }
        request.append(NewLine);
        OutputStream out = connection.getOutputStream();
        out.write(request.toString().getBytes("ISO-8859-1"));
        out.flush();

        InputStream in = new BufferedInputStream(connection.getInputStream());
        String statusLine = readStatus(in);
        Map headers = readHeaders(in);
        if (this.httpReturnCode >= 200 && this.httpReturnCode < 300) {
            long length = -1;
            if (headers.containsKey("content-length")) {
                length = Long.parseLong((String) headers.get("content-length"));
            }
            if (this.progress != null) {
                this.progress.setTotalBytes(length);
            }
            OutputStream body = file == null ? new ByteArrayOutputStream() : new FileOutputStream(file);
            boolean received = false;
            try {
                readBody(in, body, length, "chunked".equalsIgnoreCase((String) headers.get("transfer-encoding")));
                received = true;
            } finally {
                body.close();
                if (!received && file != null) {
                    file.delete();
                }
            }
            if (file == null) {
                this.htmlPage = new String(((ByteArrayOutputStream) body).toByteArray(), "UTF-8");
            }
            this.status = Ok;
        } else {
            this.status = statusLine;
            logError(url + ": " + statusLine);
        }
    }

    /**
     * Asks an HTTP proxy for a tunnel to host:port. Returns whether the proxy opened it.
     */
    private boolean tunnel(Socket connection, String host, int port) throws IOException {
        StringBuilder request = new StringBuilder("CONNECT " + host + ":" + port + " HTTP/1.1" + NewLine);
        request.append("Host: " + host + ":" + port + NewLine);
        appendProxyLogin(request);
        request.append(NewLine);
        OutputStream out = connection.getOutputStream();
        out.write(request.toString().getBytes("ISO-8859-1"));
        out.flush();

        // Unbuffered, so that nothing after the proxy's answer is taken from the TLS layer.
        InputStream in = connection.getInputStream();
        String statusLine = readStatus(in);
        readHeaders(in);
        boolean open = this.httpReturnCode == 200;
        if (open) {
            this.httpReturnCode = 0;
        } else {
            this.status = statusLine;
            logError("CONNECT " + host + ":" + port + ": " + statusLine);
        }
        return open;
    }

    private Socket secure(Socket connection, String host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(connection, host, port, true);
        SSLParameters parameters = ssl.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(parameters);
        ssl.startHandshake();
        return ssl;
    }

    private void appendProxyLogin(StringBuilder request) {
        if (this.proxyUsername != null && this.proxyUsername.length() > 0) {
            request.append("Proxy-Authorization: Basic " + encodeLogin(this.proxyUsername, this.proxyPassword) + NewLine);
        }
    }

    private static String encodeLogin(String name, String password) {
        String login = name + ":" + (password == null ? "" : password);
        return Base64.getEncoder().encodeToString(login.getBytes());
    }

    /**
     * Reads the status line and sets the HTTP code from it.
     */
    private String readStatus(InputStream in) throws IOException {
        String statusLine = readLine(in);
        if (statusLine == null) {
            throw new EOFException("No answer from the server");
        }
        String[] parts = statusLine.split(" ");
        try {
            this.httpReturnCode = Integer.parseInt(parts[1]);
        } catch (Exception ex) {
            this.httpReturnCode = 0;
        }
        log.write(statusLine);
        return statusLine;
    }

    /**
     * The headers up to the blank line, by lower-case name.
     */
    private static Map readHeaders(InputStream in) throws IOException {
        Map headers = new HashMap();
        String line = readLine(in);
        while (line != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            line = readLine(in);
        }
        return headers;
    }

    private void readBody(InputStream in, OutputStream out, long length, boolean chunked) throws IOException {
        long received = 0;
        if (chunked) {
            String line = readLine(in);
            long size = parseChunkSize(line);
            while (size > 0) {
                received = copy(in, out, size, received);
                readLine(in);
                size = parseChunkSize(readLine(in));
            }
            // The trailer ends with a blank line.
            line = readLine(in);
            while (line != null && line.length() > 0) {
                line = readLine(in);
            }
        } else {
            copy(in, out, length, received);
        }
    }

    private static long parseChunkSize(String line) throws IOException {
        if (line == null) {
            throw new EOFException("Connection closed inside the body");
        }
        int semicolon = line.indexOf(';');
        if (semicolon >= 0) {
            line = line.substring(0, semicolon);
        }
        return Long.parseLong(line.trim(), 16);
    }

    /**
     * Copies length bytes, or up to the end of the stream when length is -1, and reports the
     * bytes received so far.
     */
    private long copy(InputStream in, OutputStream out, long length, long received) throws IOException {
        byte[] buffer = new byte[BufferSize];
        long remaining = length;
        while (length < 0 || remaining > 0) {
            int wanted = length < 0 ? buffer.length : (int) Math.min(buffer.length, remaining);
            int count = in.read(buffer, 0, wanted);
            if (count < 0) {
                if (length >= 0) {
                    throw new EOFException("Connection closed inside the body");
                }
                break;
            }
            out.write(buffer, 0, count);
            remaining -= count;
            received += count;
            if (this.progress != null) {
                this.progress.setBytesReceived(received);
            }
        }
        return received;
    }

    /**
     * One line, without its line ending; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c = in.read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
            c = in.read();
        }
        return line.toString();
    }

    private void logError(String message) {
        log.write(message);
        if (this.logErrors) {
            ErrorLog.getLog().write(message);
        }
    }

}
