/*
 * Tracks whether the contact roster has changed and reports a contact's presence as text. Each of
 * the four roster callbacks (entries added, updated, deleted, presence changed) sets a single
 * dirty flag. Readers check that flag with isDirty and clear it with setDirty(false).
 */
package com.garrovik.client.chat.framework;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class RosterListenerImpl implements RosterListener {

    Roster roster;

    // Starts dirty so that the first poll lists the roster.
    volatile boolean dirty = true;

    public RosterListenerImpl(Roster roster) {
        this.roster = roster;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * @return the status text the user last sent with its presence, or "offline"
     */
    public String getPresence(String user) {
        // Unlike the status text, the presence's availability is always checked, so an unavailable
        // contact reads as "offline" whatever status it sent.
        Presence presence = roster.getPresence(user);
        if (!presence.isAvailable()) {
            return "offline";
        }
        String status = presence.getStatus();
        // With no status text the presence type's name is used, so a plain available presence
        // reads "available", the text the roster tests expect.
        return status == null ? presence.getType().toString() : status;
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
        // The roster delivers these callbacks on its own thread while other threads poll isDirty;
        // volatile makes the write visible to them.
        dirty = true;
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        dirty = true;
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        dirty = true;
    }

    @Override
    public void presenceChanged(Presence presence) {
        dirty = true;
    }
}
