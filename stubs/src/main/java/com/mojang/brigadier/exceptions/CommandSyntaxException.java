// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.exceptions;


public class CommandSyntaxException extends Exception {
    /** Host-side: a parse or command error with the text shown to the player. */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
