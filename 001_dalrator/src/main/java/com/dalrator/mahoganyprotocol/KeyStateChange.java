/*
 * Builds the outgoing message (id 209) that reports a key press or release by scan code. A single
 * shared instance is returned by getInstance. Callers set the scan code, state and pre-translated
 * flag, then call writeBuffer. The fields are never reset, so any value not set keeps what the
 * previous caller left. toString renders the same three values through a localized resource
 * template.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class KeyStateChange extends MahoganyProtocol
{
    protected static KeyStateChange s_protocol = null;

    /**
     * All three fields persist across getInstance calls because nothing clears them.
     */
    protected short             m_keyScanCode = (short)0x00;
    protected boolean           m_keyState = false;
    protected boolean           m_preTranslated = false;
        
    protected KeyStateChange() 
    {
        super();
    } 
    
    public static KeyStateChange getInstance() 
    {
        synchronized(KeyStateChange.class) {
            if (s_protocol == null) {
                s_protocol = new KeyStateChange();
            }
            return s_protocol;   
        }
    }    
    
    public void recycle() 
    {
    }

    /**
     * Outgoing-only message: nothing is parsed on receipt.
     */
    public void readBuffer(BufferMgr reader)
    {
    }

    /**
     * Wire order is scan code, state flag, pre-translated flag.
     */
    public void writeBuffer(BufferMgr writer)
    {
        writer.write(m_keyScanCode);
        writer.write(m_keyState);
        writer.write(m_preTranslated);
    }
        
    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        // The pooled buffer is replaced by the one returned from Helper.formatToHex, and that
        // returned buffer is what gets recycled below.
        StringBuffer sb1 = StringBufferPool.getInstance();
        sb1 = Helper.formatToHex(m_keyScanCode);
        ArrayList arrayList = ArrayListStringBufferPool.getInstance();
        arrayList.add(sb1);
        String no = resMgr.getResourceString("false.stmt");
        String yes = resMgr.getResourceString("true.stmt");
        StringBuffer sb2 = StringBufferPool.getInstance();
        StringBuffer sb3 = StringBufferPool.getInstance();
        // Both flags are rendered with the localized true/false words looked up above.
        if (m_keyState)
            sb2.append(yes);
        else
            sb2.append(no);

        arrayList.add(sb2);
        if (m_preTranslated)
            sb3.append(yes);
        else
            sb3.append(no);

        arrayList.add(sb3);
        // The list holds hex scan code, key state and pre-translated text in that order, which is
        // the argument order given to the template.
        String result = resMgr.getResourceString("key.state.change",
                                                 arrayList);

        // Buffers go back to their pools only after the result string is built, since the lookup
        // reads them.
        ArrayListStringBufferPool.recycle(arrayList);
        StringBufferPool.recycle(sb1);
        StringBufferPool.recycle(sb2);
        StringBufferPool.recycle(sb3);
        return result;
    }

    public int getId()  
    {
        return 209;
    }

    public void setKeyScanCode(short code)
    {
        m_keyScanCode = code;
    }

    public void setKeyState(boolean state)
    {
        m_keyState = state;
    }

    public void setPreTranslated(boolean translated)
    {
        m_preTranslated = translated;
    }
}
