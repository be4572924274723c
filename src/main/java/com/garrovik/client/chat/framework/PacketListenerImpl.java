/*
 * Handles packets passed in by a group room: errors and subscription requests are printed, and
 * each message is queued as "sender: body" for getLastMessage, which returns the oldest or null.
 * The sender of every packet is printed last.
 */
package com.garrovik.client.chat.framework;

import java.util.LinkedList;
import java.util.Queue;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class PacketListenerImpl implements PacketListener {
    
    Queue<String> messageQueue = new LinkedList<>();

    public String getLastMessage() {
        return messageQueue.poll();
    }

    @Override
    public void processPacket(Packet packet) {
        // An error is only printed; the packet still goes through the checks below.
        if (packet.getError() != null) {
            System.out.println("Error:" + packet.getError());
        }
        if (packet instanceof Presence) {
            Presence presencePacket = (Presence) packet;
            if (presencePacket.getType().equals(Presence.Type.subscribe)) {
                // Subscribe request
                System.out.println("Subscription request");
            }
        }
        if (packet instanceof Message) {
            Message msg = (Message) packet;
            String body = msg.getBody();
            String from = msg.getFrom();
            System.out.println(from + body);
            // A missing body is queued as "sender: null" through string concatenation.
            messageQueue.add(from + ": " + body);
        }


        System.out.println(packet.getFrom());
    }
}
