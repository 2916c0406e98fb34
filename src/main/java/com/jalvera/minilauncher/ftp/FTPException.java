/*
 * Checked exception that carries a message for FTP connection and transfer failures.
 */
package com.jalvera.minilauncher.ftp;

public class FTPException extends Exception{

    public FTPException(String s) {
        super(s);
    }
}
