// Stand-in for the native-wrapper library's translation of Windows key messages into AWT key events.
package com.jniwrapper.win32;

import java.awt.Component;
import java.awt.event.KeyEvent;

public class bb
{
    public static KeyEvent a(Component source, Msg msg)
    {
        int type = (int)msg.getMessage().getValue();
        int key = (int)msg.getWParam();
        // WM_KEYDOWN, WM_SYSKEYDOWN
        if ((type == 0x100) || (type == 0x104))
        {
            return new KeyEvent(source, KeyEvent.KEY_PRESSED, msg.getTime(), 0, key, KeyEvent.CHAR_UNDEFINED);
        }
        // WM_KEYUP, WM_SYSKEYUP
        if ((type == 0x101) || (type == 0x105))
        {
            return new KeyEvent(source, KeyEvent.KEY_RELEASED, msg.getTime(), 0, key, KeyEvent.CHAR_UNDEFINED);
        }
        // WM_CHAR, WM_SYSCHAR and the dead characters carry a character in wParam
        return new KeyEvent(source, KeyEvent.KEY_TYPED, msg.getTime(), 0, KeyEvent.VK_UNDEFINED, (char)key);
    }
}
