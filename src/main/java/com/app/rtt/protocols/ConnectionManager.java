package com.app.rtt.protocols;

import android.content.Context;
import android.os.BatteryManager;

import com.app.rtt.location.LocationData;
import com.lib.logger.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wraps a single TCP connection to a tracking server, plus helpers shared by the protocol
 * subclasses. An instance is not thread-safe: the socket and stream fields are replaced on every
 * open.
 */
public class ConnectionManager {

    private static final String Tag = ConnectionManager.class.getSimpleName();

    //Protocols list
    public static final int WIALON = 0;
    public static final int MT60 = 1;
    public static final int TK102 = 2;
    public static final int GL200 = 3;

    private Socket socket;
    private DataInputStream dataInputStream;
    private DataOutputStream dataOutputStream;
    private final String server;
    private final int port;

    public ConnectionManager(String server, int port)
    {
        this.server = server;
        this.port = port;
    }

    /**
     * Connects with a 10 second timeout. Returns null on any IOException; the streams from an
     * earlier call may still be set.
     */
    public Socket openConnection(){

        try {
            Logger.i(Tag, "Open socket connection. Server: " + this.server + ", port: " + this.port, true);

            socket = new Socket();

            // A name lookup failure (UnknownHostException) is an IOException, so it also ends with
            // null.
            InetSocketAddress socketAddress = new InetSocketAddress(	InetAddress.getByName(this.server), port);

            socket.connect(socketAddress, 10000);

            dataOutputStream = new DataOutputStream(socket.getOutputStream());

            dataInputStream = new DataInputStream(socket.getInputStream());

        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(Tag, "Socket connection error. Server: " + this.server + ", port: " + this.port + "error: " + e.getMessage(), true);
            socket = null;
        }

        return socket;
    }

    /**
     * Returns false when the connection was never opened or the payload is null. It does not
     * flush.
     */
    public boolean writeData(byte[] data){

        boolean result = false;

        try {
            Logger.i(Tag, "Write data to socket", true);
            if(dataOutputStream != null && data != null) {
                dataOutputStream.write(data);
                result = true;
            }
            else
                result = false;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(Tag, "Socket data write error " + e.getMessage(), true);
        }

        return result;
    }

    /**
     * Polls up to 3 times at 1 second intervals and reads once when bytes are available. Returns
     * "" if nothing arrives within about 3 seconds.
     */
    public String readData(){
        Logger.i(Tag, "Read data from socket", true);

        String result = "";

        if(dataInputStream != null) {
            byte[] buffer = new byte[1024];
            int read = -1;
            int avl = -1;

            for (int i = 0; i < 3; i++) {
                Logger.i(Tag, "Wait for server answer", true);

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Logger.e(Tag, "", e, true);
                }

                try {
                    avl = dataInputStream.available();
                } catch (IOException e) {
                    Logger.e(Tag, "", e, true);
                }

                if (avl > 0) {

                    try {
                        read = dataInputStream.read(buffer);
                    } catch (IOException e) {
                        Logger.e(Tag, "", e, true);
                        read = 0;
                    }

                    if (read > 0) {
                        // Only the bytes read are decoded, and the result is cut at the first
                        // CRLF.
                        result = new String(buffer, 0, read, StandardCharsets.UTF_8);
                        int index = result.indexOf("\r\n");
                        if (index > 0) {
                            result = result.substring(0, index);
                        }
                    } else {
                        // A read of -1 means the server closed the stream, so the connection is
                        // torn down.
                        if (read == -1) {
                            closeConnection();
                            socket = null;
                        }
                    }
                    Logger.i(Tag, result.trim() , false);
                    break;
                }
            }
        }

        return result;
    }

    public void closeConnection(){
        if(socket != null) {
            try {
                Logger.i(Tag, "Close socket connection", true);
                if (dataOutputStream != null) {
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
                if (dataInputStream != null)
                    dataInputStream.close();
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(Tag, "Close socket connection error " + e.getMessage(), true);
            }
        }
    }


    /**
     * Estimates HDOP as accuracy in metres divided by 8, rounded up to 2 decimals; for example, 10
     * m gives 1.25. Returns "NA" when the location has no accuracy.
     */
    protected String getHDOP(LocationData locationData){

        String rst_hdop = "NA";

        if (locationData.getLocation().hasAccuracy()) {
            double hdop = 0;
            try {
                hdop = new BigDecimal(locationData.getLocation().getAccuracy() / 8.0).setScale(2,RoundingMode.UP).doubleValue();
            } catch (NumberFormatException e) {
                Logger.e(Tag, "getHDOP", e, true);
            } catch (NullPointerException e) {
                Logger.e(Tag, "getHDOP", e, true);
            }
            rst_hdop = String.valueOf(hdop);
        }

        return rst_hdop;
    }

    /** Writes the packet and returns the server's answer without its NUL padding, or "write error". */
    protected String exchange(byte[] packet) {
        return writeData(packet) ? readData().replace("\u0000", "").trim() : "write error";
    }

    /** The time in UTC in the protocol's pattern. */
    protected static String formatUtc(String pattern, long time) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(time);
    }

    /** The battery level in percent, 0 when unknown. */
    protected static int getBatteryPercentage(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm != null ? Math.max(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), 0) : 0;
    }



}
