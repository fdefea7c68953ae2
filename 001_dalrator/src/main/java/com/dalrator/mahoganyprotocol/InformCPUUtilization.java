package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** The class represents the Cpu Utilization Command. It carries CPU utilization
 *  info like Ssp ticks, Arm Ticks etc.
 */

public class InformCPUUtilization extends MahoganyProtocol
{
    /** The only object of the class. */
    protected static InformCPUUtilization s_protocol = null;
    /**
     * Used until a message is read. readBuffer then replaces both defaults with the received
     * values, even zero.
     */
    public static final int DEFAULT_CYCLE_TICKS = 500000000;
    public static final int DEFAULT_SSP_CYCLE_TICKS = 125000000;

    /**
     * Every counter is replaced on each readBuffer. Nothing accumulates across messages.
     */
    protected int m_SSPTicks = 0;
    protected int m_armTicks = 0;
    protected int m_cycleTicks = DEFAULT_CYCLE_TICKS;
    protected int m_networkTicks = 0;
    protected int m_SSPCycleTicks = DEFAULT_SSP_CYCLE_TICKS;
    protected int m_referenceTime = 0;

    /**
     * Constructor for the InformCPUUtilization.
     */
    protected InformCPUUtilization()
    {
    }

    /**
     * Returns the singleton instance of the class.
     *
     * @return InformCPUUtilization It returns the reference of the singleton private
     * instance of the class.
     */
    public static InformCPUUtilization  getInstance()
    {
        // Lazily created under the class lock, so all readers see the last message received.
        synchronized (InformCPUUtilization.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new InformCPUUtilization();
            }
            return s_protocol;
        }
    }

    /**
     * Does nothing because this protocol is a static singleton.
     */
    public void recycle()
    {
    }

    public int getId()
    {
        return 0xE5;
    }

    /**
     * Reads the information for the buffer.
     *
     * @param bufferMgr object from where the information has to be read
     */
    public void readBuffer(BufferMgr bufferMgr)
    {
        // Wire order is SSP, ARM, cycle, network, SSP cycle, reference time. Changing it swaps
        // values between fields.
        m_SSPTicks = bufferMgr.readInt();
        m_armTicks = bufferMgr.readInt();
        // A received zero overwrites the default. Callers dividing by these getters must handle
        // zero themselves.
        m_cycleTicks = bufferMgr.readInt();
        m_networkTicks = bufferMgr.readInt();
        m_SSPCycleTicks = bufferMgr.readInt();
        m_referenceTime = bufferMgr.readInt();
    }


    /**
     * Writes the information to the buffer.
     *
     * @param bufferMgr object to where the information has to be written
     */
    public void writeBuffer(BufferMgr bufferMgr)
    {
    }

    /**
     * Returns a string that contains all the sub commands with their values to which
     * this message relates to.
     *
     * @return String It returns a string that contains all the sub commands with their
     * values to which this message relates to.
     */
    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        ArrayList	params	= ArrayListStringBufferPool.getInstance();

        // Parameter order differs from wire order: network comes before cycle here, to match the
        // "inform.cpu.utilization" resource text.
        StringBuffer sspTicksHex = Helper.formatToHex(m_SSPTicks);
        params.add(sspTicksHex);

        StringBuffer armTicksHex = Helper.formatToHex(m_armTicks);
        params.add(armTicksHex);

        StringBuffer networkTicksHex = Helper.formatToHex(m_networkTicks);
        params.add(networkTicksHex);

        StringBuffer cycleTicksHex = Helper.formatToHex(m_cycleTicks);
        params.add(cycleTicksHex);

        StringBuffer sspCycleTicksHex = Helper.formatToHex(m_SSPCycleTicks);
        params.add(sspCycleTicksHex);

        StringBuffer referenceTimeHex = Helper.formatToHex(m_referenceTime);
        params.add(referenceTimeHex);

        String returnString =
            resMgr.getResourceString("inform.cpu.utilization", params);

        // All formatting is finished, so the order of recycling does not matter.
        StringBufferPool.recycle(referenceTimeHex);
        StringBufferPool.recycle(sspCycleTicksHex);
        StringBufferPool.recycle(cycleTicksHex);
        StringBufferPool.recycle(networkTicksHex);
        StringBufferPool.recycle(armTicksHex);
        StringBufferPool.recycle(sspTicksHex);
        ArrayListStringBufferPool.recycle(params);
        return returnString;
    }


    public int getSSPTicks()
    {
        return m_SSPTicks;
    }

    public int getArmTicks()
    {
        return m_armTicks;
    }

    public int getNetworkTicks()
    {
        return m_networkTicks;
    }

    public int getCycleTicks()
    {
        return m_cycleTicks;
    }

    public int getSSPCycleTicks()
    {
        return m_SSPCycleTicks;
    }

    public int getReferenceTime()
    {
        return m_referenceTime;
    }
}
