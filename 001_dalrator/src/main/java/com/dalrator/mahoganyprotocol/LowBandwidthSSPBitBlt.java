/*
 * Variant of SSPBitBlt with message id 224. Its fields and parsing come unchanged from the parent
 * class, and this class replaces only the id and the text description. getInstance returns a
 * single shared instance typed as the parent. toString turns the compressed and uncompressed
 * lengths, the rectangle edges and the sequence number into text and passes them to a localized
 * template.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class LowBandwidthSSPBitBlt extends SSPBitBlt
{
    protected static LowBandwidthSSPBitBlt s_protocol = null;

    protected LowBandwidthSSPBitBlt() 
    {
        super();
    } 
    
    /**
     * Declared to return SSPBitBlt so callers can treat it like the parent message.
     */
    public static SSPBitBlt getInstance() 
    {
        synchronized(LowBandwidthSSPBitBlt.class) {
            if (s_protocol == null) {
                s_protocol = new LowBandwidthSSPBitBlt();
            }
            return s_protocol;   
        }
    }    

    public int getId() 
    {
        return 224;
    }

    public String toString() 
    {
        // Seven arguments are added in the order compressed length, uncompressed length, top,
        // left, bottom, right, hex sequence number, and that is the order the template receives.
        ResourceMgr resMgr = ResourceMgr.getInstance();
        ArrayList arrayList = ArrayListStringBufferPool.getInstance();
        StringBuffer sb1 = Helper.valueOf(m_compressedLength);
        arrayList.add(sb1);

        StringBuffer sb2 = Helper.valueOf(m_uncompressedLength);
        arrayList.add(sb2);

        StringBuffer sb3 = Helper.valueOf(m_top);
        arrayList.add(sb3);
        StringBuffer sb4 = Helper.valueOf(m_left);
        arrayList.add(sb4);
        StringBuffer sb5 = Helper.valueOf(m_bottom);
        arrayList.add(sb5);
        StringBuffer sb6 = Helper.valueOf(m_right);
        arrayList.add(sb6);
        StringBuffer sb7 = Helper.formatToHex(m_sequenceNumber);
        arrayList.add(sb7);
        String result = 
            resMgr.getResourceString("low.bandwidth.ssp.bit.blt", arrayList);

        // Each buffer from Helper.valueOf or Helper.formatToHex is handed back to StringBufferPool
        // once the lookup has produced the result string.
        StringBufferPool.recycle(sb7);
        StringBufferPool.recycle(sb6);
        StringBufferPool.recycle(sb5);
        StringBufferPool.recycle(sb4);
        StringBufferPool.recycle(sb3);
        StringBufferPool.recycle(sb2);
        StringBufferPool.recycle(sb1);
        ArrayListStringBufferPool.recycle(arrayList);
        return result;
    }
}
