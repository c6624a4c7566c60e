// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package com.mojang.logging;

import org.slf4j.Logger;

public class LogUtils {
    protected LogUtils() {
    }

    public static Logger getLogger() {
        return null;
    }
}
