/*
 * Wraps a Smack XMPP connection for a client that polls for activity. init connects, logs in, can
 * register a new account when login fails, and attaches listeners for incoming chats and roster
 * changes. One-to-one chats are kept in activeChats, keyed by participant, and group rooms in
 * activeMUCs, keyed by room name; sendIM and endChat check the first map and then the second, and
 * receiveIM drains chats before rooms. Incoming traffic is buffered by listener objects and
 * collected by the caller through lookForNewChats and receiveIM, which return null when nothing is
 * waiting. The other methods use the connection, roster and account manager that init sets up, so
 * init must run first.
 */
package com.garrovik.client.chat.framework;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatFramework {

    /**
     * Server host and port for any connection this class builds; init uses it only when no
     * connection was supplied through setConnection.
     */
    ConnectionConfiguration config = new ConnectionConfiguration("chat.example", 5222);

    XMPPConnection connection = null;
    MessageListener messageListener = new MessageListenerImpl();
    // Participant , chat
    Map<String, Chat> activeChats = new HashMap<>();
    /**
     * Rooms are keyed by the bare name given to joinMuChat, without the conference domain that is
     * appended when joining.
     */
    Map<String, MultiUserChat> activeMUCs = new HashMap<>();

    Roster roster = null;

    RosterListenerImpl rosterListener = null;

    String userName = null;
    String password = null;

    AccountManager accountManager = null;

    /**
     * init registers a new account after a failed login only when this is true; it starts false.
     */
    boolean accountCreation = false;

    /**
     * Room most recently joined; lookForNewChats returns it once and then clears it.
     */
    String newMuChat = null;

    public XMPPConnection getConnection() {
        return connection;
    }

    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }
    
    /**
     * Queues chats opened by other users until lookForNewChats takes them.
     */
    ChatManagerListenerImpl chatManagerListener = new ChatManagerListenerImpl();

    /**
     * Connects to the chat server for the user provided.
     *
     * @return true if logged in successfully; false otherwise
     *
     */
    public boolean init(String userName, String password, boolean createIfPossible, Map<String, String> map) {

        this.userName = userName;
        this.password = password;

        try {
            // An existing connection is reused, so repeated init calls share one session;
            // DEBUG_ENABLED is static and affects every XMPPConnection.
            if (connection == null) {
                connection = new XMPPConnection(config); // Build a connection to the chat server
                XMPPConnection.DEBUG_ENABLED = true;
            }

            // The account manager is taken right after connecting, so it is already available if
            // the login below fails and an account has to be registered.
            if (!connection.isConnected()) {
                connection.connect();
                accountManager = connection.getAccountManager();
            }
            // Already logged in: return early so the listeners below are not registered a second
            // time.
            if (connection.isAuthenticated()) {
                return true;
            }
            connection.login(userName, password); // Log into the server

            // Listeners are attached only after login returns; a failed login throws and skips
            // them.
            connection.getChatManager().addChatListener(chatManagerListener);
            roster = connection.getRoster();
            // accept_all makes the roster approve incoming subscription requests without asking.
            roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            rosterListener = new RosterListenerImpl(roster);
            roster.addRosterListener(rosterListener);
            System.out.println("I am " + this.userName);

        } catch (XMPPException ex) {
            // Registration is tried only when the error text contains "authentication failed", the
            // caller allows it and the server supports account creation; createAccount logs in by
            // itself, so success here ends with init returning true.
            if (ex.getLocalizedMessage().contains("authentication failed") && createIfPossible
                    && accountManager.supportsAccountCreation()) {
                boolean created = false;
                if (accountCreation) {
                    created = createAccount(userName, password, map);
                }
                if (!created) {
                    return false;
                }
            } else {
                ex.printStackTrace();
                return false;
            }

        } catch (Exception e) {
            // Any non-XMPP failure is reported as false without being printed.
            return false;
        }
        return true;
    }

    private boolean createAccount(String userName, String password, Map<String, String> map) {
        if (!connection.isConnected()) {
            try {
                connection.connect();
            } catch (XMPPException ex) {
                ex.printStackTrace();
            }
        }
        System.out.println(accountManager.getAccountInstructions());
        System.out.println("Create New user:" + userName);

        try {
            // A null attribute map is replaced with an empty one before it is passed to the
            // account manager.
            if (map == null) {
                map = new HashMap<>();
            }
            accountManager.createAccount(userName, password, map);
            System.out.println("Account Created.");
            // After registering, the session is closed and reopened with a two-second pause, then
            // the new user logs in.
            connection.disconnect();
            Thread.sleep(2000);
            connection.connect();
            connection.login(userName, password);
            return true;
        } catch (XMPPException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Any status other than the literal "offline" is sent as an available presence with priority
     * 10 and that text as status; status must not be null, since equals is called on it.
     */
    public void sendPresence(String status) {
        Presence presence = new Presence(Presence.Type.available, status, 10, Presence.Mode.available);
        if (status.equals("offline")) {
            presence.setType(Presence.Type.unavailable);
            presence.setMode(Presence.Mode.away);
        }
        connection.sendPacket(presence);
    }

    /**
     * Sends two packets: a request for the user's presence, then approval for the user to see
     * ours.
     */
    public void subscribe(String user) {
        Presence presence = new Presence(Presence.Type.subscribe, "available", 10, Presence.Mode.available);
        presence.setTo(user);
        connection.sendPacket(presence);
        presence = new Presence(Presence.Type.subscribed);
        presence.setTo(user);
        connection.sendPacket(presence);

    }

    /**
     * Mirrors subscribe, withdrawing the request and the approval in two packets.
     */
    public void unSubscribe(String user) {
        Presence presence = new Presence(Presence.Type.unsubscribe, "available", 10, Presence.Mode.available);
        presence.setTo(user);
        connection.sendPacket(presence);
        presence = new Presence(Presence.Type.unsubscribed);
        presence.setTo(user);
        connection.sendPacket(presence);
    }

    /**
     * Replaces any stored chat for the user with a new one that has its own listener, and stores
     * it only after "Invitation" is sent. If createChat gives null, the name is joined as a room
     * instead, yet false is returned.
     */
    public boolean inviteToChat(String user) {
        if (activeChats.containsKey(user)) {
            activeChats.remove(user);
        }
        // receiveIM reads replies through the listeners attached to each chat, so every chat gets
        // its own MessageListenerImpl.
        MessageListenerImpl mli = new MessageListenerImpl();
        Chat chat = connection.getChatManager().createChat(user, mli);
        if (chat != null) {
            chat.addMessageListener(mli);
            try {
                chat.sendMessage("Invitation");
            } catch (XMPPException ex) {
                ex.printStackTrace();
                return false;
            }
            activeChats.put(user, chat);
            return true;
        }
        joinMuChat(user);
        return false;
    }

    /**
     * The room name is qualified with the conference domain and joined with the login name as
     * nickname. It is put in activeMUCs before joining, so it stays there when join throws.
     * Setting newMuChat lets lookForNewChats report the room once.
     */
    public boolean joinMuChat(String room) {
        if (activeMUCs.containsKey(room)) {
            activeMUCs.remove(room);
        }
        MultiUserChat muc = new MultiUserChat(connection, room + "@conference.chat.example");
        if (muc != null) {
            activeMUCs.put(room, muc);
            try {
                muc.join(userName);
                newMuChat = room;
                PacketListenerImpl pli = new PacketListenerImpl();
                muc.addMessageListener(pli);
            } catch (XMPPException ex) {
                ex.printStackTrace();
                return false;
            }

        }

        return true;
    }

    /**
     * Sends a farewell before forgetting the chat or room; a failed send is only printed and the
     * entry is still removed. Returns true even for names found in neither map.
     */
    public boolean endChat(String user) {
        if (activeChats.containsKey(user)) {
            try {
                activeChats.get(user).sendMessage("Closed the chat.");
            } catch (XMPPException ex) {
                ex.printStackTrace();
            }
            activeChats.remove(user);
        } else if (activeMUCs.containsKey(user)) {
            try {
                activeMUCs.get(user).sendMessage("went away.");
            } catch (XMPPException ex) {
                ex.printStackTrace();
            }
            activeMUCs.remove(user);
        }
        return true;
    }

    /**
     * Uses the account manager taken when init connected; returns false when the server rejects
     * the change.
     */
    public boolean changePassword(String newPassword) {
        try {
            accountManager.changePassword(newPassword);
            return true;
        } catch (XMPPException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A one-to-one chat stored under the name takes precedence; the room map is checked only when
     * there is none.
     */
    public boolean sendIM(String user, String message) {
        Chat userChat = activeChats.get(user);
        if (userChat == null) {
            MultiUserChat muc = activeMUCs.get(user);
            if (muc == null) {
                return false;
            } else {
                try {
                    muc.sendMessage(message);
                    System.out.println("Sending Message" + message);
                    return true;
                } catch (XMPPException ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
        } else {

            try {
                userChat.sendMessage(message);
                System.out.println("Sending Message" + message);
                return true;
            } catch (XMPPException ex) {
                ex.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns at most one message per call, formatted as "<from>name</from><string>text</string>",
     * checking chats first and then rooms, in each map's iteration order. For a room, the sender
     * address is put directly before the text with no separator, so sender "r/bob" and body "hi"
     * give "<string>r/bobhi</string>". Returns null when nothing is waiting.
     */
    public String receiveIM() {
        Set<Map.Entry<String, Chat>> chatSet = activeChats.entrySet();
        Iterator<Map.Entry<String, Chat>> chatItr = chatSet.iterator();
        while (chatItr.hasNext()) {
            Map.Entry<String, Chat> userChat = chatItr.next();
            String user = userChat.getKey();
            // Collect messagelistener
            for (MessageListener listener : userChat.getValue().getListeners()) {
                // Assume this collection will have one object each.
                String message = ((MessageListenerImpl) listener).getLatestMessage();
                // Null means this listener's queue is empty, so the search moves on to the next
                // listener, then the next chat.
                if (message != null && !"".equals(message)) {
                    System.out.println("Received a message:::" + message + "  I am " + userName);
                    return "<from>" + user + "</from>" + "<string>" + message + "</string>";
                }
            }
        }
        Set<Map.Entry<String, MultiUserChat>> chatMUCSet = activeMUCs.entrySet();
        Iterator<Map.Entry<String, MultiUserChat>> chatMUCItr = chatMUCSet.iterator();
        while (chatMUCItr.hasNext()) {
            Map.Entry<String, MultiUserChat> userChat = chatMUCItr.next();
            String user = userChat.getKey();

            // pollMessage returns at once, giving null when the room has no queued message.
            Message msg = userChat.getValue().pollMessage();
            if (msg != null) {
                String message = msg.getBody();
                if (message != null && !"".equals(message)) {
                    System.out.println("Received a message:::" + message + "  I am " + userName);
                    return "<from>" + user + "</from>" + "<string>" + msg.getFrom() + message + "</string>";
                }
            }

        }

        return null;
    }

    /**
     * Reports at most one new conversation per call, and a chat opened by another user comes
     * before a newly joined room. A new chat gets a listener and is stored under its participant
     * before an empty message is sent; if that send fails, null is returned but the chat stays
     * stored.
     */
    public String lookForNewChats() {
        Chat newChat = chatManagerListener.getNewChat();
        if (newChat == null) {
            if (newMuChat != null) {
                String room = newMuChat;
                newMuChat = null;
                return room;
            }
            return null;
        } else {
            newChat.addMessageListener(new MessageListenerImpl());
            String participant = newChat.getParticipant();
            activeChats.put(participant, newChat);
            System.out.println("New chat created:" + newChat);
            System.out.println(participant + "with me=" + userName);
            try {
                newChat.sendMessage("");
                return participant;
            } catch (XMPPException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reloads the roster field from the connection on each call.
     */
    public Collection<RosterEntry> getRosterItems() {
        roster = connection.getRoster();
        return roster.getEntries();
    }

    /**
     * Adds a roster listener if init did not; this needs the roster field, which is set by a
     * successful login or by getRosterItems.
     */
    public String getPresence(String user) {
        if (rosterListener == null) {
            rosterListener = new RosterListenerImpl(roster);
            roster.addRosterListener(rosterListener);
        }
        return rosterListener.getPresence(user);
    }

    /**
     * With no listener, the roster is reported as unchanged.
     */
    public boolean isRosterDirty() {
        if (rosterListener != null) {
            return rosterListener.isDirty();
        }
        return false;
    }

    public void setRosterDirty(boolean dirty) {
        if (rosterListener != null) {
            rosterListener.setDirty(dirty);
        }
    }

    /**
     * Returns the live map, so changes made by callers affect lookups in sendIM, receiveIM and
     * endChat.
     */
    public Map<String, MultiUserChat> getMucs() {
        return activeMUCs;
    }

    /**
     * The chat and room maps are left as they are after disconnecting.
     */
    public boolean logout() {
        connection.disconnect();
        return true;
    }

}
