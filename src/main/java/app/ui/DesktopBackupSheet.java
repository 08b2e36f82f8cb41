/*
 * Runs one dialog sheet for saving, restoring, exporting, importing and transferring desktop
 * backups, and redraws its whole content from shared fields whenever state changes. screenName
 * picks what rebuildSheet draws, navigate switches screens and clears notices, and busy disables
 * controls while work runs on the single-thread worker or the backup executor. Background tasks
 * receive a copy of loadToken, exportToken or sessionToken, and incrementing a counter leaves
 * older work holding an out-of-date value. A sheet must first be opened with showMainSheet or
 * showBackupActions, because canShowSheet gates rebuildSheet, scanBackupFiles, refreshRecords and
 * scheduleRender.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ScreenOffReceiver;
import app.dispatch.SwitchDispatcher;
import app.action.BackupExportTask;
import app.tasks.ResultDispatcher;
import app.loaders.StoreQuery;
import app.core.TaskRunner;
import compat.IconLoader;
import compat.ViewFields;

import home.quiet.tv.AppManagementActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds all screen state in public mutable fields that helper tasks and listeners receive through
 * their this reference.
 */
public final class DesktopBackupSheet {
    /**
     * Request code passed to requestPermissions, so the permission result reaches the activity
     * under this code.
     */
    private static final int REQUEST_STORAGE=7454;

    public File exportFile;
    public File localDir;
    public File pickedFile;
    public Uri treeUri;
    public Uri treeRootUri;
    /**
     * Value 1 reads the saved USB tree and 0 the other saved tree. Value 2 is the received-files
     * view, which has no read-options button.
     */
    public int fileMode;
    /**
     * Incremented by every scanBackupFiles call and handed to that scan's loader task.
     */
    public int loadToken;
    public SettingsSnapshot backupIndex;
    public JsonEntry selectedRecord;
    public Bitmap qrBitmap;
    public TextView progressView;
    public long bytesDone;
    public long totalBytes;
    public long progressTime;
    public SheetDialog sheet;
    public SheetDialog previousSheet;
    public View focusedView;
    public Button closeButton;
    /**
     * The volatile fields are read and written from both the main thread and the worker threads,
     * so writes must be visible across threads.
     */
    public volatile BackupServer session;
    public volatile int exportToken;
    public volatile int sessionToken;
    public boolean closing;
    public boolean destroyed;
    /**
     * While true, rows, buttons, the close button and the sheet root are drawn disabled, and
     * handleBack, startExport, importFile and sendToPhone do nothing.
     */
    public boolean busy;
    public boolean sessionRunning;
    /**
     * When true, the dialog is hidden right after it is shown, and scheduleRender posts no focus
     * task.
     */
    public boolean sheetHidden;
    public boolean mediaIncluded;
    public boolean phoneTransfer;
    public boolean foreground;
    public final Handler mainHandler=new Handler(Looper.getMainLooper());
    public final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Set by selectRecord. When it is false, pressing back on the formats screen returns straight
     * to the list.
     */
    public boolean autoSource=true;
    public String screenName="list";
    public String focusTag="backup-save";
    public String noticeText="";
    public String errorText="";
    public String selectedId="";
    public String pendingLabel="";
    public String transferName="";
    public String hostAddress="";
    public String receivingLabel="";
    public String pendingNote="";
    /**
     * Cleared whenever setFileMode switches the storage source.
     */
    public final ArrayDeque pendingTasks=new ArrayDeque<>();
    /**
     * FileEntry items for the files screen. It is replaced by an empty list at the start of each
     * scan.
     */
    public List records=Collections.EMPTY_LIST;
    /**
     * Registered with the backup executor's listeners in the constructor.
     */
    public final BackupActionTask refreshTask=new BackupActionTask(this,25);
    /**
     * Removed from mainHandler by cancelSession, so a stopped session's timeout cannot fire.
     */
    public final PollingTask sessionTimeout=new PollingTask(6,this);
    public final ScreenOffReceiver screenOffReceiver=new ScreenOffReceiver(9,this);
    public final AppManagementActivity activity;
    public final FocusTask2 backupStore;
    public final BackupExecutor backupWorker;

    /**
     * Registers refreshTask with the shared executor and a non-exported screen-off receiver, so
     * both are active from construction.
     */
    public DesktopBackupSheet(AppManagementActivity activity,FocusTask2 backupStore){
        this.activity=activity;
        this.backupStore=backupStore;
        this.backupWorker=BackupExecutor.getInstance(activity);
        backupWorker.listeners.addIfAbsent(refreshTask);
        IconLoader.registerReceiver(activity,screenOffReceiver,new IntentFilter(Intent.ACTION_SCREEN_OFF),Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The screen name is set before the permission check, so the files screen is current even when
     * the method returns early to wait for the permission result. A result other than 0, which is
     * PERMISSION_GRANTED, triggers the request instead of a scan.
     */
    public static void openFilePicker(DesktopBackupSheet backupSheet){
        Activity activity=backupSheet.activity;
        backupSheet.screenName="files";
        int sdk=Build.VERSION.SDK_INT;
        // Storage permission is only requested on API 23 to 32
        if(sdk>=23&&sdk<33&&activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")!=0){
            activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"},REQUEST_STORAGE);
            return;
        }
        backupSheet.scanBackupFiles();
    }

    /**
     * Comparison ignores case through Locale.ROOT. For example, "Desk.ZIP" passes, while
     * "desk.json.bak" fails because only the final suffix counts.
     */
    public static boolean isBackupFileName(String name){
        String lower=name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".json")||lower.endsWith(".zip");
    }

    /**
     * Shows month, day and time without a year, in the default time zone. A new formatter is built
     * on each call.
     */
    public static String formatTime(DesktopBackup backup){return new SimpleDateFormat("MM/dd HH:mm:ss",Locale.ROOT).format(new Date(backup.createdAt));}

    /**
     * Matches exactly four kind strings. Every other value, including unexpected ones, falls back
     * to the manual-save label.
     */
    public static String typeLabel(String kind){return kind.equals("auto")?"自动备份":kind.equals("before")?"恢复前备份":kind.equals("upgrade")?"升级前备份":kind.equals("imported")?"导入备份":"手动保存";}

    /**
     * Skipped while busy, so a reload cannot overlap running work. The result is delivered through
     * ValueBinding mode 0.
     */
    public final void refreshRecords(){
        if(canShowSheet()&&!busy){
            backupWorker.runAsync(new StoreQuery(16),new ValueBinding(this,0));
        }
    }

    /** Redraws the list screen and reads the records again. */
    public final void showList(){rebuildSheet();refreshRecords();}

    /**
     * The file mode, directory and tree URIs are copied into finals before the task is queued, so
     * the loader uses the values from scan start even if setFileMode changes the fields later. The
     * token lets the scan's result be matched against loadToken.
     */
    public final void scanBackupFiles(){
        if(!canShowSheet())return;
        final int token=++loadToken;
        records=Collections.emptyList();
        busy=true;
        noticeText="";
        rebuildSheet();
        final int mode=fileMode;
        final File root=localDir;
        final Uri tree=treeUri;
        final Uri rootUri=treeRootUri;
        worker.execute(new ListLoaderTask(this,mode,tree,rootUri,root,token,0));
    }

    /**
     * The current sheet is kept in previousSheet, and handleBack uses it to treat this sheet as a
     * sub-screen. focusTag is read before rebuilding and showing and written back afterwards, so
     * scheduleRender focuses the tag from before these steps.
     */
    public final void showBackupActions(){
        previousSheet=sheet;
        SheetDialog current=new SheetDialog(activity,"备份操作",null);sheet=current;
        closeButton=current.addCloseButton("返回",new BackupActionTask(this,27));
        tagView(closeButton,"sheet-close");
        sheet.setActionsVisible(false);
        sheet.applyWrapLayout(420f,360f);
        // Back is routed through the key listener to handleBack. Because the dialog is not
        // cancelable, back cannot dismiss it directly.
        sheet.dialog.setOnKeyListener(new BackKeyListener(this,1));
        sheet.dialog.setCancelable(false);
        sheet.dialog.setOnDismissListener(new SheetDismissListener(this,current,1));
        String target=focusTag;
        rebuildSheet();
        sheet.show(null);
        focusTag=target;
        scheduleRender();
        if(sheetHidden)sheet.dialog.hide();
    }

    /**
     * Removes every content view and re-adds the ones for screenName, so each state change must
     * end in a call here to become visible. The title chain gives import, list and unknown screens
     * the default title. file-options sets its own title further down.
     */
    public final void rebuildSheet(){
        if(!canShowSheet())return;
        String target=focusTag;
        this.sheet.contentLayout.removeAllViews();
        this.sheet.setActionsVisible(false);
        // The list screen is the top level, so it shows "close". Every other screen shows "back".
        this.closeButton.setText(screenName.equals("list")?"关闭":"返回");
        this.closeButton.setContentDescription(this.closeButton.getText());
        this.closeButton.setEnabled(!this.busy);
        this.sheet.root.setEnabled(!this.busy);
        this.sheet.titleView.setText(screenName.equals("actions")?"备份操作":screenName.equals("delete")?"删除桌面备份":screenName.equals("record")?"恢复桌面配置":screenName.equals("review")?"导入桌面配置":screenName.equals("formats")?"导出桌面配置"
                :screenName.equals("session")||screenName.equals("expired")||screenName.equals("receiving")?"备份传输":screenName.equals("files")?"选择桌面备份":"桌面备份与恢复");
        if(screenName.equals("list")){
            LinearLayout section=addSection("保存与保护");
            // Saving also needs backupIndex loaded, so this overrides the plain !busy state that
            // addRow set.
            addRow(section,"保存当前配置","手动保存","backup-save",new BackupActionTask(this,19)).setRowEnabled(!busy&&backupIndex!=null);
            // The toggle reads as on while the index is still unknown, and it can be pressed only
            // once the index is loaded.
            final SettingsRow auto=addRow(section,"自动备份","关闭后停止自动保存","backup-automatic",new BackupActionTask(this,20));auto.updateState(backupIndex==null||backupIndex.enabled);auto.setRowEnabled(!busy&&backupIndex!=null);
            addSectionTitle("备份记录");
            final LinearLayout panel=activity.createPanel();panel.setPadding(dp(4),dp(4),dp(4),dp(4));ScrollSizeView scroll=new ScrollSizeView(this,activity,0);scroll.setVerticalScrollBarEnabled(false);scroll.setClipToPadding(false);scroll.addView(panel);this.sheet.contentLayout.addView(scroll,new LinearLayout.LayoutParams(-1,-2));
            // Three messages are possible. With the index null and no notice or store error it
            // shows loading text. With the index null plus a notice or error it shows an
            // unavailable text. With the index loaded but empty it suggests saving first.
            if(backupIndex==null||backupIndex.items.isEmpty()){
                TextView empty=makeTextView(backupIndex==null?(noticeText.isEmpty()&&backupWorker.storeError.isEmpty()?"正在读取备份记录…":"备份记录暂不可用"):"尚无备份，可先保存当前配置。",16,25.6f,0xb3ffffff);empty.setPadding(dp(16),dp(16),dp(16),dp(16));panel.addView(empty);
            }else for(final JsonEntry item:backupIndex.items) {
                String backupId=item.request.backupId;
                // The tag backup-record-<id> is the same tag that handleBack and navigate later
                // pass to return focus to this record.
                SettingsRow row=addRow(panel,typeLabel(item.request.kind),formatTime(item.request),"backup-record-"+backupId,new app.action.DispatchTask(this,item,backupId,13));row.arrow.setVisibility(8);}
            LinearLayout actions=addButtonRow();addButton(actions,new BackupActionTask(this,21),"导出当前配置","backup-export-current",false);addButton(actions,new BackupActionTask(this,22),"导入备份","backup-import",false);
            addText("自动保留最近 3 份，手动保存不被覆盖。备份包含设置与素材清单，导出时可选择包含素材。",14,21,16,0,0xb3ffffff);
            // The store error is shown only when no notice is set, so the two messages never
            // stack.
            if(!backupWorker.storeError.isEmpty()&&noticeText.isEmpty())addText(backupWorker.storeError,16,25.6f,12,0,0xffffffff);
            if(backupIndex==null||!backupWorker.storeError.isEmpty())addButton(addButtonRow(),new BackupActionTask(this,23),"重新读取","backup-reload",false);
        }else if(screenName.equals("actions")){
            // Row tags are built from selectedId, which lets handleBack refocus the exact action
            // row when leaving a sub-screen.
            if(selectedRecord==null)addNote("正在读取备份…");
            else{
                addNote(typeLabel(selectedRecord.request.kind)+"  "+formatTime(selectedRecord.request));
                final LinearLayout panel=activity.createPanel();this.sheet.contentLayout.addView(panel);
                addRow(panel,"恢复","","backup-restore-"+selectedId,new BackupActionTask(this,2));
                addRow(panel,"导出","","backup-export-"+selectedId,new BackupActionTask(this,3));
                addRow(panel,"删除","","backup-delete-"+selectedId,new BackupActionTask(this,4));
            }
        }else if(screenName.equals("delete")){
            if(selectedRecord==null)addNote("正在读取备份…");
            else{addTitle("删除这份备份？");addNote(typeLabel(selectedRecord.request.kind)+"  "+formatTime(selectedRecord.request));addNote("仅删除此备份记录，当前桌面和素材保持不变。删除后无法恢复此记录。");LinearLayout actions=addButtonRow();addButton(actions,new BackupActionTask(this,27),"取消","backup-delete-cancel",false);addButton(actions,new TaskDispatcher(this,selectedId,9),"确认删除","backup-delete-confirm",true);}
        }else if(screenName.equals("record")||screenName.equals("review")){
            if(selectedRecord==null)addNote("正在读取备份…");
            else{
                // addTitle adds the first child of the cleared content, so the next line's
                // getChildAt(0) is that title, and its bottom margin is raised from 12 to 16.
                addTitle(screenName.equals("review")?"导入这份配置？":"恢复这份配置？");
                ((LinearLayout.LayoutParams)this.sheet.contentLayout.getChildAt(0).getLayoutParams()).bottomMargin=dp(16);addNote(typeLabel(selectedRecord.request.kind)+"  "+formatTime(selectedRecord.request));addNote("包含桌面布局、外观、应用顺序、快捷按钮和素材清单。");addText(screenName.equals("review")?"导入后保存到备份记录，不会立即改变桌面。":"恢复时会核验配置，并结束手机设置连接。备忘录、儿童规则、学习记录和系统授权保持当前状态。",14.464f,23.8656f,0,19.2f,0xb3ffffff);
                addText(screenName.equals("review")?"素材已通过校验；不支持的备份格式不会应用。":"恢复时会校验素材；不支持的备份格式不会应用。",14.464f,23.8656f,0,0,0xb3ffffff);LinearLayout actions=addButtonRow();addButton(actions,new BackupActionTask(this,27),"取消","backup-cancel",false);addButton(actions,new BackupActionTask(this,1),screenName.equals("review")?"保存到备份记录":"确认恢复","backup-confirm",true);}
        }else if(screenName.equals("formats")){
            addNote("选择导出内容");
            LinearLayout media=addSection("备份文件");
            // The chosen-format marker is added to whichever row matches mediaIncluded. Each row
            // also shows its estimated size from sizeLabel.
            addRow(media,"仅配置",sizeLabel(false)+(mediaIncluded?"":"  已选择"),"backup-format-config",new BackupActionTask(this,8));
            addRow(media,"配置及素材",sizeLabel(true)+(mediaIncluded?"  已选择":""),"backup-format-media",new BackupActionTask(this,9));
            addNote(mediaIncluded?"打包壁纸、视频、头像和应用封面，可在其他设备恢复。":"只导出配置和素材清单；恢复时本机需有匹配的素材。");
            LinearLayout delivery=addSection("保存到");
            addRow(delivery,"手机或电脑下载","同一局域网","backup-export-phone",new BackupActionTask(this,10));
            addRow(delivery,"本机或 U 盘","系统选择保存位置","backup-export-local",new BackupActionTask(this,11));
        }else if(screenName.equals("import")){
            final LinearLayout delivery=addSection("导入方式");
            addRow(delivery,"手机或电脑传入","同一局域网","backup-phone-import",new BackupActionTask(this,12));
            addRow(delivery,"系统选择文件","JSON 或 ZIP","backup-system-import",new BackupActionTask(this,5));
            addRow(delivery,"本机文件","浏览存储","backup-local-import",new BackupActionTask(this,13));
            addRow(delivery,"U 盘文件","浏览 U 盘","backup-usb-import",new BackupActionTask(this,14));
            addRow(delivery,"已接收文件","文件传输记录","backup-received-import",new BackupActionTask(this,15));
            addNote("接收后先核对备份，再在电视确认保存。导入不会立即恢复桌面。");
        }else if(screenName.equals("files")){
            LinearLayout navigation=activity.createRow();
            AlphaFadeView up=makeButton("上一级","backup-file-up",new BackupActionTask(this,16),false);
            navigation.addView(up,new LinearLayout.LayoutParams(-2,dp(46.08f)));
            // Only the tree-based modes 0 and 1 offer read options.
            if(fileMode<2){
                AlphaFadeView pick=makeButton("读取选项","backup-file-options",new BackupActionTask(this,17),false);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,dp(46.08f));params.leftMargin=dp(8);navigation.addView(pick,params);
            }
            this.sheet.contentLayout.addView(navigation);
            // The label is chosen in this order: received files for mode 2, then the granted tree,
            // then the storage root when no local directory is set, and otherwise that directory's
            // name.
            addText(fileMode==2?"已接收文件":treeUri!=null?"已授权目录":localDir==null?"存储根目录":localDir.getName(),16,25.6f,12,8,0xb3ffffff);
            final LinearLayout panel=activity.createPanel();this.sheet.contentLayout.addView(panel);
            // The empty note waits for loading to finish, so a scan in progress does not show
            // "nothing found".
            if(records.isEmpty()&&!busy)addNote("没有可读取的备份，可使用系统选择文件、授权目录或手机传入。");
            for(final FileEntry record:(List<FileEntry>)records)addRow(panel,record.name,record.isDirectory?"文件夹":StorageFiles.formatSize(record.size),"backup-file-"+record.uri,new TaskDispatcher(this,record,8));
        }else if(screenName.equals("file-options")){
            this.sheet.titleView.setText("读取桌面备份");
            final LinearLayout panel=addSection("读取选项");
            addRow(panel,"系统选择文件","单个备份","backup-file-pick",new BackupActionTask(this,5));addRow(panel,"授权目录","选择本机或 U 盘目录","backup-file-tree",new BackupActionTask(this,6));addRow(panel,"重新读取存储","刷新","backup-file-reread",new BackupActionTask(this,7));
            scheduleRender();
        }else if(screenName.equals("session")){
            // The QR screen is drawn only once both the server and its bitmap exist. Until then it
            // shows a preparing note.
            BackupServer current=session;if(current==null||qrBitmap==null)addNote("正在准备连接…");
            else{
                LinearLayout summary=activity.createRow();summary.setGravity(Gravity.CENTER_VERTICAL);summary.setPadding(dp(18),dp(18),dp(18),dp(18));summary.setBackgroundDrawable(activity.createGradientBackground(9.6f,0x06ffffff,0x06ffffff,0x29ffffff));
                RoundedImageView qr=new RoundedImageView(activity,activity.uiScale);qr.setImageBitmap(qrBitmap);qr.setContentDescription("备份传输二维码");
                summary.addView(qr,new LinearLayout.LayoutParams(dp(144),dp(144)));
                // The server origin and pairing code are printed below the QR code, so the address
                // can also be typed by hand.
                ViewGroup text=activity.createColumn();text.addView(makeTextView(phoneTransfer?"传入桌面备份":"下载桌面备份",20,28,0xffffffff));text.addView(makeTextView("同一局域网  连接闲置 10 分钟后结束",14.72f,23.552f,0xb3ffffff));text.addView(makeTextView(current.serverOrigin()+"\n连接码  "+current.pairingCode,12.16f,19.456f,0xb3ffffff));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);params.leftMargin=dp(24);summary.addView(text,params);this.sheet.contentLayout.addView(summary);
                // On the download path startExport has already checked that exportFile is
                // a file.
                if(!phoneTransfer)addText(defaultFileName()+"  "+StorageFiles.formatSize(exportFile.length()),14,21,16,0,0xb3ffffff);
                LinearLayout actions=addButtonRow();addButton(actions,new BackupActionTask(this,18),"结束连接","backup-end-session",false);
            }
        }else if(screenName.equals("expired")){
            addNote("连接已结束。已保存的备份和当前桌面保持不变。");
            LinearLayout actions=addButtonRow();addButton(actions,new BackupActionTask(this,26),"重新开启连接","backup-restart",true);addButton(actions,new BackupActionTask(this,27),"返回","backup-return",false);
        }else if(screenName.equals("receiving")){
            // progressView is stored so received-byte counts can update it in place.
            // setEnabled(true) overrides makeButton's !busy state, and a separate click listener
            // replaces the one makeButton set, so receiving can be cancelled while busy.
            addTitle(receivingLabel);progressView=makeTextView(StorageFiles.formatSize(bytesDone)+" / "+StorageFiles.formatSize(totalBytes),16,25.6f,0xb3ffffff);this.sheet.contentLayout.addView(progressView);addNote("正在接收并校验备份，当前桌面不会改变。");AlphaFadeView cancel=makeButton("取消接收","backup-cancel-receive",new BackupActionTask(this,0),false);cancel.setEnabled(true);cancel.setOnClickListener(new ClickListener(2,this));this.sheet.contentLayout.addView(cancel,new LinearLayout.LayoutParams(-2,dp(46.08f)));
        }
        // The receiving screen shows its own progress, so the generic busy line is left out there.
        if(busy&&!screenName.equals("receiving"))addText("正在处理…",16,25.6f,16,0,0xb3ffffff);
        if(!noticeText.isEmpty())addText(noticeText,16,25.6f,12,0,0xffffffff);
        focusTag=target;scheduleRender();
    }

    /**
     * Posting to contentLayout runs the focus task after the rebuilt views are attached. The sheet
     * and tag are captured now, so the task works on the sheet that was current when it was
     * scheduled.
     */
    public final void scheduleRender(){
        if(canShowSheet()&&!sheetHidden){
            String target=focusTag;
            SheetDialog current=sheet;
            current.contentLayout.post(new app.action.DispatchTask(this,current,target,12));
        }
    }

    /**
     * Rows start enabled only when not busy. Callers such as the list screen can change that
     * afterwards through the returned row.
     */
    public final SettingsRow addRow(LinearLayout section,String title,String value,String itemId,Runnable action){SettingsRow row=new SettingsRow(activity,title,"");row.hideIcon();row.setTextSizes(13.92f,11.52f);row.setValueText(value);row.setArrowIcon("arrow");tagView(row,itemId);row.setRowEnabled(!busy);row.setOnClickListener(new ClickDispatcher(this,action,1));section.addView(row,new LinearLayout.LayoutParams(-1,dp(59.629f)));return row;}

    /**
     * Clearing the picked file, directories and tree URIs first keeps the previous source from
     * leaking into the new scan.
     */
    public final void setFileMode(int mode){
        fileMode=mode;
        pickedFile=null;
        localDir=null;
        treeRootUri=null;
        treeUri=null;
        pendingTasks.clear();
        // Modes below 2 browse a previously granted document tree
        if(fileMode<2){
            // Mode 1 asks for the saved USB tree. A saved URI is kept only while it is still
            // accessible; otherwise it is dropped and the scan falls back to non-tree browsing.
            boolean usb=fileMode==1;
            Uri uri=ComponentChecker.getSavedTreeUri(activity,usb);
            treeUri=uri;
            if(uri!=null&&ComponentChecker.isAccessible(activity,uri)){
                treeRootUri=ComponentChecker.rootDocumentUri(treeUri);
            }else{
                treeUri=null;
            }
        }
        navigate("files","backup-file-up");
        scanBackupFiles();
    }

    /**
     * Checks run in a fixed order: busy, then LAN address, then, for downloads only, that
     * exportFile still exists. Each failure leaves a notice and starts nothing.
     */
    public final void startExport(){
        if(busy)return;
        String address=DeviceInfo.findLocalIpAddress(activity);
        if(address==null){
            noticeText="未连接局域网，请连接 Wi-Fi 或网线";
            rebuildSheet();
            return;
        }
        if(!phoneTransfer){
            File file=exportFile;
            if(file==null||!file.isFile()){
                navigate("formats","backup-export-phone");
                noticeText="导出文件已不可用，请重新导出";
                rebuildSheet();
                return;
            }
        }
        // cancelSession increments sessionToken before it is read. For example, 3 becomes 4 and
        // the new job carries 4, so tasks from the old session are left holding 3.
        cancelSession();
        hostAddress=address;
        int token=sessionToken;
        sessionRunning=true;
        busy=true;
        noticeText="";
        rebuildSheet();
        // Phone uploads need no source file, so they pass null and a generic label, while
        // downloads pass exportFile and its default name.
        boolean imported=phoneTransfer;
        File file=imported?null:exportFile;
        String label=imported?"桌面备份":defaultFileName();
        worker.execute(new BackgroundJob(this,address,file,label,imported,token));
    }

    /**
     * The counter is incremented first, and session is cleared before the old server is handled,
     * so pending work sees both changes. The old server is marked closed at once and its shutdown
     * task runs on the worker.
     */
    public final void cancelSession(){
        sessionToken++;
        mainHandler.removeCallbacks(sessionTimeout);
        sessionRunning=false;
        BackupServer current=session;
        session=null;
        qrBitmap=null;
        if(current!=null){
            current.closed=true;
            worker.execute(new TaskRunner(17,current));
        }
    }

    public final TextView makeTextView(String text,float size,float lineHeight,int color){TextView label=activity.createTextView(text,12);QuickControlsPanel.applyBaseTextStyle(label,size,lineHeight,activity.uiScale,color);return label;}

    /**
     * Every button except the first in a row gets an 8dp left gap.
     */
    public final void addButton(LinearLayout layout,Runnable action,String label,String itemId,boolean focused){AlphaFadeView button=makeButton(label,itemId,action,focused);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,-1);if(layout.getChildCount()>0)params.leftMargin=dp(8);layout.addView(button,params);}

    /**
     * The row is 46.08dp tall, matching the button height used elsewhere, and sits 24dp below the
     * content above it.
     */
    public final LinearLayout addButtonRow(){LinearLayout row=activity.createRow();row.setGravity(8388629);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(46.08f));params.topMargin=dp(24);sheet.contentLayout.addView(row,params);return row;}

    /**
     * Ignored while busy. When previousSheet is set, this sheet is the action sub-sheet: its top
     * screen dismisses the dialog, and the delete, record and formats screens return to actions
     * with focus on the row that opened them.
     */
    public final void handleBack(){
        if(busy)return;
        if(previousSheet!=null){
            if(screenName.equals("actions")){
                sheet.dialog.dismiss();
                return;
            }
            if(screenName.equals("delete")||screenName.equals("record")||screenName.equals("formats")){
                navigate("actions",screenName.equals("delete")?"backup-delete-"+selectedId:screenName.equals("record")?"backup-restore-"+selectedId:"backup-export-"+selectedId);
                return;
            }
        }
        // Leaving delete drops the loaded record and reloads the list, so the list reflects any
        // deletion.
        if(screenName.equals("delete")){
            selectedRecord=null;
            navigate("list","backup-record-"+selectedId);
            refreshRecords();
            return;
        }
        // Review has an upload session open, so it is cancelled here before falling through to the
        // last branch, which returns to the list.
        if(screenName.equals("review"))cancelSession();
        if(screenName.equals("list")){
            if(!busy&&sheet!=null)sheet.dialog.dismiss();return;
        }
        // The transfer screens return to the screen that started them, chosen by phoneTransfer,
        // after the session has ended.
        if(screenName.equals("session")||screenName.equals("expired")){
            cancelSession();
            boolean imported=phoneTransfer;
            navigate(imported?"import":"formats",imported?"backup-phone-import":"backup-export-phone");return;}
        if(screenName.equals("files")||screenName.equals("file-options")){navigate("import","backup-local-import");return;}
        if(screenName.equals("formats")&&!autoSource){selectedRecord=null;navigate("list","backup-record-"+selectedId);refreshRecords();return;}
        // Focus goes to the import button when no record id was ever selected, and to that record
        // otherwise.
        selectedRecord=null;pendingLabel="";navigate("list",selectedId.isEmpty()?"backup-import":"backup-record-"+selectedId);refreshRecords();
    }

    /**
     * The action is wrapped in a TaskDispatcher rather than set directly. The focused style uses
     * brighter fill and border colors, and the text size scales with uiScale.
     */
    public final AlphaFadeView makeButton(String label,String itemId,Runnable action,boolean focused){AlphaFadeView button=activity.createButton(label,new TaskDispatcher(this,action,7));tagView(button,itemId);button.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.uiScale*11.712f);button.setPadding(activity.toPixels(13.71f),0,activity.toPixels(13.71f),0);button.setBackgroundDrawable(new RoundedDrawable(activity.uiScale,21.12f,12,focused?0x29ffffff:0x0dffffff,focused?0x4dffffff:0x1fffffff,false,false));button.setTextColor(RoundedDrawable.buildStateList(-1));button.setEnabled(!busy);return button;}

    /**
     * The text just added is the last child of contentLayout, which is how the heavier weight
     * reaches it.
     */
    public final void addSectionTitle(String text){addText(text,17.28f,25.92f,0,8,0xb3ffffff);ViewGroup layout=sheet.contentLayout;QuickControlsPanel.applyTypeface((TextView)layout.getChildAt(layout.getChildCount()-1),500);}

    public final void addText(String text,float size,float lineHeight,float top,float bottom,int color){TextView label=makeTextView(text,size,lineHeight,color);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(top);params.bottomMargin=dp(bottom);sheet.contentLayout.addView(label,params);}

    /**
     * Records the activity's focused view before the sheet takes focus. Unlike the action
     * sub-sheet, this main sheet also installs a cancel listener.
     */
    public final void showMainSheet(){
        focusedView=activity.getCurrentFocus();
        SheetDialog current=new SheetDialog(activity,"桌面备份与恢复",null);sheet=current;
        closeButton=current.addCloseButton("关闭",new BackupActionTask(this,27));
        tagView(closeButton,"sheet-close");
        sheet.setActionsVisible(false);
        sheet.applyWrapLayout(489.6f,460f);
        sheet.dialog.setOnKeyListener(new BackKeyListener(this,0));
        sheet.dialog.setOnCancelListener(new DialogCancelListener2(this,current));
        sheet.dialog.setCancelable(false);
        sheet.dialog.setOnDismissListener(new SheetDismissListener(this,current,0));
        String target=focusTag;
        rebuildSheet();
        sheet.show(null);
        focusTag=target;
        scheduleRender();
        if(sheetHidden)sheet.dialog.hide();
    }

    /**
     * Returns an empty string when no record is selected, and a fallback text when estimating the
     * size throws IOException.
     */
    public final String sizeLabel(boolean withMedia){
        if(selectedRecord==null)return "";
        try{
            return "约 "+StorageFiles.formatSize(DesktopBackupManager.estimateSize(selectedRecord.request,withMedia));
        }catch(IOException e){
            return "大小无法读取";
        }
    }

    /**
     * On the review screen the session is only cancelled and the screen stays as it is. Otherwise
     * the expired screen is shown.
     */
    public final void restartSession(){
        cancelSession();
        if(screenName.equals("review"))return;
        // Moving exportToken on leaves any in-flight export or import holding an out-of-date
        // token.
        exportToken++;
        pendingLabel="";
        busy=false;
        navigate("expired","backup-restart");
    }

    /**
     * selectedId changes only for records not chosen automatically, so back navigation keeps
     * focusing the last record picked by hand. Export resets to config-only, and busy stays set
     * until callback mode 9 arrives.
     */
    public final void selectRecord(JsonEntry record,boolean autoSource){
        selectedRecord=record;
        if(!autoSource)selectedId=record.request.backupId;
        this.autoSource=autoSource;
        mediaIncluded=false;
        busy=true;
        rebuildSheet();
        ValueBinding callback=new ValueBinding(this,9);
        backupWorker.executor.execute(new app.action.DispatchTask(backupWorker,record,callback,17));
    }

    /**
     * The timestamp is the record's creation time, or the current time when no record is selected.
     * The extension follows mediaIncluded, for example .zip when media is included.
     */
    public final String defaultFileName(){
        JsonEntry record=selectedRecord;
        return "QuietTV_桌面备份_"+new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.ROOT).format(new Date(record==null?System.currentTimeMillis():record.request.createdAt))+(mediaIncluded?".zip":".json");
    }

    /**
     * Cancels visible toasts and clears both notice and error, so messages never carry over to
     * another screen.
     */
    public final void navigate(String screen,String itemId){Toaster.forActivity(activity).cancelAll();screenName=screen;focusTag=itemId;errorText="";noticeText="";rebuildSheet();}

    public final LinearLayout addSection(String title){addSectionTitle(title);LinearLayout panel=activity.createPanel();LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.bottomMargin=dp(16);sheet.contentLayout.addView(panel,params);return panel;}

    public final void addTitle(String text){TextView title=makeTextView(text,24,36,0xffffffff);QuickControlsPanel.applyTypeface(title,500);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.bottomMargin=dp(12);sheet.contentLayout.addView(title,params);}

    /**
     * Each call gives the view a freshly generated id and a focus listener bound to its tag.
     * Touch-mode focus is enabled so remote-style focus can land on it.
     */
    public final void tagView(View view,String tag){view.setTag(tag);Field field=ViewFields.cachedField;view.setId(View.generateViewId());view.setFocusableInTouchMode(true);view.setOnFocusChangeListener(new FocusDispatcher(this,tag,5));}

    /**
     * A name that is not a backup file only sets a notice. busy is not set and no token is used.
     */
    public final void importFile(FileEntry entry){
        if(busy)return;
        if(!isBackupFileName(entry.name)){
            noticeText="请选择 JSON 或 ZIP 桌面备份";
            rebuildSheet();
            return;
        }
        // Each import takes a new exportToken, which the task carries for matching its result.
        int token=++exportToken;
        busy=true;
        errorText="";
        noticeText="";
        rebuildSheet();
        worker.execute(new FileLoadTask2(this,entry,token));
    }

    /**
     * The new exportToken travels with the path to the result dispatcher.
     */
    public final void downloadBackup(String path){
        int token=++exportToken;
        busy=true;
        rebuildSheet();
        backupWorker.runAsync(new ChildRecordAction(path,4),new ResultDispatcher(this,token,path,1));
    }

    /**
     * The operation runs on the backup executor, and its result goes through a SwitchDispatcher
     * that wraps the caller's callback.
     */
    public final void sendToPhone(ContentLoader operation,ValueBinding callback){
        if(busy)return;
        busy=true;
        errorText="";
        noticeText="";
        rebuildSheet();
        SwitchDispatcher dispatcher=new SwitchDispatcher(this,callback,8);
        backupWorker.executor.execute(new ReadTaskRunnable(backupWorker,operation,dispatcher,0));
    }

    public final void addNote(String text){addText(text,16,25.6f,0,16,0xb3ffffff);}

    /**
     * Every draw path checks this, so calls made after destruction or before a sheet exists do
     * nothing.
     */
    public final boolean canShowSheet(){return !destroyed&&sheet!=null&&!activity.isFinishing()&&!activity.isDestroyed();}

    /**
     * Sizes are scaled by 0.75 before conversion. For example, dp(16) passes 12 to toPixels.
     */
    public final int dp(float value){return activity.toPixels(value*0.75f);}

    /**
     * Only the phone path needs a LAN address. Local export skips that check.
     */
    public final void exportLocal(boolean local){
        if(!busy&&selectedRecord!=null){
            if(!local&&DeviceInfo.findLocalIpAddress(activity)==null){
                noticeText="未连接局域网，请连接 Wi-Fi 或网线";
                rebuildSheet();
                return;
            }
            int token=exportToken+1;
            exportToken=token;
            busy=true;
            errorText="";
            noticeText="";
            // Each export writes to a new random name under the cache's desktop-backup-export
            // folder, so it cannot overwrite an earlier export.
            exportFile=new File(new File(activity.getCacheDir(),"desktop-backup-export"),UUID.randomUUID()+(mediaIncluded?".zip":".json"));
            rebuildSheet();
            // The record, media choice and file are copied into locals, and the progress and
            // result callbacks both carry the token, so later field changes do not alter the
            // queued export.
            JsonEntry record=selectedRecord;
            boolean withMedia=mediaIncluded;
            File file=exportFile;
            BackupImporter progress=new BackupImporter(this,token,1);
            FileSaveTask result=new FileSaveTask(this,local,token);
            backupWorker.executor.execute(new BackupExportTask(backupWorker,file,record,withMedia,progress,result));
        }
    }
}
