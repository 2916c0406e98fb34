package com.jalvera.minilauncher.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;

/**
 * FTP client for DownloadTask: one passive, binary download at a time.
 */
public class FTPUtility {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final FTPClient ftpClient = new FTPClient();
    private InputStream inputStream;

    public FTPUtility(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * Connects and logs in, then switches to passive mode and binary transfers.
     */
    public void connect() throws FTPException {
        try {
            ftpClient.connect(host, port);
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new FTPException("FTP server refused connection: " + ftpClient.getReplyString());
            }
            if (!ftpClient.login(username, password)) {
                throw new FTPException("Could not login to the server: " + ftpClient.getReplyString());
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException ex) {
            throw new FTPException("Error connecting to the server: " + ex);
        }
    }

    /**
     * Opens the remote file's stream; read it from getInputStream, then call finish.
     */
    public void downloadFile(String downloadFilePath) throws FTPException {
        try {
            inputStream = ftpClient.retrieveFileStream(downloadFilePath);
            if (inputStream == null) {
                throw new FTPException("Could not open the file on the server: " + ftpClient.getReplyString());
            }
        } catch (IOException ex) {
            throw new FTPException("Error downloading file: " + ex);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Closes the file's stream and completes the transfer; after a failed open or a disconnect
     * there is no transfer to complete.
     */
    public boolean finish() throws IOException {
        if (inputStream == null || !ftpClient.isConnected()) {
            return false;
        }
        inputStream.close();
        return ftpClient.completePendingCommand();
    }

    public void disconnect() throws FTPException {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (IOException ex) {
                throw new FTPException("Error disconnect from the server: " + ex);
            }
        }
    }
}
