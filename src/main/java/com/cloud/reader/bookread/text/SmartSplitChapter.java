/*
 * Runs chapter detection for a text book as a bound Android service. Binding reads the source
 * path, entry name, code and request number from the intent extras and works out which plain-text
 * file to read. A client then calls startSplit through the binder, which records the split state
 * in the chapter database and launches a worker thread. That thread extracts a zip entry if
 * needed, runs ChapterSplitter over the text, rewrites the chapter rows in one transaction and
 * records the final split state. Progress flows from the splitter through progressHandler into
 * reportProgress and on to the registered callback, while the static splitter field lets each
 * worker notice that it was cancelled or superseded.
 */
package com.cloud.reader.bookread.text;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cloud.core.split.ChapterSplitter;
import com.cloud.textreader.storage.RandomTextFile;
import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.common.db.ChapterDatabase;
import com.toutiao.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SmartSplitChapter extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        // A split may still be running from an earlier binding, so its progress is routed to this
        // instance's handler again.
        if (splitter != null)
        {
           splitter.setProgressHandler(progressHandler);
        }
        
        String[] chapters = getResources().getStringArray(R.array.chapter_ch);
        for(int i=0; i<chapters.length; i++)
        {
            chapterChars[i] = chapters[i].charAt(0);
        }
        
        // The extras are read without a null check, so the binding intent must carry them; the
        // source path's extension decides where the text to split lives.
        sourcePath = intent.getExtras ().getString("absolutePath");
        chapterName = intent.getExtras ().getString("chapterName");
        
        resolveTextPath(sourcePath, chapterName);
        code = intent.getExtras ().getInt("code");
        request = intent.getExtras ().getInt("request");
        
        Logger.debug( "$$  **** SmartSplitChapter onBind ****");

        return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Detaches the progress handler and the callback, so a split that keeps running after
        // unbinding reports to nobody.
        if (splitter != null)
        {
            splitter.setProgressHandler(null);
        }
        
        callback = null;
        
        Logger.debug( "$$  ---- SmartSplitChapter onUnbind ----");
        return super.onUnbind(intent);
    }
    
    //检测当前分章进程是否结束
    public static boolean isSplitting() {
    	// The splitter field is cleared when a split ends, is cancelled or is superseded, so
    	// non-null means a split object is still registered.
    	return splitter != null;
    }
    
    public static void cancelSplit() {
        if (splitter != null){
        	// Sets the shared cancelled flag before clearing splitter, so the worker thread, which
        	// checks both, neither commits its chapters nor reports completion.
        	cancelled = true;
        	splitter.setCancelled(cancelled);
            splitter.setProgressHandler(null);
            splitter = null;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info( "$$  **** SmartSplitChapter onCreate ****");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.info( "$$  ---- SmartSplitChapter onDestroy ----");
        // Destroying the service cancels any running split, so the worker does not mark its
        // chapter transaction successful afterwards.
        cancelSplit();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        Logger.info( "$$  **** SmartSplitChapter onstart ****");
    }
    
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger.info( "$$ .... SmartSplitChapter onRebind ....");
    }
    
    private void resolveTextPath(String path, String TextName)
    {
        // Plain .txt files are read in place, while for .zip and .rar the text is expected under
        // /temp/ named after the entry, e.g. entry b.txt resolves /temp/b.txt. Any other extension
        // leaves textPath unchanged, possibly null, and the worker then returns without splitting.
        if(path.toLowerCase(Locale.getDefault()).endsWith(".txt"))
        {
            textPath = path;
        }
        else if(path.toLowerCase(Locale.getDefault()).endsWith(".zip"))
        {
            textPath = PathUtil.resolvePath("/temp/" + TextName);
        }
        else if(path.toLowerCase(Locale.getDefault()).endsWith(".rar"))
        {
            textPath = PathUtil.resolvePath("/temp/" + TextName);
        }
    }
    
    private void reportProgress(int percent)
    {
        // Values above 100 are clamped, and the last value is kept in progress so a callback
        // registered later can be sent it at once.
        if (percent > 100)
        {
            percent = 100;
        }
        progress = percent;
        
        try
        {
            if (callback != null)
            {
                callback.onChapterSplitted(percent);
            }
        }
        catch (Exception e)
        {
            Logger.debug(e);
        }
    }
    
    private void reportRequestDone()
    {
        // Passes the request number from the binding intent to the callback's
        // onChapterSplitFailed; any exception from the callback is only logged.
        try {
            if (callback != null) {
                callback.onChapterSplitFailed(request);
            }
        } catch (Exception e)
        {
            Logger.debug(e);
        }
    }
    
    private void startSplitThread()
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                RandomTextFile openedFile = null;
                ChapterSplitter own = null;
                boolean stale = false;
                try {
                    // Clears the cancel flag that startSplit sets while stopping an older split.
                    cancelled = false;
                    
                    // 解压到备份目录
                    if(!TextUtils.isEmpty(sourcePath) && !TextUtils.isEmpty(textPath) && !new File(textPath).exists())
                    {
                        // Only zip archives are extracted here, and only when the target text file
                        // does not exist yet; extraction errors are only logged.
                        if(sourcePath.toLowerCase(Locale.getDefault()).endsWith(".zip"))
                        {
                            ZipCompressFile file = new ZipCompressFile(sourcePath);
                            try {
                                file.extractNamedEntryToCache(chapterName,chapterName);
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                         }
                    }
                    // With no resolvable text path there is nothing to split, and the thread ends
                    // without any callback or state update.
                    if (TextUtils.isEmpty(textPath))
                    {
                        return;
                    }
                    textFile = new RandomTextFile(textPath, "r");
                    // Kept in a local so the finally block closes this thread's own file, even if
                    // another split reassigns textFile.
                    openedFile = textFile;
                        
                    // Read before splitting so an interrupted split can write the previous split
                    // number back.
                    int oldChapterNum = queryChapterIndex();
                    
                    own = new ChapterSplitter(textFile, code);
                    // Publishing the instance lets cancelSplit, stopSplit and clearCache reach it;
                    // after split returns, splitter != own shows that a newer request replaced or
                    // cleared it.
                    splitter = own;
                    own.setProgressHandler(progressHandler);
                    ArrayList<ChapterSplitter.ChapterInfo> chapterList = own.split();
                    
                    // A null list, a cancel, an exit or a replaced splitter all count as
                    // interrupted, and then the database is left untouched.
                    boolean interrupt = cancelled || exited || splitter != own || (chapterList == null);
                    if (!interrupt && chapterList != null && chapterList.size() > 0)
                    {
                        try
                        {                            
                            chapterDbHelper.open(SmartSplitChapter.this);
                            chapterDbHelper.beginTransaction();
                            // Deleting the old chapters and inserting the new ones share one
                            // transaction that is only marked successful when nothing interrupted
                            // the loop.
                            chapterDbHelper.deleteChapters(sourcePath);
                            
                            int count = chapterList.size();
                            for (int i = 0; i < count && !interrupt; ++i)
                            {
                                // Chapter position as a percentage of file length, e.g. offset
                                // 2500 in a 10000-byte file gives 25.
                                int file_percent = (int)(chapterList.get(i).offset/(double)textFile.length() * 100);
                                chapterDbHelper.insertChapter(sourcePath, chapterList.get(i).title, chapterList.get(i).offset, 0, chapterName,file_percent);
                                // Re-checked after every insert so a cancel, exit or replacement
                                // stops the loop before the next chapter.
                                interrupt = cancelled || exited || splitter != own;
                                
                               // Database writing maps onto the 78 to 96 range: with 10 chapters,
                               // i = 5 gives 78 + 0.5 * 18 = 87.
                               reportProgress((int)(78.0F + (float)i / count * 18.0F));
                            }
                            reportProgress(96);
                            
                            if (!interrupt)
                            {
                                chapterDbHelper.setTransactionSuccessful();
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.error(e);
                            // A database error marks the split as interrupted, so the earlier
                            // split number is written back below.
                            interrupt = true;
                            
                        }
                        finally 
                        {
                            chapterDbHelper.endTransaction();
                            chapterDbHelper.close();
                         }
                    }
                    
                    // Clears the shared field only if it still holds this thread's splitter; a
                    // newer split's instance must stay registered.
                    stale = splitter != own;
                    if (!stale)
                        splitter = null;

                    if (!cancelled && !exited && !stale)
                        reportProgress(98);                    
                    updateChapterState(interrupt, oldChapterNum);
                    
                } catch (Exception e)
                {
                    // An exception here skips the final reporting below, but the finally block
                    // still closes the file.
                    Logger.error(e);
                    return;
                }
                finally
                {
                    if (openedFile != null)
                    {
                        try {
                            openedFile.close();
                        } catch (Exception e) {
                            Logger.debug(e);
                        }
                    }
                }
                
                // After a cancel, or when a newer split has replaced this one, the callback is not
                // told anything. Only an empty message goes to a handler that ignores it.
                if (cancelled || stale)
                {
                    postFinishMessage();
                }
                else if (!exited)
                {
                    // A normal finish pushes progress to 100 and then sends the request number,
                    // unless the client has exited.
                    reportProgress(100);
                    reportRequestDone();
                }
            }
        };
        thread.start();
    }

    private void updateChapterState(boolean fail, int oldChapterNum)
    {
        chapterDbHelper.open(this);
        try
        {
            // State 1 keeps the earlier split number after an interrupted split, and state 2 with
            // 0 follows a finished one, even when no chapters were found; startSplit writes state
            // 0 beforehand.
            if (fail) {                
                chapterDbHelper.updateSplitState(sourcePath, chapterName, 1, oldChapterNum);
            }
            else 
            {                
                chapterDbHelper.updateSplitState(sourcePath, chapterName, 2, 0);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        finally {
            chapterDbHelper.close();
        }
        Logger.debug( "$$  .... upDateChapterSplitState ....");
    }

    private int queryChapterIndex()
    {
        chapterDbHelper.open(SmartSplitChapter.this);
        int curIndexi = -1; //如果还没开始缓存过章节，则将其定位到第0章
        try {
            // A missing record gives -1 here, as does an exception caught below, and both are
            // returned as 0.
            curIndexi = chapterDbHelper.getSplitNum(sourcePath, chapterName);
        } catch (Exception e) {
            Logger.debug(e);
        } finally{
            chapterDbHelper.close();
        }
        
        if(curIndexi == -1)
            curIndexi = 0;
        
        return curIndexi;
    }
    
    private void postFinishMessage()
    {
        emptyHandler.sendEmptyMessage(0);
    }
    /**
     * Static so the static isSplitting and cancelSplit can reach them; they are shared across
     * service instances and threads.
     */
    private static boolean cancelled = false;
    private static ChapterSplitter splitter = null;
    
    private String sourcePath;
    private int code;
    private String chapterName;
    private String textPath;
    private char[] chapterChars = new char[5];
    private ChapterDatabase chapterDbHelper = new ChapterDatabase();
    private RandomTextFile textFile = null;
    /**
     * Set by clearCache, and assigned nowhere else; once true the worker stops writing chapters
     * and reports nothing more to the callback.
     */
    private boolean exited = false;
    
    private ChapterSplitCallback callback;
    private int request = 0;
    /**
     * Last reported percent, replayed to a newly registered callback by registerCallback.
     */
    private int progress = 0;
    
    private Handler emptyHandler = new Handler() {
        public void handleMessage(Message message)
        {
           
        }
    };
    
    /**
     * The splitter posts progress with the percentage as the message's what value; it is handled
     * on the thread that created this handler.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message message)
        {
            int percent = message.what;
            reportProgress(percent);
        }
    };
    
    ChapterSplitService.ChapterSplitServiceStub binder = new ChapterSplitService.ChapterSplitServiceStub() {
        
        @Override
        public void stopSplit() throws RemoteException {
            // Unlike clearCache this keeps the service running; the worker sees cancelled and
            // skips committing and reporting.
            cancelled = true;
            if (splitter != null)
            {
                splitter.setCancelled(cancelled);
                splitter.setProgressHandler(null);
                splitter = null;
            }
        }
        
        @Override
        public void startSplit() throws RemoteException
        {
            // An earlier split is cancelled first, and the new worker resets cancelled to false
            // when it starts.
            if (splitter != null)
            {
                cancelled = true;
                splitter.setCancelled(cancelled);
                splitter.setProgressHandler(null);
                splitter = null;
            }
            
            progress = 0;
            
            try
            {
                chapterDbHelper.open(SmartSplitChapter.this);
                // Records state 0 before the thread starts, marking the split as begun.
                chapterDbHelper.insertSplitState(sourcePath, chapterName, 0);
            } catch (Exception e)
            {
                Logger.debug(e);
            }
            finally
            {
                chapterDbHelper.close();
            }
            startSplitThread();
            Logger.debug( "$$ .... SmartSplitChapter startIdentify ....");
        }
        
        @Override
        public void registerCallback(ChapterSplitCallback cb) throws RemoteException {
            callback = cb;
            // A split that is already running is reattached, and the client immediately receives
            // the last percent.
            if (splitter != null)
            {
                splitter.setProgressHandler(progressHandler);
                reportProgress(progress);
            }
        }
        
        @Override
        public void clearCache() throws RemoteException
        {
            // Once exited is true, this instance does no further reporting, and stopSelf then ends
            // the service.
            exited = true;
            //如果界面退出，用不着识别章节，当前正在识别章节的线程，请线程自己处理退出事宜
            if (splitter != null){
            	 splitter.setExited(exited);
                 splitter = null;
            } 
            SmartSplitChapter.this.stopSelf();
            Logger.debug( "$$ .... SmartSplitChapter exitSplitChapter ....");
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };
    
}
