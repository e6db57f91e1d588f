/*
 * Connects to a fixed network address over TCP and moves raw command and reply bytes through the
 * socket's data streams for the shared SMBLDevice contract. connect must succeed before
 * writeBytes, readBytes or hasReadData can do useful work, because connect creates the socket and
 * both streams. closeDevice closes the socket, and both streams with it. Failures are logged and
 * turned into return values rather than thrown: not-connected from connect, and 0 from writeBytes
 * and readBytes.
 */
package com.welsano;

import android.util.Log;

import com.welsano.enums.ConnectionType;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.SMBL_DEVICE_STATE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

//////////////////////////////////////////////////////////////////////////////////////////
//
// SMBL TCP Device 처리하기 위함
//////////////////////////////////////////////////////////////////////////////////////////
public class SMBLTCPDevice extends SMBLDevice {
    /**
     * Public and mutable; getAckTimeoutMS returns whatever it holds at the time of the call, which
     * is 100 ms unless changed.
     */
    public int ACK_CMD_TIMEOUT_MS = 100;
    /**
     * The remote end is fixed by these constants, and connect takes no address. The system
     * properties kdtesla.tcp_host and kdtesla.tcp_port replace them (runs and tests point them at
     * this machine).
     */
    public static final int portnum = Integer.getInteger("kdtesla.tcp_port", 9099);
    public static final String ipaddr = System.getProperty("kdtesla.tcp_host", "192.168.10.145");
    private DataInputStream networkReader;        // here is where we read the data
    private DataOutputStream networkWriter;
    public Socket socket;

    public SMBLTCPDevice() {

    }

    @Override
    public InterfaceType getDeviceType() {
        return InterfaceType.TCP;
    }

    @Override
    public int getAckTimeoutMS() {
        return ACK_CMD_TIMEOUT_MS;
    }

    @Override
    public ConnectionType getDeviceConnectType() {
        return ConnectionType.WIFI;
    }

    /**
     * Each call makes a new Socket with 8 KB send and receive buffers and allows three seconds to
     * connect. The state becomes connected only after both streams exist, and on any IOException
     * the streams from an earlier call are left in place.
     */
    @Override
    public int connect() {
        int connectstate = SMBL_DEVICE_STATE.DEVICE_NOT_CONNECT._state;
        InetSocketAddress socketaddr = new InetSocketAddress(ipaddr, portnum);
        socket = new Socket();
        try {
            socket.setSendBufferSize(8192);
            socket.setReceiveBufferSize(8192);
            socket.connect(socketaddr, 3000);
            networkWriter = new DataOutputStream(socket.getOutputStream());
            networkReader = new DataInputStream(socket.getInputStream());
            connectstate = SMBL_DEVICE_STATE.DEVICE_CONNECTED._state;
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
            Log.e("kbm", "tcp connect error +++++++=" + e);
        }
        return connectstate;


    }

    @Override
    public void setDisconnect() {

    }

    @Override
    public void closeDevice() {
        // Closing the socket closes its streams too.
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.e("kbm", "tcp close error +++++++=" + e);
        }
    }

    /**
     * When connect never succeeded the writer is null, and the resulting exception is caught here
     * as well.
     */
    @Override
    public int writeBytes(byte[] commandmsg, int length, I2C_IoTimeEventDesc IoTimeEventBuffer) {
        try {
            networkWriter.write(commandmsg, 0, length);
            networkWriter.flush();
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            Log.e("kbm", "tcp writebuffs error-----------=");
            // Nothing is reported sent when the write threw.
            return 0;
        }
        return length;
    }

    /**
     * Returns the bytes already available, up to length, which may be fewer than asked for, or -1
     * at end of stream. Returns 0 when the read throws, including when connect never succeeded and
     * the reader is null.
     */
    @Override
    public int readBytes(byte[] data, int length) {
        int readsize = 0;
        try {
            readsize = networkReader.read(data, 0, length);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return readsize;
    }

    /**
     * An interrupt ends the sleep early and is swallowed.
     */
    @Override
    public void waitReadData(int millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (Exception e) {

        }
    }

    @Override
    public String getDeviceName() {
        return "Remote sensors vis Network";
    }

    /**
     * available() counts only bytes already buffered, so false means nothing is waiting right now,
     * not that the link is closed.
     */
    @Override
    public boolean hasReadData() {
        try {
            return networkReader != null && networkReader.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public SMBLMessageSimple getSimpleMsg() {
        return null;
    }
}
