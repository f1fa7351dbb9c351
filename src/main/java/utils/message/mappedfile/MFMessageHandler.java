/*
 * Bridges a MappedChannel and a MessageHandler. Outgoing Message objects are serialized with
 * MessageUtils and written as one block each, while a background MessageReader thread, started by
 * the constructor, reads blocks, decodes them and dispatches them. Types 0 and 1 carry a text line
 * that the receiving side prints to its own stdout or stderr, so println and printStackTrace
 * mirror console output to the peer. Every other type goes to the handler. The handler's closed()
 * is the one signal that the channel failed, whether on reading or on writing.
 */
package utils.message.mappedfile;

import java.io.IOException;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.StackTracer;
import utils.stream.MappedChannel;

public class MFMessageHandler {

    public static final int COMMAND_PRINTSTDOUT = 0;
    public static final int COMMAND_PRINTSTDERR = 1;

    private MappedChannel mappedChannel;
    private MessageHandler handler;

    /**
     * A null handler is replaced by a no-op one, so later code can call it without checks. With a
     * null channel no reader thread starts and nothing is received.
     */
    public MFMessageHandler(MappedChannel mappedFile,MessageHandler handler) {
        if(handler == null) {
            handler = new NullMessageHandler();
        }
        this.mappedChannel = mappedFile;
        this.handler = handler;
        if((mappedFile == null)||(handler == null)) {
            System.out.println("[MRMessageHandler] WARNING: mappedFile or handler are null! "+
                    "("+mappedFile+") ("+handler+")");
        } else {
            new MessageReader().start();
        }
    }

    public void println(String s) {
        System.out.println("(Proxying)"+s);
        Message m = new Message(MFMessageHandler.COMMAND_PRINTSTDOUT);
        m.append(s);
        sendMessage(m);
    }

    public void printStackTrace(Throwable t) {
        System.out.println("(Proxying)"+t);
        t.printStackTrace();
        Message m = new Message(MFMessageHandler.COMMAND_PRINTSTDERR);
        m.append(StackTracer.getStacktrace(t));
        sendMessage(m);
    }

    /**
     * A write failure is printed and reported through handler.closed() rather than thrown, so
     * callers such as println never see it.
     */
    public void sendMessage(Message message) {
        byte[] block = MessageUtils.messageToBytes(message);
        try {
            mappedChannel.writeBlock(block);
        } catch (IOException ex) {
            ex.printStackTrace();
            handler.closed();
        }
    }

    class MessageReader extends Thread {
        public MessageReader() {
            super("MFMessageReader");
        }

        /**
         * Runs until readBlock throws. Each block is handled fully before the next read, so a slow
         * handler delays all following messages.
         */
        public void run() {
            while(true) {
                byte[] block;
                try {
                    block = mappedChannel.readBlock();
                } catch (IOException e) {
                    System.out.println("[MFMessageHandler] Mapped file closed.");
                    e.printStackTrace();
                    handler.closed();
                    return;
                }
                    Message message = MessageUtils.bytesToMessage(block);
                    // Undecodable blocks are logged and skipped without ending the loop.
                    if(message == null) {
                        System.out.println("[MFMessageHandler] Could not read block ("+block.length+" bytes)");
                    } else {
                        System.out.println("[MFMessageHandler] Got message of type "+message.getType());
                        switch(message.getType()) {
                            case MFMessageHandler.COMMAND_PRINTSTDOUT: {
                                String s = message.getAsString(0);
                                System.out.println(s);
                                break;
                            }
                            case MFMessageHandler.COMMAND_PRINTSTDERR: {
                                String s = message.getAsString(0);
                                System.err.println(s);
                                break;
                            }
                            default:
                                handler.handleMessage(message);
                        }
                }
            }
        }
    }

    class NullMessageHandler implements MessageHandler {
        public void handleMessage(Message m) { }
        public void closed() { }
    }

    /**
    *    Closes the mapped file channel, ignoring any error.
    */
    public void close() {
        try {
            System.out.println("[MFMessageHandler] Closing mapped channel");
            if(mappedChannel != null) mappedChannel.close();
        } catch (Throwable t) {}
    }
}
