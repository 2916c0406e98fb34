/*
 * Downloads one APK file over FTP into a local directory on a background thread and reports its
 * progress to a ClientConnectionManager as percentages. doInBackground connects, opens the local
 * file, starts the transfer and copies the stream, reporting each time progress passes the next
 * 20% step. A result of exactly 100 is reported as complete in onPostExecute. A cancellation,
 * whether from interrupt() or from an FTP error, reports -1 through onCancelled and deletes the
 * partial file.
 */
package com.jalvera.minilauncher.ftp;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvera.minilauncher.clientconnectionmanager.ClientConnectionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadTask extends AsyncTask<Void, Void, Integer> {
    private static String TAG = "clientCM";
    private String host;
    private int port;
    private  String username;
    private  String password;
    private  String downloadAPK;
    private  long apkSize;
    private String saveDir;
    /**
     * Created in doInBackground and shared with interrupt(), which may run on another thread to
     * close the stream.
     */
    private FTPUtility util;
    private static final int BUFFER_SIZE = 10240;
    private final String packagename;
    private ClientConnectionManager ccm;
    private String versionCode;
    /**
     * Cancelling makes the copy loop's isCancelled check stop it, and closing the stream ends a
     * blocked read, so AsyncTask then calls onCancelled instead of onPostExecute.
     */
    public void interrupt() {
        Log.d(TAG, "interrupt download task ");
        cancel(true);
        if (util !=null) {
            try {
                util.getInputStream().close();
                util.disconnect();
            } catch (FTPException e) {
                e.printStackTrace();
                Log.e(TAG,"interrupt ftp "+e);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"interrupt ftp "+e);
            }

        }

    }

    public DownloadTask(String host, int port, String username, String password, String downloadAPK, long apkSize, String saveDir, ClientConnectionManager ccm, String packageName,String versionCode){
        this.host=host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.downloadAPK = downloadAPK;
        this.apkSize = apkSize;
        this.saveDir = saveDir;
        this.packagename=packageName;
        this.ccm=ccm;
        this.versionCode=versionCode;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        FileOutputStream outputStream = null;
       int nCompleted=0;
       // The next 20% step that progress must pass before a status is sent.
       int nDownloadThreshold = 20;
        Log.d(TAG, " download "+downloadAPK+" starts ");
        util =new FTPUtility(host,port,username,password);
        try {
            util.connect();
            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            long nBytesTransferred = 0;
            String fileName=new File(downloadAPK).getName();
            File f = new File(saveDir+ File.separator+fileName);
            outputStream = new FileOutputStream(f);

            util.downloadFile(downloadAPK);
            InputStream inputStream = util.getInputStream();

            while (!isCancelled() && (bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                /*
                data length from download
                 */
                nBytesTransferred += bytesRead;
                // The product is computed in long before the cast, e.g. 900,000 of 2,000,000 bytes
                // gives 45.
                nCompleted = (int)(nBytesTransferred * 100 / apkSize);
                // report progress only when the next 20% step is passed
                if(nCompleted > nDownloadThreshold)
                {
                    // Raises the threshold past the current percent, so one jump can skip several
                    // steps, e.g. 45 moves the threshold from 20 to 60.
                    while (nDownloadThreshold <= nCompleted)
                        nDownloadThreshold+=20;

                    // Reaching exactly 100 with a threshold of 100 sends nothing here, because the
                    // test is strict; onPostExecute reports completion.
                    ccm.sendDownloadAPKStatus(downloadAPK,nCompleted,packagename,versionCode);
                    Log.d(TAG, " download "+downloadAPK+" percent "+nCompleted);
                }
            }

        } catch (FTPException e) {
           e.printStackTrace();
           Log.e(TAG,"Download background "+e);
           // Cancelling here routes the result to onCancelled, which reports -1 and deletes the
           // partial file; other I/O errors fall through to onPostExecute with a percent below
           // 100.
           cancel(true);
        } catch (FileNotFoundException e) {
           Log.e(TAG,"Download background "+e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG,"Download background "+e);
            e.printStackTrace();
        }  finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                    // finish() is called only when the local file was opened, so a failed connect
                    // skips it.
                    util.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            try {
                util.disconnect();
            } catch (FTPException e) {
                e.printStackTrace();
            }
        }




        return nCompleted;
    }

    @Override
    protected void onCancelled(Integer nResult)
    {
        // -1 is the status value for a failed or aborted download.
        ccm.sendDownloadAPKStatus(downloadAPK,-1,packagename,versionCode);
        String fileName=new File(downloadAPK).getName();
        // Builds the same path that doInBackground wrote to, so the partial file is removed.
        File f = new File(saveDir+ File.separator+fileName);
        f.delete();
        Log.d(TAG, " download cancelled! "+nResult+" delete "+fileName);
    }
    protected void onPostExecute(Integer nResult) {
        Log.d(TAG, " download cnPostExecute "+nResult);
        // Anything short of exactly 100, such as an I/O error partway through, is reported as -1.
        if(nResult==100) {
            Log.d(TAG, "send download completed");
            ccm.sendDownloadAPKStatus(downloadAPK, nResult, packagename,versionCode);
        }
        else
            ccm.sendDownloadAPKStatus(downloadAPK,-1,packagename,versionCode);
    }
}
