/*
 * Appends timestamped text lines to a log file on external storage, writing on a thread of its
 * own. The constructor opens the file in append mode and starts the thread. run() sets up a Looper
 * and a Handler, append() posts each line to that handler, and write() does the file I/O on the
 * log thread. close() stops the looper, after which run() closes the writer. The file path is
 * static, so every instance and getFile() share it.
 */
package com.galvotix.blelight.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogWriter extends Thread {
    private static final String TAG = "LogWriter";
    private static final String FILENAME = "galvotix-ble-light.txt";
    /**
     * Stays null until run() creates it; lines passed to append() before then are dropped.
     */
    private Handler mHandler;
    /**
     * Stays null if opening the file failed, and then write() does nothing.
     */
    private FileWriter mWriter;
    private static File mFile;
    /**
     * Read and written only while holding this object's lock, which closes the gap between close()
     * and the creation of the handler in run().
     */
    private boolean mClosed;

    /**
     * The writer is opened before start(), so it exists by the time the thread handles messages.
     */
    public LogWriter() {
        initFile();
        try {
            mWriter = new FileWriter(mFile, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        start();
    }

    /**
     * Works out the path without opening a writer, so it can be called before any LogWriter
     * exists.
     */
    public static File getFile() {
        if (mFile == null) {
            initFile();
        }
        return mFile;
    }

    private static void initFile() {
        // The directory sits at the external storage root. If mkdirs fails, nothing is logged and
        // the later file open fails.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SLblelight");
        if (!dir.exists()) {
            boolean res = dir.mkdirs();
            if (res) {
                Log.i(TAG, "Create log dir: " + dir.getAbsolutePath());
            }
        }
        mFile = new File(dir, FILENAME);
    }

    public void run() {
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                write((String) msg.obj);
            }
        };
        synchronized (this) {
            // close() may have come before the handler existed.
            if (mClosed) {
                Looper.myLooper().quitSafely();
            }
        }
        // Blocks and handles messages until the looper quits; the writer is then closed on this
        // same thread.
        Looper.loop();
        closeWriter();
        Log.w(TAG, "Log thread canceled!");
    }

    private void write(String msg) {
        if (mWriter != null) {
            try {
                // If the file was deleted while the writer was open, the file is created again and
                // the writer reopened so that writes reach the new file. If createNewFile returns
                // false, the message is dropped.
                if (mFile.exists()) {
                    mWriter.write(msg);
                    mWriter.flush();
                } else {
                    boolean res = mFile.createNewFile();
                    if (res) {
                        Log.i(TAG, "文件已被删除，新建文件" + mFile.getAbsolutePath());
                        closeWriter();
                        mWriter = new FileWriter(mFile, true);
                        mWriter.write(msg);
                        mWriter.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void append(String message) {
        if (mHandler != null && message != null) {
            Message msg = new Message();
            // Each line is the timestamp, then the message, then a newline.
            msg.obj = timestamp() + message + "\n";
            mHandler.sendMessage(msg);
        }
    }

    private String timestamp() {
        // Gives the hour, minutes, seconds and milliseconds followed by a dash. A new formatter is
        // made on each call, so threads calling append never share one.
        return new SimpleDateFormat("HH:mm:ss.SSS — ", Locale.getDefault()).format(new Date());
    }

    /**
     * Synchronized with the block in run(), so the flag and the handler check are seen in a
     * consistent order.
     */
    public synchronized void close() {
        mClosed = true;
        if (mHandler != null) {
            // quitSafely() lets the messages already queued be written first. The loop then ends,
            // and run() closes the writer on the log thread.
            mHandler.getLooper().quitSafely();
        }
    }

    private void closeWriter() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
