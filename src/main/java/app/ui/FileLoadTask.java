/*
 * Copies a chosen file into the page's storage in two runs of the same class. Kind 0 opens the
 * entry as a file or a content URI and hands it to host.server.receiveFile. It then posts to the
 * page's main handler either a kind 1 task with the resulting archive or, on failure, a
 * TransferResultTask. Kind 1 applies the result only if the page is still open and its generation
 * matches requestId, then starts at most one follow-up action.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import home.quiet.tv.ApkInstallActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 在后台保存所选文件，并在主线程应用保存结果。 */
public final class FileLoadTask implements Runnable {
    public final int kind;
    public final FileTransferPage host;
    public final Object payload;
    /**
     * Generation the page had when the load began; results for any other generation are dropped.
     */
    public final int requestId;
    public final boolean openFolderOnSuccess;
    public final boolean openFileOnSuccess;
    public final boolean installApkOnSuccess;

    /**
     * Builds the kind 1 result step. Here generation comes before the archive, whereas the other
     * constructor takes it after the entry.
     */
    public FileLoadTask(FileTransferPage host,int generation,DiagnosticArchive archive,
                        boolean openFolder,boolean openFile,
                        boolean installApk){
        this.kind=1;
        this.host=host;payload=archive;requestId=generation;
        openFolderOnSuccess=openFolder;openFileOnSuccess=openFile;
        installApkOnSuccess=installApk;
    }

    public FileLoadTask(FileTransferPage host,FileEntry entry,int generation,
                        boolean openFolder,boolean openFile,boolean installApk){
        this.kind=0;
        this.host=host;payload=entry;requestId=generation;
        openFolderOnSuccess=openFolder;openFileOnSuccess=openFile;
        installApkOnSuccess=installApk;
    }

    @Override
    public void run(){switch(kind){
        case 0:
            FileTransferPage host=this.host;
        FileEntry entry=(FileEntry)payload;
        int requestId=this.requestId;
        boolean openFolderOnSuccess=this.openFolderOnSuccess,openFileOnSuccess=this.openFileOnSuccess,installApkOnSuccess=this.installApkOnSuccess;
        Handler handler=host.mainHandler;
        try{
            InputStream in=entry.file!=null?new FileInputStream(entry.file):
                    host.activity.getContentResolver().openInputStream(entry.uri);
            try{
                // openInputStream can return null for a content URI. This sends that case down the
                // failure path, and the finally block still closes any stream that was opened.
                if(in==null)throw new IOException("文件不可读取");
                DiagnosticArchive d=host.server.receiveFile(in,entry.size,
                        entry.name,new WorkerSlot(host,requestId),new WorkerSlot(host,requestId));
                handler.post(new FileLoadTask(host,requestId,d,
                        openFolderOnSuccess,openFileOnSuccess,
                        installApkOnSuccess));
            }finally{if(in!=null)in.close();}
        }catch(IOException|RuntimeException e){
            // Runtime exceptions from receiveFile are reported the same way as I/O errors, through
            // a TransferResultTask for this generation.
            handler.post(new TransferResultTask(host,requestId,1));
        }
            break;
        default:
            host=this.host;
            requestId=this.requestId;
            DiagnosticArchive archive=(DiagnosticArchive)payload;
            openFolderOnSuccess=this.openFolderOnSuccess;
            openFileOnSuccess=this.openFileOnSuccess;
            installApkOnSuccess=this.installApkOnSuccess;
            // Drops the result when the page has closed or a newer load has changed
            // host.generation, so a stale save never overwrites the current selection.
            if(host.closed||requestId!=host.generation)return;
            host.busy=false;host.pickedFile=archive;host.pickedItem=null;
            host.source=0;
            host.updateViews();host.refreshList(false);
            host.statusView.setText("文件已保存，可拔出 U 盘");
            // Opening the folder takes precedence over previewing, and previewing over installing.
            if(openFolderOnSuccess)host.shareFile(archive.id);
            else if(openFileOnSuccess)host.showPreview(archive.id);
            else if(installApkOnSuccess){
                String id=archive.id;
                Context context=host.activity;
                context.startActivity(new Intent(
                        context,ApkInstallActivity.class)
                        .putExtra("file",id));
            }
    }}}
