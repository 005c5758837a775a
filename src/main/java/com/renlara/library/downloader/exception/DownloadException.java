/*
 * Checked exception that carries an Error constant plus a separate integer status code; getCode
 * and getMessage read from that constant, so a null Error makes both throw.
 */
package com.renlara.library.downloader.exception;

public class DownloadException extends Exception{
    private static final long serialVersionUID = 1L;
    private Error error;
    private int statusCode;

    public DownloadException(Error error,int statusCode){
        this.statusCode=statusCode;
        this.error=error;
    }

    public int getCode() {
        return error.code;
    }


    /**
     * Replaces Throwable's message with the constant's text, since nothing is passed to the
     * superclass constructor.
     */
    public String getMessage() {
        return error.message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Error getError() {
        return error;
    }

}
