package com.dalrator.mahogany;

import com.dalrator.buffer.LittleEndianBufferMgr;
import com.dalrator.mahoganyprotocol.ButtonState;
import com.dalrator.mahoganyprotocol.ClientNOP;
import com.dalrator.mahoganyprotocol.InformBSEMode;
import com.dalrator.mahoganyprotocol.InformBandwidth;
import com.dalrator.mahoganyprotocol.InformSleepMode;
import com.dalrator.mahoganyprotocol.MahoganyProtocol;
import com.dalrator.mahoganyprotocol.Region;
import com.dalrator.mahoganyprotocol.RegionOfInterest;
import com.dalrator.mahoganyprotocol.RequestRegion;
import com.dalrator.mahoganyprotocol.SequenceNumber;
import com.dalrator.mahoganyprotocol.SerialClientNOP;
import com.dalrator.mahoganyprotocol.SerialKeyPress;
import com.dalrator.mahoganyprotocol.SerialTakeWriteLock;
import com.dalrator.rdr.JavaOutStream;

import java.net.Inet4Address;
import java.net.Socket;
import java.util.Arrays;

/**
 * The video (Mahogany) channel. It holds the video socket; the messages are read by the
 * connection's receive loop and written through MessageSender, whose static senders these
 * methods call. Messages MessageSender has no sender for are filled here and sent with
 * MessageSender.sendMessage, under the same handshake and feature checks.
 */
public class VideoHandler extends BaseHandler {

    public VideoHandler( CConn cconn )
    {
        super( cconn );
    }

    /**
     * Besides the socket, the connection's streams and MessageSender's cached stream move to the
     * new socket, so a reconnect needs no other call. MessageSender's stream writes through send:
     * a write error closes this socket, and the receive loop then treats the link as lost instead
     * of MessageSender ending the session.
     */
    public void setConnection( Socket socket )
        throws Exception
    {
        super.setConnection( socket );
        m_cconn.setStreams( getInStream(), new JavaOutStream( socket.getOutputStream() ) {
            public void write( byte[] buf, int offset, int len )
            {
                // MessageSender writes from offset 0, which send takes as it is.
                send( offset == 0 ? buf : Arrays.copyOfRange( buf, offset, offset + len ), len );
            }
        }, null, null );
        MessageSender.setConnection( m_cconn );
    }

    /**
     * The 8-byte channel preamble: ClientNOP with the client's IPv4 address (zeros otherwise), or
     * the serial NOP for the console port in a serial session.
     */
    public void sendFirstMessage()
    {
        if( m_cconn.viewer.isSerial() ) {
            SerialClientNOP nop = SerialClientNOP.getInstance( new byte[4], m_cconn.viewer.getSerialPort() );
            LittleEndianBufferMgr buff = new LittleEndianBufferMgr( new byte[SerialClientNOP.BUF_SZ] );
            nop.writeBuffer( buff );
            send( buff.getBuffer(), buff.getOffset() );
            nop.recycle();
        } else {
            byte[] ip = new byte[4];
            if( m_socket.getLocalAddress() instanceof Inet4Address )
                ip = m_socket.getLocalAddress().getAddress();
            // The first getInstance fixes the address of the pooled NOP.
            ClientNOP.getInstance( ip );
            MessageSender.sendClientNOP();
        }
    }

    protected boolean canSend()
    {
        return m_cconn.isHandshakeComplete() && m_cconn.isVideoEnabled();
    }

    public void send( MahoganyProtocol msg )
    {
        MessageSender.sendMessage( msg );
    }

    public void buttonStateAtAbsolute( int x, int y, ButtonState[] b )
    {
        MessageSender.buttonStateAtAbsolute( (short)x, (short)y, b );
    }

    public void buttonStateAtRelative( int x, int y, ButtonState[] b )
    {
        MessageSender.buttonStateAtRelative( (short)x, (short)y, b );
    }

    public void clientAbsoluteMode( boolean value )
    {
        MessageSender.clientAbsoluteMode( value );
    }

    public void clientRelativeMode( boolean mouseAcceleration, boolean mouseHide )
    {
        MessageSender.clientRelativeMode( mouseAcceleration, mouseHide );
    }

    public void mouseMove( int x, int y )
    {
        MessageSender.mouseMove( (short)x, (short)y );
    }

    public void disconnectUser( byte userId )
    {
        MessageSender.disconnectUser( userId );
    }

    public void informHLevelCompressionOn( boolean on )
    {
        MessageSender.informHLevelCompressionOn( on );
    }

    public void invalidate( Region[] regions )
    {
        MessageSender.invalidate( regions );
    }

    public void requestKeyIndicators()
    {
        MessageSender.requestKeyIndicators();
    }

    public void requestPrimaryControl()
    {
        MessageSender.requestPrimaryControl();
    }

    public void requestVesaMode()
    {
        MessageSender.requestVesaMode();
    }

    public void sendTurnLMSon()
    {
        MessageSender.sendTurnLMSon();
    }

    public void sendTurnLMSoff()
    {
        MessageSender.sendTurnLMSoff();
    }

    public void informBandwidth( int bytesPerSec )
    {
        if( canSend() ) {
            InformBandwidth ib = InformBandwidth.getInstance();
            ib.setBandwidthLimit( bytesPerSec );
            MessageSender.sendMessage( ib );
            ib.recycle();
        }
    }

    public void informBSEMode( int mode )
    {
        if( canSend() ) {
            InformBSEMode ibm = InformBSEMode.getInstance();
            ibm.setBSEMode( mode );
            MessageSender.sendMessage( ibm );
            ibm.recycle();
        }
    }

    public void informSleepMode( boolean sleepMode )
    {
        if( canSend() ) {
            InformSleepMode ism = InformSleepMode.getInstance();
            ism.setSleepMode( sleepMode );
            MessageSender.sendMessage( ism );
            ism.recycle();
        }
    }

    /** -1,-1 is the whole screen, 0,0 none (iconified or storage only). */
    public void sendRegionOfInterest( long x, long y )
    {
        if( canSend() ) {
            RegionOfInterest roi = RegionOfInterest.getInstance();
            roi.setRegionX( x );
            roi.setRegionY( y );
            MessageSender.sendMessage( roi );
            roi.recycle();
        }
    }

    public void sendRequestRegion( long x, long y )
    {
        if( canSend() ) {
            RequestRegion rr = RequestRegion.getInstance();
            rr.setRegionX( x );
            rr.setRegionY( y );
            MessageSender.sendMessage( rr );
            rr.recycle();
        }
    }

    /** Acknowledges the sequence number of a BSE frame. */
    public void sequenceNumber( int seq )
    {
        if( canSend() ) {
            SequenceNumber sn = SequenceNumber.getInstance();
            sn.setSequenceNumber( seq );
            MessageSender.sendMessage( sn );
            sn.recycle();
        }
    }

    public void sendSerialKeyPress( char c, int modifiers, int reserved, boolean sendTyped )
    {
        if( m_cconn.isHandshakeComplete() ) {
            SerialKeyPress skp = SerialKeyPress.getInstance();
            skp.setKeyData( c, modifiers, reserved, sendTyped );
            MessageSender.sendMessage( skp );
            skp.recycle();
        }
    }

    public void sendSerialTakeWriteLock( int subCommand )
    {
        if( m_cconn.isHandshakeComplete() ) {
            SerialTakeWriteLock stwl = SerialTakeWriteLock.getInstance();
            stwl.setSubCommand( subCommand );
            MessageSender.sendMessage( stwl );
            stwl.recycle();
        }
    }
}
