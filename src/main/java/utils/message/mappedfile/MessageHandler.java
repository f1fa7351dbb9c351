package utils.message.mappedfile;

import utils.message.Message;

/**
 * Receives the messages that an MFMessageHandler reads from its mapped channel.
 */
public interface MessageHandler {

    /** Called on the reader thread for each message that is not a print command. */
    public void handleMessage(Message m);

    /** Called once the channel has closed or failed. */
    public void closed();
}
