/*
 * Installs a SocketImplFactory into java.net.Socket, so sockets created afterwards get a wrapper
 * SocketImpl. The wrapper forwards each call to a PlainSocketImpl delegate and reports connects
 * and closes to registered listeners. A connect on the wrapper adds it to a shared tracking list
 * and starts a daemon poller if none is running. The poller removes a wrapper once its Socket
 * reports isConnected, marks it reported and calls socketConnected on each listener; closing a
 * wrapper drops it from tracking and calls socketClosed only if it was reported. One LOCK object
 * guards the listeners, the tracking list, the poller handle and the SockStats lists.
 */
package dortanix.jwutils.network;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.URL;
import java.util.ArrayList;

/**
 Inserts a SocketImplFactory into java.net.Socket and creates 
 {@link JWSocketsListener} events whenever
 sockets are connected and closed.  Sockets are wrapped with a class that
 extends java.net.SocketImpl that delegates all methods to the default
 SocketImpl implementation.
 */
public class JWSockets {

    /**
     * Read by the poller and by close while holding LOCK, which is why add and remove also take
     * LOCK.
     */
    private ArrayList<JWSocketsListener> listeners = new ArrayList<JWSocketsListener>();
    /**
     * Counts events and optionally keeps socket lists; the constructor registers it as a listener.
     */
    private SockStats stats = new SockStats();
    /**
     * The running poller, or null when none is running; the poller sets this back to null under
     * LOCK when tracking empties, so the next connect starts a new one.
     */
    private NotifyThread notify;
    /**
     * Wrappers whose connect call has returned but whose connection the listeners have not yet
     * been told about.
     */
    private ArrayList<JWSockImpl> tracking = new ArrayList<JWSockImpl>();
    /**
     * SockStats reads this after each event to decide whether to print a line.
     */
    private boolean printAll = false;

    /** turns on printing of all socket connect/close events. Default is off. */
    public void printAllSocketActivity(boolean print) {
        printAll = print;
    }
    
    /** 
     add a listener to be notified when a socket is connected or closed 
     */
    public void addListener(JWSocketsListener listener) {
        synchronized (LOCK) {
            listeners.add(listener);
        }
    }

    /**
     remove a listener 
     */
    public void removeListener(JWSocketsListener listener) { 
        synchronized (LOCK) {
            listeners.remove(listener);
        }
    }

    /**
     * These all delegate to SockStats; the two list getters return copies taken under LOCK.
     */
    public ArrayList<Socket> getLiveSockets() { return stats.getLiveSockets(); }
    public ArrayList<Socket> getClosedSockets() { return stats.getClosedSockets(); }
    public void clearLiveSockets() { stats.clearLiveSockets(); }
    public void clearClosedSockets() { stats.clearClosedSockets(); }
    public void retainLiveSockets(boolean keep) { stats.retainLiveSockets(keep); }
    public void retainClosedSockets(boolean keep) { stats.retainClosedSockets(keep); }
    /**
     * Derived from the counters, not the lists, so it works even when retention is off: 5 opened
     * and 2 closed gives 3.
     */
    public int getLiveSocketCount()  { return stats.getLiveSocketCount();  }
    public int getOpenedSocketCount(){ return stats.getOpenedSocketCount();}
    public int getClosedSocketCount(){ return stats.getClosedSocketCount();}

    /**
     * Created lazily by interceptSockets.
     */
    static JWSockets INSTANCE = null;
    private JWSockets() throws Exception {
        
        // Socket's static factory field is private, so it is set by reflection; if the runtime has
        // no such field, NoSuchFieldException propagates out of interceptSockets.
        Field field = Socket.class.getDeclaredField("factory");
        field.setAccessible(true);
        
        // make sure java.net.Socket gets initialised first
        Socket sock = new Socket();
        sock.close();        
        
        // Only impls created after this point come from the factory; the probe socket above was
        // built with the default impl and is not tracked.
        field.set(null, new JWSockImplFactory());
        
        // Added last, so SockStats is first in the list and handles each event before any listener
        // added later.
        addListener(stats);        
    }

    /** 
     create and return a new SocketImpl implementation that keeps track
     of all connections
     */
    private class JWSockImplFactory implements SocketImplFactory {
        /**
         * Each call builds a fresh PlainSocketImpl through its private no-arg constructor and
         * wraps it; any failure is printed and null is handed back to Socket.
         */
        public SocketImpl createSocketImpl() {
            try {
                Class psi = Class.forName("java.net.PlainSocketImpl");
                Constructor con = psi.getDeclaredConstructor();
                con.setAccessible(true);
                return new JWSockImpl((SocketImpl)con.newInstance());
            } catch (Exception x) {
                x.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Instance field initializers all run before the constructor body, so LOCK is set before the
     * constructor's addListener call, even though it is declared later.
     */
    private Object LOCK = new Object();

    /**
     when sockets are created they may or may not be connecting. IN some cases 
     they try to connect to the host and it fails, so a thread checks the ones
     that are pending via a separate NotifyThread instance.
     */
    private class NotifyThread extends Thread { 
        /**
         * Daemon, so the poller never keeps the JVM alive on its own.
         */
        public NotifyThread() { setDaemon(true); }
        public void run() {
            while(true) {
                synchronized (LOCK) {
                    // The empty check and clearing notify share a LOCK section with
                    // startNotifyIfNecessary, so a wrapper added before this check keeps this
                    // thread running, and one added after it finds notify null and starts a new
                    // thread.
                    if (tracking.size() == 0) {
                        notify = null;
                        return;
                    }
                }
                synchronized (LOCK) {
                    // The i-- after a removal keeps the index on the next element: with [a,b,c]
                    // and a connected, a is removed, b shifts to 0, i drops to -1 and the loop
                    // increment brings it back to 0.
                    for(int i = 0; i < tracking.size(); i++) {
                        JWSockImpl jwsock = tracking.get(i);
                        Socket sock = jwsock.getUnderlyingSocket();
                        if (sock != null && sock.isConnected()) {
                            tracking.remove(i--);
                            // Set before listeners run so a later close knows this socket was
                            // announced and must be announced as closed.
                            jwsock.reported = true;
                            // Listeners are called while LOCK is held; SockStats locks LOCK again,
                            // which works because Java monitors are reentrant for the same thread.
                            for (JWSocketsListener l : listeners)
                                l.socketConnected(sock);
                        }
                    }
                }
            }
        }
    }
    /**
     * Called from startTrackingConnect, which already holds LOCK; the nested lock is reentrant.
     */
    private void startNotifyIfNecessary() {
        synchronized (LOCK) {
            if (notify == null) {
                notify = new NotifyThread();
                notify.start();
            }
        }
    }


    /**
     this class defers everything to the default SocketImpl impl
     */
    private class JWSockImpl extends SocketImpl {
        /**
         * Always SocketImpl.class; a method found there and invoked on impl runs the delegate's
         * own override.
         */
        Class clazz;
        /**
         * The delegate that does the real socket work; every forwarded call goes here.
         */
        SocketImpl impl; // internal use only
        /**
         * Written by the poller and read by close, both under LOCK.
         */
        boolean reported = false; // the listeners were told it connected

        JWSockImpl(SocketImpl impl) { 
            this.impl = impl;
            this.clazz = SocketImpl.class;
        }
        
        public Socket getUnderlyingSocket() {
            try {
                // Tries the delegate's private socket field, then this wrapper's own, then
                // getSocket forwarded to the delegate; any reflection failure yields null, which
                // the poller skips.
                Field field = SocketImpl.class.getDeclaredField("socket");
                field.setAccessible(true);
                Socket sock = (Socket)field.get(impl);
                if (sock == null) sock = (Socket)field.get(this);
                if (sock == null) sock = this.getSocket();
                return sock;
            } catch (Exception x) {
                return null;
            }
        }
        
        /**
         * Adding to tracking and starting the poller happen in one LOCK section so the poller
         * cannot exit between the two steps.
         */
        private void startTrackingConnect() {
            synchronized(LOCK) {
                tracking.add(this);
                startNotifyIfNecessary();
            }
        }

        protected void accept(SocketImpl s) throws IOException {
            try {
                // A protected method of another object can only be called directly when that
                // object is of this subclass's type, so the delegate's methods are looked up on
                // SocketImpl and invoked with setAccessible.
                Method method = clazz.getDeclaredMethod("accept", new Class[]{SocketImpl.class});
                method.setAccessible(true);
                // accept into the delegate of a wrapped socket, which its getters read
                method.invoke(impl, new Object[]{s instanceof JWSockImpl ? ((JWSockImpl)s).impl : s});
            }catch(InvocationTargetException x){
                // An IOException from the delegate is unwrapped and rethrown so callers see the
                // real error; any other failure is printed and the call returns normally.
                if (x.getCause() instanceof IOException) throw (IOException)x.getCause();
                x.printStackTrace();
            }catch(Exception x){x.printStackTrace();}
        }

        /**
         * Returns 0 if the reflective call fails.
         */
        protected int available() throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("available", null);
                method.setAccessible(true);
                // invoke returns a boxed Integer, which is unboxed here.
                return (Integer)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return 0;}
        }

        /**
         * Unlike connect and accept, every failure here, including an IOException from the
         * delegate, is printed and bind returns normally.
         */
        protected void bind(InetAddress addr, int port) throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("bind", new Class[]{InetAddress.class, int.class});
                method.setAccessible(true);
                method.invoke(impl, new Object[]{addr, port});
            }catch(Exception x){x.printStackTrace();} 
        }

        /**
         * The delegate is closed first; if that fails, the failure is printed and the listener
         * step below still runs.
         */
        protected void close() throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("close", null);
                method.setAccessible(true);
                method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace();} 
            
            synchronized(LOCK) {
                // The Socket is looked up under LOCK so it is the same object that listeners
                // receive.
                Socket s = this.getUnderlyingSocket();
                tracking.remove(this); // never reported connected, so never reported closed
                // reported is true only after the poller saw the connection, so a socket that
                // never connected does not raise the closed count.
                if (reported)
                    for (JWSocketsListener l: listeners)
                        l.socketClosed(s);
            }
        }

        /**
         * If the delegate throws an IOException, it is rethrown and startTrackingConnect is
         * skipped, so a failed connect is never tracked or announced.
         */
        protected void connect(SocketAddress endpoint, int timeout) throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("connect", new Class[]{SocketAddress.class, int.class});
                method.setAccessible(true);
                method.invoke(impl, new Object[]{endpoint, timeout});
            }catch(InvocationTargetException x){
                if (x.getCause() instanceof IOException) throw (IOException)x.getCause();
                x.printStackTrace();
            }catch(Exception x){x.printStackTrace();}
            // The connection is only confirmed later, when the poller sees isConnected.
            this.startTrackingConnect();
        }

        /**
         * Same flow as the SocketAddress overload: a rethrown IOException skips tracking.
         */
        protected void connect(String host, int port) throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("connect", new Class[]{String.class, int.class});
                method.setAccessible(true);
                method.invoke(impl, new Object[]{host, port});
            }catch(InvocationTargetException x){
                if (x.getCause() instanceof IOException) throw (IOException)x.getCause();
                x.printStackTrace();
            }catch(Exception x){x.printStackTrace();} 
            this.startTrackingConnect();
        }

        /**
         * Same flow again: a successful return queues this wrapper for the poller.
         */
        protected void connect(InetAddress address, int port) throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("connect", new Class[]{InetAddress.class, int.class});
                method.setAccessible(true);
                method.invoke(impl, new Object[]{address, port});
            }catch(InvocationTargetException x){
                if (x.getCause() instanceof IOException) throw (IOException)x.getCause();
                x.printStackTrace();
            }catch(Exception x){x.printStackTrace();} 
            this.startTrackingConnect();
        }

        /**
         * With stream true the delegate creates a stream socket, and with false a datagram socket;
         * failures are printed, not thrown.
         */
        protected void create(boolean stream) throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("create", boolean.class);
                method.setAccessible(true);
                method.invoke(impl, stream);
            }catch(Exception x){x.printStackTrace();} 
        }

        /**
         * Returns null if the reflective call fails.
         */
        protected FileDescriptor getFileDescriptor() {
            try {
                Method method = clazz.getDeclaredMethod("getFileDescriptor", null);
                method.setAccessible(true);
                return (FileDescriptor)method.invoke(impl, null);
            } catch(Exception x){x.printStackTrace(); return null;}
        }

        /**
         * Returns null on failure.
         */
        protected InetAddress getInetAddress() {
            try {
                Method method = clazz.getDeclaredMethod("getInetAddress", null);
                method.setAccessible(true);
                return (InetAddress)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return null;}            
        }

        /**
         * Returns null instead of throwing if the lookup or the delegate call fails.
         */
        protected InputStream getInputStream() throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("getInputStream", null);
                method.setAccessible(true);
                return (InputStream)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return null;}            
        }

        /**
         * Returns -1 on failure.
         */
        protected int getLocalPort() {
            try {
                Method method = clazz.getDeclaredMethod("getLocalPort", null);
                method.setAccessible(true);
                return (Integer)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return -1;}
        }

        /**
         * getOption and setOption are public in SocketOptions, so they are called directly, and a
         * SocketException passes through unchanged.
         */
        public Object getOption(int optID) throws SocketException {
            return impl.getOption(optID);
        }

        /**
         * Returns null on failure.
         */
        protected OutputStream getOutputStream() throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("getOutputStream", null);
                method.setAccessible(true);
                return (OutputStream)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return null;}
        }

        /**
         * Returns -1 on failure.
         */
        protected int getPort() {
            try {
                Method method = clazz.getDeclaredMethod("getPort", null);
                method.setAccessible(true);
                return (Integer)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return -1;}            
        }

        /**
         * Returns null on failure.
         */
        public ServerSocket getServerSocket() {
            try {
                Method method = clazz.getDeclaredMethod("getServerSocket", null);
                method.setAccessible(true);
                return (ServerSocket)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return null;}
        }

        /**
         * Also the last fallback in getUnderlyingSocket.
         */
        public Socket getSocket() {
            try {
                Method method = clazz.getDeclaredMethod("getSocket", null);
                method.setAccessible(true);
                return (Socket)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return null;}
        }

        /**
         * Failures, including an IOException from the delegate, are printed and not thrown.
         */
        protected void listen(int backlog) throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("listen", new Class[]{int.class});
                method.setAccessible(true);
                method.invoke(impl, backlog);
            }catch(Exception x){x.printStackTrace();} 
        }

        /**
         * Forwarded like the others; failures are printed.
         */
        protected void reset() throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("reset", null);
                method.setAccessible(true);
                method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace();} 
        }

        /**
         * Failures are printed and the call returns normally.
         */
        protected void sendUrgentData(int data) throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("sendUrgentData", new Class[]{int.class});
                method.setAccessible(true);
                method.invoke(impl, data);
            }catch(Exception x){x.printStackTrace();}            
        }

        /**
         * The value is passed to the delegate as given.
         */
        public void setOption(int optID, Object value) throws SocketException {
            impl.setOption(optID, value);
        }

        /**
         * Forwarded to the delegate; failures are printed.
         */
        public void setServerSocket(ServerSocket sock) {
            try {
                Method method = clazz.getDeclaredMethod("setServerSocket", new Class[]{ServerSocket.class});
                method.setAccessible(true);
                method.invoke(impl, sock);
            }catch(Exception x){x.printStackTrace();} 
        }

        /**
         * Forwarded to the delegate; failures are printed.
         */
        public void setSocket(Socket sock) {
            try {
                Method method = clazz.getDeclaredMethod("setSocket", new Class[]{Socket.class});
                method.setAccessible(true);
                method.invoke(impl, sock);
            }catch(Exception x){x.printStackTrace();} 
        }

        /**
         * Failures are printed and not thrown.
         */
        protected void shutdownInput() throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("shutdownInput", null);
                method.setAccessible(true);
                method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace();}             
        }

        /**
         * Failures are printed and not thrown.
         */
        protected void shutdownOutput() throws IOException {
            try {
                Method method = clazz.getDeclaredMethod("shutdownOutput", null);
                method.setAccessible(true);
                method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace();} 
        }

        /**
         * Returns false if the reflective call fails.
         */
        protected boolean supportsUrgentData() {
            try {
                Method method = clazz.getDeclaredMethod("supportsUrgentData", null);
                method.setAccessible(true);
                return (Boolean)method.invoke(impl, null);
            }catch(Exception x){x.printStackTrace(); return false; }
        }

        /**
         * Printing a wrapped socket shows the delegate's text.
         */
        public String toString() { return impl.toString(); }
    }

    /**
     * Repeat calls return the existing instance, so the factory field is set at most once per
     * instance created here.
     */
    public static JWSockets interceptSockets() throws Exception {
        if (INSTANCE == null)
            INSTANCE = new JWSockets();
        return INSTANCE;
    }
    
    /**
     * Demo: keeps both lists, prints each event, opens two HTTP URLs through the intercepted
     * sockets, then prints what was seen.
     */
    public static void main(String[] args) throws Exception {
        JWSockets socks = JWSockets.interceptSockets();
        
        socks.retainLiveSockets(true);
        socks.retainClosedSockets(true);
        socks.printAllSocketActivity(true);
        
        URL url = new URL("http://google.com");
        url.openStream();

        url = new URL("http://myhttp.info");
        url.openStream();
        
        // The pause gives the poller time to report the connects before the counts and lists are
        // read.
        Thread.sleep(500);

        System.out.println("[JWSockets] "+socks.getLiveSocketCount()+" live sockets");
        ArrayList<Socket> list = socks.getLiveSockets();
        for (Socket sock : list)
            System.out.println("[JWSockets] Open: "+sock);
        
        list = socks.getClosedSockets();
        for (Socket sock : list)
            System.out.println("[JWSockets] Closed: "+sock);
        
    }

    /**
     * Keeps running counts for every event; the lists are filled only while their retain flags are
     * on.
     */
    class SockStats implements JWSocketsListener {

        int socksOpened = 0;
        int socksClosed = 0;
        /**
         * The clear methods replace these lists rather than emptying them, so copies handed out
         * earlier are unaffected.
         */
        ArrayList<Socket> live = new ArrayList<Socket>();
        ArrayList<Socket> closed = new ArrayList<Socket>();
        boolean keepLive = false;
        boolean keepClosed = false;

        /**
         * Turning retention off also empties the list; turning it on collects only sockets
         * reported from then on.
         */
        public void retainLiveSockets(boolean keep) {
            keepLive = keep;
            if (!keep) clearLiveSockets();
        }

        public void retainClosedSockets(boolean keep) {
            keepClosed = keep;
            if (!keep) clearClosedSockets();
        }

        public void clearLiveSockets() { 
            synchronized(LOCK) { live = new ArrayList<Socket>(); }
        }

        public void clearClosedSockets() { 
            synchronized(LOCK) { closed = new ArrayList<Socket>(); }
        }

        public ArrayList<Socket> getLiveSockets() { 
            ArrayList list;
            // A shallow copy taken under LOCK, so the caller can iterate it without holding LOCK.
            synchronized(LOCK) { list = (ArrayList)live.clone();}
            return list;
        }

        public ArrayList<Socket> getClosedSockets() { 
            ArrayList list;
            synchronized(LOCK) { list = (ArrayList)closed.clone(); }
            return list;
        }

        private String getStats() {
            return "(live="+getLiveSocketCount()
                    +" opened="+getOpenedSocketCount()
                    +" closed="+getClosedSocketCount()+")";
        }

        /**
         * A socket already in the list is not added again, but each event still increments the
         * counter.
         */
        public void socketConnected(Socket sock) { 
            synchronized(LOCK) {
                socksOpened++;
                if (keepLive && !live.contains(sock))
                    live.add(sock);
            }
            // Printing happens outside LOCK, after the counters are updated.
            if (printAll)
                System.out.println("[JWSockets] Socket connected => "+sock+" "+getStats());
        }

        public void socketClosed(Socket sock) {
            synchronized(LOCK) {
                socksClosed++;
                // Removing a socket that is not in the list changes nothing.
                if (keepLive) live.remove(sock);
                if (keepClosed && !closed.contains(sock)) closed.add(sock);
            }
            if (printAll)
                System.out.println("[JWSockets] Socket closed    => "+sock+" "+getStats());
        }

        /**
         * For example, 4 opened and 1 closed gives 3.
         */
        public int getLiveSocketCount()  { return socksOpened - socksClosed; }
        public int getOpenedSocketCount(){ return socksOpened; }
        public int getClosedSocketCount(){ return socksClosed; }
    }
}
