/*
 * Lazily builds one shared wrapper that starts or stops the TCP server service on port 4444,
 * checking its running status first so repeated calls do nothing.
 */
package com.jalvera.minilauncher.streamingserver;

import android.content.Context;

import com.obroren.htcviveserver.TcpServerService;

public class StreamingServer {

  private static StreamingServer instance = null;
  private int DEFAULT_PORT = 4444;

  private Context mContext;

  private StreamingServer(Context context) {
    mContext = context;
  }

  /**
   * The context from the first call is kept; later calls' contexts are ignored.
   */
  public static StreamingServer getInstance(Context context) {
    if (instance == null) {
      instance = new StreamingServer(context);
    }
    return instance;
  }

  public void startServer() {
    if (TcpServerService.getSrvrRunningStatus()) return;
    TcpServerService.StartServer(DEFAULT_PORT, mContext);
  }

  private void stopServer() {
    if (!TcpServerService.getSrvrRunningStatus()) return;
    TcpServerService.stopServer();
  }
}
