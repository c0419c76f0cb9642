/*
 * Moves a StreamTransport's bytes over a ParcelFileDescriptor, reading and writing through file
 * streams wrapped around that one descriptor. The base class is given the context, the MessageSink
 * and a size of 16 * 1024, and it calls read, write and close. After close has nulled the streams,
 * read and write throw IOException instead of using the closed descriptor.
 */
package com.belnenex.linedisplay.client;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.MessageSink;
import unnamed.StreamTransport;

public class ParcelFileDescriptorTransport extends StreamTransport{

    private ParcelFileDescriptor descriptor;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public ParcelFileDescriptorTransport(Context context, MessageSink sink, ParcelFileDescriptor descriptor){
        super(context, sink, 16 * 1024);
        this.descriptor = descriptor;
        this.inputStream = new FileInputStream(descriptor.getFileDescriptor());
        this.outputStream = new FileOutputStream(descriptor.getFileDescriptor());
    }

    @Override
    protected int read(byte[] buffer, int start, int len) throws IOException {
        // The field is copied to a local first, so a close that nulls it between the check and the
        // call cannot cause a NullPointerException.
        FileInputStream in = this.inputStream;
        if(in == null){
            throw new IOException("Stream was closed.");
        }
        return in.read(buffer, start, len);
    }

    @Override
    protected void write(byte[] buffer, int start, int len) throws IOException {
        FileOutputStream writer = this.outputStream;
        if(writer == null){
            throw new IOException("Stream was closed.");
        }
        writer.write(buffer, start, len);
    }

    @Override
    protected void close(){
        try{
            // Closing the descriptor leaves both streams built on it unusable. A close failure is
            // ignored, so the fields below are still cleared.
            this.descriptor.close();
        }
        catch(IOException ignored){
        }

        this.descriptor = null;
        this.inputStream = null;
        this.outputStream = null;
    }
}
