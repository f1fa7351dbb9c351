/*
 * Serves the files under a canonical base folder over HTTP/1.0, on a thread that the constructor
 * starts, one accepted connection at a time. run stores the connection's output stream in the out
 * field for the length of one request. handle then reads the request line, skips the headers, and
 * picks one answer: a redirect for "/", the processResource hook, a file, a folder listing or a
 * 404. Every answer goes through respond, which writes to that field, so a subclass answering in
 * processResource must reply within that call, on the server thread.
 */
package utils.stream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * A small HTTP server serving the files under a folder (GET and HEAD) on its own thread, one connection at a time.
 * Anything missing or outside the folder is a 404; folders are listed only when listDirs is set.
 * Subclasses may answer requests themselves in {@link #processResource(String, boolean)}.
 */
public class TinyWebServer implements Runnable {

    /** where a request for "/" is sent on to (null: "/" is the base folder itself) */
    protected String slashRedirect;

    /**
     * Bound in the constructor; any failure of accept on it, such as the socket being closed, ends
     * run.
     */
    private ServerSocket ssock;
    private File base;
    /**
     * The canonical path of base, against which handle compares each requested file as a string
     * prefix.
     */
    private String basePath;
    private boolean listDirs;
    /**
     * The output of the connection being served; run sets it before handle and clears it
     * afterwards, so respond works only while a request is being handled.
     */
    private OutputStream out;

    public TinyWebServer(int port, File baseFolder, boolean listDirs, String slashRedirect) throws IOException {
        this.base = baseFolder.getCanonicalFile();
        this.basePath = base.getPath();
        this.listDirs = listDirs;
        this.slashRedirect = slashRedirect;
        // A port of 0 lets the system pick a free port, which getPort then reports.
        ssock = new ServerSocket(port);
        System.out.println("[TinyWebServer] Serving " + base + " on port " + ssock.getLocalPort());
        // Serving starts on this thread at once; the constructor does not wait for any request.
        new Thread(this, "TinyWebServer " + ssock.getLocalPort()).start();
    }

    public int getPort() {
        return ssock.getLocalPort();
    }

    /**
     * Offered every requested path (decoded, without its leading '/') before it is looked up;
     * return true when the request was answered here (e.g. with respondRedirect).
     */
    public boolean processResource(String res, boolean head) throws IOException {
        return false;
    }

    /** Answer the current request with a redirect to location */
    protected void respondRedirect(String location, boolean head) throws IOException {
        respond("302 Found", "text/html", ("<a href=\"" + location + "\">" + location + "</a>").getBytes("UTF-8"),
                "Location: " + location + "\r\n", head);
    }

    public void run() {
        while (true) {
            Socket s;
            try {
                s = ssock.accept();
            } catch (IOException x) {
                System.out.println("[TinyWebServer] Stopped: " + x);
                return;
            }
            try {
                // A client that sends nothing for 10 seconds makes a read throw, which ends only
                // this request.
                s.setSoTimeout(10000);
                out = s.getOutputStream();
                handle(new BufferedInputStream(s.getInputStream()));
            } catch (Exception x) {
                // Any failure ends only the current connection; the loop goes on to accept the
                // next one.
                System.out.println("[TinyWebServer] Request failed: " + x);
            } finally {
                out = null;
                try { s.close(); } catch (IOException x) {}
            }
        }
    }

    private void handle(InputStream in) throws IOException {
        // The request line is split on single spaces, so "GET /a.png HTTP/1.1" gives three parts;
        // a blank line or the end of the stream gives one empty part and a 400.
        String[] req = readLine(in).split(" ");
        // readLine returns an empty string both at a blank line and at the end of the stream, so
        // this loop stops at either.
        while (readLine(in).length() > 0) {} // headers are not needed
        if (req.length < 2) {
            respond("400 Bad Request", "text/html", "Bad request".getBytes(), "", false);
            return;
        }
        boolean head = req[0].equals("HEAD");
        if (!head && !req[0].equals("GET")) {
            respond("501 Not Implemented", "text/html", "Only GET and HEAD".getBytes(), "", false);
            return;
        }
        String path = req[1];
        // The query is cut off before decoding, so an escaped '?' (%3F) stays part of the name.
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        path = decode(path);
        if (!path.startsWith("/")) path = "/" + path;

        if (path.equals("/") && slashRedirect != null) {
            respondRedirect(slashRedirect, head);
            return;
        }
        String res = path.substring(1);
        // The hook sees the decoded path without its leading slash, e.g. "docs/a b.html" for
        // "/docs/a%20b.html", before any file lookup or folder check.
        if (processResource(res, head)) return;

        File f = new File(base, res);
        boolean inside = false;
        try {
            // Canonicalizing resolves ".." segments, so a request such as "a/../../x" ends up
            // outside base and gets a 404.
            f = f.getCanonicalFile();
            // The separator is added so that a sibling such as "/srv/www2" does not count as
            // inside "/srv/www"; the equality case lets base itself through, as for an empty res.
            inside = f.getPath().equals(basePath) || f.getPath().startsWith(basePath + File.separator);
        } catch (IOException x) {
            // an invalid path: not found
        }
        if (inside && f.isFile()) {
            String name = f.getName().toLowerCase();
            String type = "application/octet-stream";
            // Only .html, .htm and .png get their own type; every other file is sent as
            // application/octet-stream.
            if (name.endsWith(".html") || name.endsWith(".htm")) type = "text/html";
            else if (name.endsWith(".png")) type = "image/png";
            respond("200 OK", type, readFile(f), "", head);
        } else if (inside && f.isDirectory() && listDirs) {
            respond("200 OK", "text/html", listing(f, res).getBytes("UTF-8"), "", head);
        } else {
            // The decoded path is echoed inside an HTML body, so '<' is escaped.
            respond("404 Not Found", "text/html", ("Not found: " + path).replace("<", "&lt;").getBytes("UTF-8"), "", head);
        }
    }

    private String listing(File dir, String res) throws IOException {
        StringBuffer sb = new StringBuffer("<html><body><h3>/" + res + "</h3>\n");
        String prefix = "/";
        // Each path part is URL-encoded with spaces as %20 rather than '+', because decode leaves
        // '+' as it is; e.g. res "my docs/" gives the prefix "/my%20docs/".
        String[] parts = res.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) prefix += URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20") + "/";
        }
        String[] names = dir.list();
        // list returns null when the folder cannot be read; that case gives an empty listing
        // rather than a failure.
        if (names == null) names = new String[0];
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            // The trailing '/' marks a folder only in the shown name, not in the link.
            String name = names[i] + (new File(dir, names[i]).isDirectory() ? "/" : "");
            sb.append("<a href=\"" + prefix + URLEncoder.encode(names[i], "UTF-8").replace("+", "%20") + "\">"
                    + name.replace("&", "&amp;").replace("<", "&lt;") + "</a><br>\n");
        }
        return sb.append("</body></html>\n").toString();
    }

    private void respond(String status, String type, byte[] body, String extraHeaders, boolean head) throws IOException {
        // Content-Length is the body's size even for HEAD, where the body is not written;
        // extraHeaders must end in CRLF, as the one from respondRedirect does.
        String h = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n" + extraHeaders + "Connection: close\r\n\r\n";
        out.write(h.getBytes("ISO-8859-1"));
        if (!head) out.write(body);
        out.flush();
    }

    private static byte[] readFile(File f) throws IOException {
        FileInputStream fin = new FileInputStream(f);
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = fin.read(buf)) > 0) bout.write(buf, 0, n);
            return bout.toByteArray();
        } finally {
            fin.close();
        }
    }

    /**
     * Each byte becomes one char, and CR is dropped. A line longer than 8192 chars is cut short
     * but still read up to its '\n', so the next line starts in the right place.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r' && sb.length() < 8192) sb.append((char) c);
        }
        return sb.toString();
    }

    /** Decodes %xx escapes (as UTF-8); a '+' stays a '+' in a path */
    private static String decode(String s) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
            // Only a '%' followed by two hex digits is an escape; "%zz", or a '%' too close to the
            // end, is kept as typed. For example, "a%2Fb" decodes to "a/b".
            if (c == '%' && hi >= 0 && lo >= 0) {
                bout.write(hi * 16 + lo);
                i += 2;
            } else {
                // Writing the char keeps its low byte, which is the raw request byte, so UTF-8
                // sent unescaped is rebuilt by the final decoding.
                bout.write(c); // the request line was read byte by byte
            }
        }
        return bout.toString("UTF-8");
    }
}
