// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.exceptions;


public class CommandSyntaxException extends Exception {
    protected CommandSyntaxException() {
    }
}
