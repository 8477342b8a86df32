/*
 * Joins the input streams of several part files into one stream that reads them back to back in
 * array order. Every file is opened up front in the constructor. If any open fails, the streams
 * already opened are closed and the exception is rethrown. Reading starts with no current stream;
 * setNextStream advances an index through the array whenever the current stream reports end. reset
 * moves back to before the first stream.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class LogPartFilesInputStream extends InputStream {
    
    private InputStream[] mStreams;
    private InputStream mCurrentStream;
    /**
     * -1 means no stream has been selected yet; setNextStream increments it before use.
     */
    private int mCurrentStreamIndex = -1;

    public LogPartFilesInputStream(LogPartFile[] files) throws LogException{
        try{
            mStreams = new InputStream[files.length];
            for(int i = 0; i < files.length; i++){
                mStreams[i] = files[i].getInputStream();
            }            
        }catch (LogException e) {
            // Slots after the one that failed are still null; closeSafely skips them.
            for(int i = 0; i < mStreams.length; i++){
                closeSafely(mStreams[i]);
            }
            throw e;
        }

    }
    
    private void closeSafely(InputStream stream){
        if(stream != null){
            try {
                stream.close();
            } catch (IOException e) {
                Log.w("Could not close stream: " + e);
            }
        }
    }
    
    @Override
    public int read() throws IOException {
        if(mCurrentStream == null){
            if(!setNextStream()) {
                return -1;
            }
        }
        int b = mCurrentStream.read();
        // Loops because the next stream may itself be empty; with stream lengths 0 and 3, the
        // first read gets -1, advances, and returns the second stream's first byte.
        while(b < 0){
            if(setNextStream()){
                b = mCurrentStream.read();    
            } else {
                return -1;
            }
        }
        return b;
    }    

    @Override
    public int available() throws IOException {
        int available =0;
        // Sums over every stream, not just the current one, so bytes in streams not yet reached
        // are counted too.
        for(InputStream stream: mStreams){
            available += stream.available();
        }
        return available;
    }

    @Override
    public boolean markSupported() {
        return false;
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(mCurrentStream == null){
            if(!setNextStream()) {
                return -1;
            }
        }

        int bytesRead = 0;
        // Fills the buffer across stream boundaries. Example: with len 10, stream A holding 4
        // bytes and B holding 10, it reads 4 from A, sees -1, advances, reads 6 from B, and
        // returns 10. A len of 0 returns 0 at once.
        do{
            int read = mCurrentStream.read(b, off + bytesRead, len - bytesRead);
            if(read < 0){
                if(setNextStream()){
                    continue;
                } else {
                    // end of all streams: report -1 when nothing was read
                    return bytesRead > 0 ? bytesRead : -1;
                }
            }
            bytesRead += read;
            if(bytesRead == len){
                return bytesRead;
            }
        }while(bytesRead < len);
        return bytesRead;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public synchronized void reset() throws IOException {
        // Clearing the current stream makes the next read call setNextStream and start again at
        // index 0.
        mCurrentStream = null;
        mCurrentStreamIndex = -1;
        for(InputStream stream: mStreams){
            stream.reset();
        }
    }

    @Override
    public long skip(long n) throws IOException {
        int i;
        // Skips one byte at a time through read, so it crosses stream boundaries. It returns the
        // count actually skipped, which is less than n at the end of the data and 0 when n is 0 or
        // negative.
        for(i = 0; i < n; i++){
            if(read() < 0){
                return i;
            }
        }
        return i;
    }

    @Override
    public void close() throws IOException {
        super.close();
        for(InputStream stream: mStreams){
            try {
                // Each close failure is logged and the loop goes on, so one failing stream does
                // not leave the rest open.
                stream.close();
            } catch (Exception e) {
                Log.w("Closing stream error: " + e);
            }
        }
    }
    
    private boolean setNextStream(){
        boolean result = false;
        mCurrentStreamIndex++;
            
        // Past the end, mCurrentStream stays on the last stream, which keeps returning -1, so
        // later reads also end with -1.
        if(mCurrentStreamIndex < mStreams.length){
            mCurrentStream = mStreams[mCurrentStreamIndex];
            result = true;
        }
        
        return result;
    }
    
}
