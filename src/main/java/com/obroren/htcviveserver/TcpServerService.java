package com.obroren.htcviveserver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obroren.htcviveserver.connection.Server;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;

/**
 * Static API to start, stop and configure the streaming server.
 * It has API methods which end user (UI thread) can use.
 **/

public abstract class TcpServerService{
    private static final String TAG = "HVD_TSSJ";

    private static int DEFAULT_PORT = 4444;
    private static int selfPort = DEFAULT_PORT;
    private static boolean alreadyRunning = false;
    private static Context tcpContext = null;

    private static Server masterSrvrObj = null;
    static String[] key_list = {"KEY_PLACEHOLDER_01", "KEY_PLACEHOLDER_02", "KEY_PLACEHOLDER_03", "KEY_PLACEHOLDER_04",
                                "KEY_PLACEHOLDER_05","KEY_PLACEHOLDER_06","KEY_PLACEHOLDER_07", "KEY_PLACEHOLDER_08",
                                "KEY_PLACEHOLDER_09","KEY_PLACEHOLDER_10"};
    static HashSet<String> mHashSet = new HashSet<String>(Arrays.asList(key_list));

    //////////// API FUNCTION

    /** The main interface function to begin server on Port
     * Other Methods should invoked when this method succeeds returning TRUE
     * @param Port     port number of server
     * @param context     android Context
     * @return      TRUE for success, FALSE if the server is already running
     */
    public static boolean StartServer(int Port, Context context){
        Log.d("HVD_TSSJ", "version no : 3.67");
        tcpContext = context;

        if (alreadyRunning) {
            return false;
        }
        setSelfPort(Port);
        StartTcpServer();
        alreadyRunning = true;
        return true;

    }

    /** Function to fetch self port number (Server Port),
     * can be invoked to fetch already set port number
     * @return      port number of server
     */
    public static int getSelfPort(){

        return selfPort;
    }

    /** Function to set self port number (Server Port)
     * @param   port_num           number to be set
     */
    public static void setSelfPort(int port_num){

        selfPort  = port_num;
    }


    /** Function to Fetch self IP address (Server IP), the last site-local address found
     * @return      STRING for success, empty STRING for failure
     */

    public static String getSelfIpAddress() {
        String self_ip = "";
        {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr =  intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (inetAddress.isSiteLocalAddress()) {
                            self_ip = inetAddress.getHostAddress();
                        }
                    }

                }

            } catch (SocketException e) {
                e.printStackTrace();
                Log.e(TAG, "IP NOT FOUND");
            }
            return self_ip;
        }

    }


    /** PRIVATE METHOD, Not accessible by outside world
     * Creates the Server, which starts its listening thread
     * @return      always TRUE
     */


    private static boolean StartTcpServer(){

        masterSrvrObj = new Server(tcpContext,getSelfIpAddress(),getSelfPort());

        return true;

    }

    /** Stops running server and closes socket
     * @return      TRUE for success and FALSE if the server is not running
     */

    public static boolean stopServer(){

        if(!alreadyRunning) return false;

        closeChildServers();

        if(masterSrvrObj != null) {
            masterSrvrObj.closeServer();
        }
        masterSrvrObj.setStopFlag(true);
        alreadyRunning = false;
        return true;

    }


    /** Closes child connection and stops Mbservice
     * executes automatically when stopServer will be called
     * @return      always TRUE
     */
    public static boolean closeChildServers(){
        if(masterSrvrObj != null){
            masterSrvrObj.closeChildConnection();
        }

        if(tcpContext != null) {

            tcpContext.stopService(new Intent(tcpContext,Mbservice.class));
        }

        return true;

    }

    /** Function to fetch streaming server status
     * @return      TRUE if streaming server is running and FALSE if not running
     */

    public static boolean getSrvrRunningStatus(){
        return alreadyRunning;
    }

    /** Function to set screen streaming parameters
     * @param poor           Lowest bandwidth when streaming technology bitrate should change to already configured lower bitrate
     * @param average        defines if bandwidth is average then change to average configured  bitrate
     * @param good           defines if bandwidth is good then change to good configured bitrate
     * @param defaultResolution  defines initial video Height while streaming
     */

    public static void setSpeedThresholdsKbps(int poor, int average, int good, int defaultResolution){
        ScreenEncoder.setSpeedThresholdsKbps(poor,average,good,defaultResolution);
    }


}
