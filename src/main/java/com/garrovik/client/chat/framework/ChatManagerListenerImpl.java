/*
 * Collects chats as Smack reports them and hands them out first in, first out through getNewChat,
 * which returns null when none is waiting.
 */
package com.garrovik.client.chat.framework;

import java.util.LinkedList;
import java.util.Queue;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

public class ChatManagerListenerImpl implements ChatManagerListener {
    
    Queue<Chat> newChatReqs = new LinkedList<>();
    
    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        System.out.println("Chat created");
        
        System.out.println(chat);
        System.out.println(chat.getParticipant());
        // createdLocally is ignored, so chats this client starts are queued as well.
        newChatReqs.add(chat);
    }
    
    public Chat getNewChat() {
        return newChatReqs.poll();
    }
    
}
