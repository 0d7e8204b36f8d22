package com.mitanix.dimelosdk.Models;

/**
 * A file sent in a message. dataURL is the server's address of the file, or a file:// address while
 * the message waits to be sent.
 */
public class Attachment {
    public String dataURL;
    public String fileName;
    public String contentType;

    public Attachment(String dataURL, String fileName, String contentType) {
        this.dataURL = dataURL;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public boolean isImage() {
        return contentType != null && contentType.startsWith("image/");
    }
}
