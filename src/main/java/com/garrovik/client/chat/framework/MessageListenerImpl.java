/*
 * Buffers a chat's incoming messages as "subject body" strings, which the poller removes oldest
 * first through getLatestMessage. Error messages are only printed, and messages of other non-chat
 * types are dropped.
 */
package com.garrovik.client.chat.framework;

import java.util.LinkedList;
import java.util.Queue;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

public class MessageListenerImpl implements MessageListener {
    
    public Queue<String> getMessageQueue() {
        return messageQueue;
    }
    
    Queue<String> messageQueue = new LinkedList<>();

    @Override
    public void processMessage(Chat chat, Message message) {
        if (message.getType().equals(Message.Type.error)) {
            System.out.println("Error:" + message.getError().getCondition());
        } else {
            // store msg
            if (message.getType().equals(Message.Type.chat)) {
                String subject = message.getSubject();
                if (subject == null) {
                    subject = "";
                }
                String body = message.getBody();
                if (body == null) {
                    body = "";
                }
                // A message with neither subject nor body is not queued; a missing subject still
                // leaves the separator, so subject null and body "hi" are stored as " hi".
                if (subject.equals("") && body.equals("")) {
                    return;
                }
                String msg = subject + " " + body;
                // Only the oldest waiting message is compared, so a repeat is dropped only while
                // the same text is still at the head of the queue.
                if (!msg.equals(messageQueue.peek())) {
                    System.out.println(msg);
                    messageQueue.add(msg);
                }
            } else {
                System.out.println();
            }
        }
    }

    /**
     * Removes and returns the oldest queued message, or null when the queue is empty.
     */
    public String getLatestMessage() {
        return messageQueue.poll();
    }
}
