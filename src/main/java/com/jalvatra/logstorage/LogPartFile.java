/*
 * Wraps one log file on disk whose name must parse as a long, which becomes its timestamp; the
 * constructor throws LogException for any other name. write replaces the file's content with each
 * entry of a collection, formatted and ended by a newline. If writing fails it deletes the partial
 * file before rethrowing. Instances sort by the parsed timestamp, while equals and hashCode use
 * the absolute path, so two files with the same name in different directories compare as 0 yet are
 * not equal.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class LogPartFile implements Comparable<LogPartFile>{
    
    private File mFile;
    private long mTimestamp;
    
    public LogPartFile(File file) throws LogException{
        mFile = file;
        // Parsed once here so that sorting never touches the file system or reparses the name.
        mTimestamp = getTimestampFromFileName(file);
    }

    public void write(LogEntriesCollection entriesCollection, ILogFormatter formatter) throws LogException {
        Writer writer = null;
        Log.v("Writing log entries to file: " + mFile);
        try{
            // FileWriter on a File truncates any existing content, so each write replaces the
            // file's whole content.
            writer = new FileWriter(mFile);
            int count = entriesCollection.size();
            for(int i = 0; i < count; i++){
                LogEntry entry = entriesCollection.get(i);
                String formattedTxt = formatter.format(entry.timestamp, entry.level, entry.tag, entry.msg);
                writer.append(formattedTxt);
                writer.append("\n");
            }            
        }catch(Exception e){
            Log.e("Writing log entries to file exception: " + e);
            // Removes the half-written file so that no partial part file is left on disk; a failed
            // delete is only logged.
            deleteSafely();
            throw new LogException("Could not write log entries to file: " + mFile, e);
        }finally{
            // Runs on success and on failure alike, so the collection is recycled even when the
            // write throws.
            entriesCollection.recycle();
            closeWriter(writer);
        }
    }

    public boolean exists(){
        return mFile.exists();
    }

    public long size() {
        return mFile.length();
    } 
    
    public boolean delete() throws LogException{
        try{
            // File.delete reports an ordinary failure by returning false; only thrown exceptions
            // are wrapped here.
            return mFile.delete();
        }catch(Exception e){
            throw new LogException("Could not delete file: " + mFile, e);
        }
    }


    private boolean deleteSafely(){
        boolean deleted = false;
        try{
            deleted = delete();
        }catch (LogException e) {
            Log.w("Could not delete log part file: " + mFile);
        }
        return deleted;
    }

    public InputStream getInputStream() throws LogException {
        try{
            return new FileInputStream(mFile);
        }catch(Exception e){
            throw new LogException("Could not get file input stream: " + mFile, e);
        }
    }    
    
    private void closeWriter(Writer writer) {
        if(writer != null){
            try {
                writer.close();
            } catch (IOException e) {
                Log.w("Error while closing file: " + mFile);
            }            
        }
    }
    
    /**
     * Example: an existing regular file named "123" gives true, while "123.txt" or a directory
     * named "123" gives false.
     */
    public static boolean isLogPartFile(File file){
        boolean result = false;
        try{
            if(file.exists() && file.isFile()){
                getTimestampFromFileName(file);
                result = true;                
            }
        }catch (Exception e) {
        }
        return result;
    }

    private static long getTimestampFromFileName(File file) throws LogException {
        long timestamp;
        try{
            // Long.parseLong accepts an optional leading sign, so a name such as "-5" also counts
            // as a timestamp.
            timestamp = Long.parseLong(file.getName());
        }catch (Exception e) {
            throw new LogException("Log part file name need to be a timestamp: " + file.getAbsolutePath());
        }
        return timestamp;
    }

    @Override
    public int compareTo(LogPartFile another) {
        long timestamp = getTimestamp();
        long otherTimestamp = another.getTimestamp();
        // Compares explicitly rather than subtracting, so the difference cannot overflow; a file
        // named "42" sorts before one named "100".
        return timestamp < otherTimestamp ? -1 : (timestamp == otherTimestamp ? 0 : 1);
    }

    private long getTimestamp() {
        return mTimestamp;
    }
    
    @Override
    public int hashCode(){
        return mFile.getAbsolutePath().hashCode();
    }
    
    @Override
    public boolean equals(Object o){
        if (!(o instanceof LogPartFile)){
            return false;
        }
        if(this == o){
            return true;
        }
        LogPartFile other = (LogPartFile)o;
        return mFile.getAbsolutePath().equals(other.mFile.getAbsolutePath());
    }
    
    @Override
    public String toString(){
        return mFile.getAbsolutePath();
    }
}
