/*
 * Keeps an ordered, growable sequence of parsed Command objects that CommandXmlHandler fills while
 * parsing and CommandLoader walks by index. Lookups that are empty or out of range return null
 * instead of throwing, and the size is zero until something is added.
 */
package com.lanretro.enterprise.mobile.security.command;

import com.lanretro.enterprise.mobile.security.command2.Command;

import java.util.LinkedList;

/**
 * The list of commands.
 * 
 */
public final class CommandList {

    /**
     * Raw list, so elements come back as Object and getCommand casts them to Command. The
     * constructor always assigns it, so the null checks below only matter if that assignment is
     * removed.
     */
    private LinkedList commands = null;

    /**
     * Create an instance of <code>CommandList</code>
     * 
     */
    public CommandList() {
        this.commands = new LinkedList();
    }

    /**
     * Get the size of the <code>CommandList</code> object
     * 
     * @return the size of the <code>CommandList</code> object
     */
    public int getSize() {
        if ((commands == null) || commands.isEmpty()) {
            return 0;
        }
        return commands.size();
    }

    /**
     * Get the <code>Command</code> object at a specific place
     * 
     * @param index
     *            the place index of the <code>Command</code> object
     * @return the <code>Command</code> object
     */
    public Command getCommand(int index) {
        // The index must lie in 0..size-1. With 3 commands, an index of 3 or -1 gives null, and
        // callers must handle that.
        if ((commands == null) || commands.isEmpty() || (index < 0) || (index >= commands.size())) {
            return null;
        }

        return (Command) commands.get(index);
    }

    /**
     * Add a <code>Command</code> object to the list
     * 
     * @param cmd
     *            the <code>Command</code> object that will be add to the list
     */
    public void addCommand(Command cmd) {
        if (commands != null) {
            commands.add(cmd);
        }
    }
}
