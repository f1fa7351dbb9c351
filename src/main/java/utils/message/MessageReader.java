package utils.message;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The class is a separate thread that reads messages as they become available,
 * unlike the MessageUtils read, which will block all reading until an entire
 * message is read.
 */
public class MessageReader extends Thread implements MessageConstants {
   /*
    * The private blocking flag which indicates whether reads block on the stream
    * or take messages collected by this thread.
    */
   private boolean blocking = true;
   
   /**
    * A mutex
    */
   Object mutex = new Object();
   
   /**
    * The input stream 
    */
   InputStream in;
   
   /**
    * The current list of messages
    */
   ArrayList messages = new ArrayList();
   
   /**
    * The internal byte buffer this thread uses to read data
    */
   byte [] buffer = new byte[4096];
   
   public MessageReader(InputStream in, ThreadGroup tg, String name) {
      super(tg, name);
      this.in = new BufferedInputStream(in);
   }
   
   /**
    * Create a message reader thread.
    * 
    * @param in The stream to read messages from.
    */
   public MessageReader(InputStream in) {
      this.in = new BufferedInputStream(in);
   }
   
   /**
    * Create a message reader.  The stream, if blocking is true, is read as normal.  If non blocking is
    * preformed then this thread is spawned.
    * 
    * @param in The stream to read messages from.
    * @param blocking Indicate if reads should block on the stream
    */
   public MessageReader(InputStream in, boolean blocking) {
      this.in = new BufferedInputStream(in);
      this.blocking = blocking;
      if (!blocking) {
         this.start();
      }
   }

   /**
    * Read a message from that stream if one is available.  If a message isn't available, null is
    * returned.
    *
    * @return The message that was read or null if a message isn't available.
    */
   public Message read() throws IOException {
      if (blocking) {
         return MessageUtils.readMessage(in);
      } else {
         synchronized (mutex) {
            // If no messages are available, then return null;
            if (messages.size() == 0) {
               return null;
            }
            Object o = messages.get(0);
            try {
               return (Message)messages.remove(0);
            } catch (ClassCastException e) {
               //if was an IO exception, then throw this.
               throw (IOException)o;
            }
         }
      }
   }

   /**
    * Internal thread to actually read messages from the stream.
    */
   public void run() {
      while (true) {
         try {
             Message m = MessageUtils.readMessage(in);
            synchronized (mutex) {
               messages.add(m);
            }
         } catch (IOException e) {
            synchronized (mutex) {
               messages.add(e);
               break;
            }
         }
      }
   }   
}
