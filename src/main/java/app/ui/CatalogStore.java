/*
 * One class serves several unrelated stores and callbacks, and each constructor picks the role by
 * what it puts into the untyped host and backing fields. Each method casts those fields to the
 * types its role needs, so calling a method on an instance built by another constructor fails with
 * a ClassCastException. The roles are: a phone job registry with a two-thread pool, a
 * received-file directory with a single-transfer flag, and a four-slot signed cinema cache. The
 * others are a screensaver settings file with an in-memory copy, a main-thread call runner, a
 * validated two-part question bank, a diagnostic HTTP connection limiter, and wallpaper and dock
 * settings callbacks.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import home.quiet.tv.AppManagementActivity;

import app.concurrent.WorkerThreadFactory;
import fi.iki.elonen.NanoHTTPD.AsyncRunner;
import fi.iki.elonen.NanoHTTPD.ClientHandler;
import app.files.FileNames;
import app.io.AtomicFile2;
import app.maintenance.Comparators;

import java.util.TimeZone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-runner, child-link and text-channel callbacks, each of which only
 * works on an instance built with the matching constructor.
 */
public final class CatalogStore implements ChildLink,AsyncRunner,TextChannel {
  /**
   * Process-wide settings instance, created lazily by getInstance and never replaced afterwards.
   */
  public static CatalogStore instance;
  /**
   * Role-dependent: a job map, a directory, a settings file, a Context, a client set, a
   * question-bank version string or a settings key, depending on the constructor.
   */
  public final Object host;
  /**
   * Role-dependent partner of host: a thread pool, busy flag, signing key copy, cached settings,
   * main-thread Handler, question map or UI object.
   */
  public Object backing;
  public static final String[] GRADE_LEVELS={"一年级","二年级","三年级","四年级","五年级","六年级"};
  public static final String[] SUBJECTS={"语文","数学","英语","科学","文化常识","益智问答","自定义出题"};
  /**
   * Rows line up with GRADE_LEVELS by index. The constructor checks only the first three rows for
   * a minimum question count.
   */
  public static final String[][] KNOWLEDGE_POINTS={{"20以内加减法"},{"100以内加减法","乘法口诀"},{"乘法口诀","两位数乘法"},{"四则运算"},{"小数与分数"},{"比例与几何"}};

  /**
   * Puts the Context in host; enableAdb and getVolumeInfo read it from there.
   */
  public CatalogStore(Object title,Context date) {
    backing=title;
    host=date;
  }

  /**
   * Pairs a UI or settings object (backing) with host, which is either an activity or the settings
   * key that read and write act on.
   */
  public CatalogStore(Object title,Object date) {
    host=title;
    backing=date;
  }

  /**
   * Job registry: insertion-ordered tasks keyed by id. At most two jobs run at once on the pool.
   */
  public CatalogStore() {
    host=new LinkedHashMap<String,PhoneTask>();
    backing=Executors.newFixedThreadPool(2,new WorkerThreadFactory(6));
  }

  /**
   * Wraps JSONException in IOException so callers handle a single exception type.
   */
  public static JSONObject taskToJson(PhoneTask date) throws IOException {
    try {
      return new JSONObject().put("taskId",date.id).put("message",date.message).put("state",date.state);
    } catch(JSONException error) {
      throw new IOException(error);
    }
  }

  // Maps a day to one of four rotating cache slots.
  public static int cycleIndexOf(String date) throws IOException {
    // Called only to reject malformed or impossible dates with the strict parser; the shifted
    // result is thrown away.
    shiftDate(date,0);
      SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
    long days;
    try {
      // Whole days since the epoch in UTC, so the slot does not depend on the device time zone.
      days=format.parse(date).getTime()/86400000L;
    } catch(ParseException error) {
      throw new IOException(error);
    }
    // Double modulo keeps the slot in 0..3 for days before the epoch: day 4 gives 0, day -1 gives
    // (-1+4)%4 = 3. Dates four days apart share a slot.
    return (int)(((days%4)+4)%4);
  }

  /**
   * Rejects text that is blank after trimming or longer than value characters. The message is
   * built from title and value.
   */
  public static void validateTextLength(int value,String date,String title) throws IOException {
    if(date.trim().isEmpty()||date.length()>value) throw new IOException(title+"需为 1–"+value+" 个字");
    for(int index=0;index<date.length();index++) {
      char character=date.charAt(index);
      // Newline is the only control character allowed; tab and carriage return are rejected.
      if(java.lang.Character.isISOControl(character)&&character!='\n') throw new IOException(title.concat("包含无效字符"));
    }
  }

  /**
   * Marks the task as finished but with an unverified outcome. The lock on the task keeps readers
   * from seeing a half-updated result, message and state.
   */
  public static void markResultUnconfirmed(PhoneTask date,JSONObject title,String context) {
    synchronized(date){
      date.result=title;
      date.message=context;
      date.state="unknown";
      date.logger.finish("UNKNOWN","result_unconfirmed");
    }
  }

  /**
   * Checks the size first, so a file of the wrong length fails without hashing. The caller owns
   * the stream and must close it.
   */
  public static void verifyImageChecksum(FileInputStream date,long title,CinemaFeed context) throws IOException {
    if(title!=context.imageBytes) throw new IOException("Cinema cache image size changed");
    try {
      MessageDigest bytes=MessageDigest.getInstance("SHA-256");
      byte[] value=new byte[8192];
      int index;
      while((index=date.read(value))!=-1) bytes.update(value,0,index);
      StringBuilder bits=new StringBuilder();
      // Masking with 255 turns the signed byte into 0..255, so each byte prints as exactly two
      // lowercase hex digits.
      for(byte item:bytes.digest()) bits.append(String.format(Locale.US,"%02x",item&255));
      if(!context.imageSha256.equals(bits.toString())) throw new IOException("Cinema cache image checksum changed");
    } catch(NoSuchAlgorithmException error) {
      throw new IOException(error);
    }
  }

  /**
   * Same locking as markResultUnconfirmed, but it also forces progress to 100.
   */
  public static void markCompleted(PhoneTask date,JSONObject title,String context) {
    synchronized(date){
      date.result=title;
      date.message=context;
      date.progress=100;
      date.state="completed";
      date.logger.finish("COMPLETED","explicit_completion");
    }
  }

  /**
   * Returns the yyyy-MM-dd date moved by the given number of days, in UTC. A shift of 0 is used as
   * a pure validity check.
   */
  public static String shiftDate(String text,int date) throws IOException {
      SimpleDateFormat title=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
      title.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Non-lenient parsing rejects impossible dates such as day 30 of February instead of rolling
      // them into the next month.
      title.setLenient(false);
    ParsePosition context=new ParsePosition(0);
    java.util.Date value=title.parse(text,context);
    // The regex demands exactly 4-2-2 digits, and the index check rejects trailing text that
    // parse(text, position) would otherwise ignore.
    if(!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")||value==null||context.getIndex()!=text.length()) throw new IOException("Invalid cinema date");
    Calendar bits=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    bits.setTime(value);
    // Field 6 is Calendar.DAY_OF_YEAR. add() carries across year ends, so adding 1 to the last day
    // of a year gives the first day of the next.
    bits.add(6,date);
    return title.format(bits.getTime());
  }

  public static void markFailed(PhoneTask date,String context) {
    // A failure counts as a cancellation when the user cancelled or the phone connection is no
    // longer available.
    date.state=date.cancelled||!date.connection.isAvailable()?"cancelled":"failed";
    date.message=context;
    date.logger.finish(date.state.toUpperCase(Locale.ROOT),"explicit_failure");
  }

  public static synchronized CatalogStore getInstance(Context date) {
    // Uses the application context, and mode 0 selects the screensaver-settings role in the
    // (Context,int) constructor.
    if(instance==null) instance=new CatalogStore(date.getApplicationContext(),0);
    return instance;
  }

  public ArrayList<DiagnosticArchive> listReceivedFiles() {
    ArrayList<DiagnosticArchive> list=new ArrayList<>();
    // listFiles returns null when the directory is missing or unreadable, which gives an empty
    // list.
    File[] files=((File)host).listFiles();
    if(files!=null) {
      for(File file:files) {
        if(file.getName().endsWith(".json")) {
          try {
            list.add(readRecord(file.getName().replaceFirst("\\.json$","")));
          } catch(IOException error) {
            // Unreadable records are left out of the listing.
          }
        }
      }
    }
    Collections.sort(list,new Comparators(13));
    return list;
  }

  public Object runOnMainThread(Callable task,Condition2 connection) throws IOException {
    // The wrapped task is posted to the main looper and the caller blocks, so this must not be
    // called from the main thread itself or it waits out the timeout.
    FutureTask future=new FutureTask(new GuardTask2(connection,task,2));
    ((Handler)backing).post(future);
    try {
      // Waits at most 5 seconds for the main thread to run the task.
      return future.get(5L,TimeUnit.SECONDS);
    } catch(InterruptedException error) {
      Thread.currentThread().interrupt();
      // cancel(false) does not interrupt a task that has already started. The outcome is therefore
      // reported as needing verification, not as failed.
      future.cancel(false);
      throw new IOException("操作结果待核对",error);
    } catch(TimeoutException error) {
      future.cancel(false);
      throw new IOException("操作结果待核对",error);
    } catch(ExecutionException error) {
      // IOExceptions from the task pass through unchanged; any other cause is wrapped as an
      // unconfirmed operation.
      if(error.getCause() instanceof IOException) throw (IOException)error.getCause();
      throw new IOException("操作未确认",error.getCause());
    }
  }

  public void applyOnMainThread(String title,ConnectionInfo session) throws IOException {
    // Only success or an exception matters here; the returned JSON is discarded.
    JSONObject result=(JSONObject)runOnMainThread(new RequestTask(2,this,session,title),session);
  }

  public File transferFile(String id,String suffix) throws IOException {
    // The id must pass isValidId before it is joined to the directory. A transfer's .part, .data
    // and .json files share one id and differ by suffix.
    if(!TransferSupport.isValidId(id)) throw new IOException("文件标识无效");
    return new File((File)host,FileNames.join(id,suffix));
  }

  public ArrayList<QuestionParser> filterQuestions(String grade,String[] subjects) {
    ArrayList<QuestionParser> list=new ArrayList<>();
    // Linear scan over all loaded questions from both banks, keeping load order.
    for(QuestionParser question:((LinkedHashMap<String,QuestionParser>)backing).values()) {
      if(question.grade.equals(grade)&&Arrays.asList(subjects).contains(question.subject)) list.add(question);
    }
    return list;
  }

  public synchronized QuizSettingsStore findValidEntry(String date) {
    QuizSettingsStore title=loadEntry(date);
    // Slots are shared by dates four days apart, so an entry is returned only when its content
    // date is exactly the one asked for.
    return title==null||!date.equals(((CinemaFeed)title.primary).contentDate)?null:title;
  }

  public QuizSettingsStore loadEntry(String date) {
    try {
      // The manifest is parsed and checked against the stored key bytes in backing; a bad
      // signature throws and yields null.
      CinemaFeed title=CinemaFeed.parseSigned(new AtomicFile2(slotFile(date,".signed.json")).readFully(),(byte[])backing);
      // A manifest whose date maps to another slot is treated as foreign and ignored.
      if(cycleIndexOf(date)!=cycleIndexOf(title.contentDate)) return null;
      File context=slotFile(date,".jpg"),item=new File(context.getPath()+".new"),bits=new File(context.getPath()+".bak");
      // A .bak left by an interrupted write is moved back over the image before it is read.
      if(bits.exists()) AtomicFile2.rename(bits,context);
      // A leftover .new is removed only when the main image exists.
      if(item.exists()&&context.exists()&&!item.delete()) Log.e("AtomicFile","Failed to delete outdated new file "+item);
      FileInputStream value=new FileInputStream(context);
      try {
        // The image must match the size and SHA-256 in the manifest, so an image and manifest from
        // different writes are rejected.
        verifyImageChecksum(value,context.length(),title);
      } finally {
        value.close();
      }
      return new QuizSettingsStore(title,context);
    } catch(IOException|RuntimeException error) {
      // Any read, parse or check failure means "no usable cache entry" rather than an error.
      return null;
    }
  }

  public DiagnosticArchive receiveFile(InputStream input,long length,String name,Condition cancel,ProgressListener progress) throws IOException {
    // The sanitized name is what gets stored in the record; the raw name is not used again.
    String safeName=AppHelpers.sanitizeFileName(name);
    AtomicBoolean busy=(AtomicBoolean)backing;
    // Only one transfer may run at a time. The flag is cleared in the finally block even when the
    // transfer fails.
    if(!busy.compareAndSet(false,true)) throw new IOException("已有文件正在传输，请稍后再试");
    String id=UUID.randomUUID().toString();
    File part=transferFile(id,".part");
    DiagnosticArchive record;
    try {
      // Counts only records that readRecord accepts. At 200 records new files are refused.
      int count=listReceivedFiles().size();
      DiagnosticLog2.logInfo("storage.file_limit","storage=internal_received_files count="+count+" maximumFiles=200");
      if(count>=200) throw new IOException("接收区已满，请在电视逐个删除不需要的文件");
      long used=receivedBytesTotal();
      long usableSpace=((File)host).getUsableSpace();
      // Byte limit is the smallest of 209715200, 524283904 minus the bytes already stored, and
      // free space minus 33554432. For example, with 104857600 bytes used and 1073741824 free this
      // is min(209715200, 419426304, 1040187392) = 209715200.
      long limit=Math.min(209715200L,Math.min(524283904L-used,usableSpace-33554432L));
      StorageAudit.logBudget("internal_received_files","receive",length,usableSpace,33554432L,524288000L,used,limit);
      HashingInputStream hashed=new HashingInputStream(input);
      long copied;
      try(FileOutputStream output=new FileOutputStream(part)) {
        copied=TransferSupport.copyLimited(hashed,output,length,limit,cancel,progress);
        // The data is forced to disk before the rename, so a .data file never holds unsynced
        // bytes.
        output.getFD().sync();
      }
      if(!part.renameTo(transferFile(id,".data"))) throw new IOException("文件保存失败");
      String fingerprint;
      // The fingerprint is read after the copy, so it covers exactly the bytes that passed through
      // the hashing stream.
      record=new DiagnosticArchive(id,safeName,copied,System.currentTimeMillis(),fingerprint=hashed.getHashKey());
      AtomicFile2 recordFile=new AtomicFile2(transferFile(id,".json"));
      FileOutputStream output=null;
      try {
        output=recordFile.startWrite();
        output.write(record.toJson().toString().getBytes(Charsets.UTF_8));
        recordFile.finishWrite(output);
      } catch(IOException|JSONException error) {
        if(output!=null) recordFile.failWrite(output);
        // Removes the data file so no .data stays behind without a record; listing works from
        // records, so such a file would not be listed.
        if(!transferFile(id,".data").delete()) System.err.println("QuietTV: unrecorded transfer data file retained");
        throw new IOException("文件记录保存失败",error);
      }
      DiagnosticLog2.logInfo("file.evidence.saved","transfer="+id+" fingerprint="+fingerprint+" bytes="+copied+" stage=received_source_bytes");
    } finally {
      busy.set(false);
      // The .part file still exists only if the rename was never reached, for example after
      // cancellation or a size-limit error.
      if(part.isFile()&&!part.delete()) System.err.println("QuietTV: cancelled transfer temporary file retained");
    }
    return record;
  }

  public synchronized void refreshSettings(WallpaperCatalog title) throws IOException {
    ScreensaverSettings settings=(ScreensaverSettings)backing;
    if(settings!=null) {
      // withValidMedia may return the same object; a save and refresh happen only when it returns
      // a different instance.
      ScreensaverSettings date=settings.withValidMedia(title);
      if(date!=(ScreensaverSettings)backing) saveSettings(date);
    }
  }

  public void deleteReceivedFile(String id) throws IOException {
    // dataFile throws FileNotFoundException if the data is already gone. The record is removed
    // only after the data, so a failure leaves the record pointing at missing data.
    if(!dataFile(id).delete()) throw new IOException("文件删除失败");
    File file=transferFile(id,".json");
    if(file.isFile()&&!file.delete()) throw new IOException("文件已删除，记录清理失败");
  }

  public synchronized boolean hasRunningJob() {
    // Only tasks marked connected by tryStartJob count, so queued but unstarted tasks do not block
    // a new start.
    for(PhoneTask value:((LinkedHashMap<String,PhoneTask>)host).values()) if(value.connected&&!value.isFinished()) return true;
    return false;
  }

  public synchronized void storeCacheEntry(CinemaFeed date,File title,IoTask context) throws IOException {
    // Only feeds that carry their raw signed manifest can be cached, since that manifest is what
    // loadEntry later verifies.
    if(date.rawManifest==null) throw new IOException("Cinema cache requires a signed feed");
    // Re-parsing the raw bytes with the key makes sure the in-memory metadata matches what was
    // signed.
    CinemaFeed item=CinemaFeed.parseSigned(date.rawManifest,(byte[])backing);
    if(item.revision!=date.revision||!item.sameContent(date)) throw new IOException("Cinema metadata changed");
    QuizSettingsStore bits=loadEntry(date.contentDate);
    // Refuses an older date in the slot, a lower revision for the same date, or the same revision
    // with different content. yyyy-MM-dd strings compare correctly as text.
    if(bits!=null&&(((CinemaFeed)bits.primary).contentDate.compareTo(date.contentDate)>0||((CinemaFeed)bits.primary).contentDate.equals(date.contentDate)&&(date.revision<((CinemaFeed)bits.primary).revision||(date.revision==((CinemaFeed)bits.primary).revision&&!date.sameContent((CinemaFeed)bits.primary))))) throw new IOException("Cinema preparation moved backwards");
    // Same date and revision with the same content is already cached, so nothing is written.
    if(bits!=null&&((CinemaFeed)bits.primary).contentDate.equals(date.contentDate)&&date.revision==((CinemaFeed)bits.primary).revision) return;
    FileInputStream value=new FileInputStream(title);
    try {
      verifyImageChecksum(value,title.length(),date);
    } finally {
      value.close();
    }
    // context.run() is called between steps and before each chunk is written. If it throws, the
    // catch abandons the partial write.
    context.run();
    if(!((File)host).isDirectory()&&!((File)host).mkdirs()) throw new IOException("Cinema cache storage unavailable");
    // The image is committed before the manifest. If a crash happens between the two, loadEntry's
    // checksum check rejects the mismatched pair.
    AtomicFile2 imageFile=new AtomicFile2(slotFile(date.contentDate,".jpg"));
    FileOutputStream output=imageFile.startWrite();
    try {
        InputStream id=new FileInputStream(title);
        try {
            byte[] bytes=new byte[8192];
                int index;
                while((index=id.read(bytes))!=-1) {
                    context.run();
                    output.write(bytes,0,index);
            }
        } finally {
            id.close();
        }
      context.run();
      imageFile.finishWrite(output);
    } catch(Throwable error) {
      imageFile.failWrite(output);
      // Rethrows the original Throwable unchanged after rolling back.
      throw error;
    }
    AtomicFile2 manifestFile=new AtomicFile2(slotFile(date.contentDate,".signed.json"));
    output=null;
    try {
      output=manifestFile.startWrite();
      output.write(date.rawManifest);
      context.run();
      manifestFile.finishWrite(output);
    } catch(Throwable error) {
      if(output!=null) manifestFile.failWrite(output);
      throw error;
    }
  }

  public synchronized void saveSettings(ScreensaverSettings title) throws IOException {
      FileOutputStream date=null;
      try {
      byte[] bits=title.toJson().toString().getBytes(Charsets.UTF_8);
      date=((AtomicFile2)host).startWrite();
      date.write(bits);
      // Syncs the stream before finishWrite so the committed file is on disk.
      date.getFD().sync();
      ((AtomicFile2)host).finishWrite(date);
      // Clearing the stream keeps the catch from calling failWrite on a write that is already
      // committed.
      date=null;
      // Reads the file back and compares bytes; the in-memory copy and the backup refresh change
      // only after this check passes.
      if(!Arrays.equals(bits,((AtomicFile2)host).readFully())) throw new IOException("Screensaver settings were not committed");
      backing=title;
      BackupExecutor.scheduleRefresh();
      } catch(IOException|JSONException error) {
      if(date!=null) ((AtomicFile2)host).failWrite(date);
      throw new IOException("Unable to save screensaver settings",error);
    }
  }

  public synchronized ScreensaverSettings getSettingsFor(WallpaperCatalog date) throws IOException {
    // Makes sure the cached settings are loaded or created before they are returned.
    ensureSettings(date);
    return (ScreensaverSettings)backing;
  }

  public synchronized JSONObject listJobsJson(String title) throws IOException {
    try {
      JSONArray context=new JSONArray();
      for(PhoneTask date:((LinkedHashMap<String,PhoneTask>)host).values()) {
        // Side effect: an unfinished, unpaused task that can no longer continue is marked
        // cancelled while it is listed.
        if(!date.isFinished()&&!date.paused&&!date.canContinue()) {
          date.state="cancelled";
          date.message="连接已结束";
          date.logger.finish("CANCELLED","connection_ended_before_start");
        }
        // Prefix match with a trailing slash: "a" matches the source "a/daily" but not "ab/daily".
        if(date.source.startsWith(title+"/")) context.put(date.toJson());
      }
      return new JSONObject().put("jobs",context);
    } catch(JSONException error) {
      throw new IOException(error);
    }
  }

  public void runJob(PhoneTask value,AdbCommand date) {
    synchronized(value){
      // The started flag is set under the task's lock, so a task is handed to the pool at most
      // once.
      if(value.started||value.isFinished()) return;
      value.started=true;
    }
    ((ExecutorService)backing).execute(new TaskRunnable2(value,date,6));
  }

  public long receivedBytesTotal() {
    File[] files=((File)host).listFiles();
    long total=0L;
    if(files!=null) {
      // Sums every top-level file, including .part and .json files, not just data.
      for(File file:files) total+=file.length();
    }
    return total;
  }

  @Override public String getLabel() {
    // Reports the wallpaper id currently selected in the settings view.
    return ((WallpaperSettings)backing).selectedId;
  }

  /**
   * Reloads settings and redraws the view, preview and activity backdrop, then returns focus to
   * the picker row.
   */
  @Override public void reset() {
    WallpaperSettings context=(WallpaperSettings)backing;
    context.loadSettings();
    context.refreshView();
    context.updatePreview();
    ((AppManagementActivity)host).loadBackdrop();
    context.pickerRow.requestFocusFromTouch();
  }

  @Override public void setState(String item,boolean title) throws IOException {
    ((WallpaperSettings)backing).applyMedia(item,title);
  }

  @Override public void remove(String item) {
    WallpaperSettings context=(WallpaperSettings)backing;
    // Selection changes are ignored while a save is in progress.
    if(context.saving) return;
    context.selectedId=item;
    context.initialized=true;
    // Clears any earlier error before the new selection is applied.
    context.errorMessage="";
    context.refreshView();
    context.updatePreview();
    context.apply();
  }

  public synchronized JSONObject currentJobStatus() throws JSONException {
    // Reports the first connected, unfinished task in insertion order; an empty object means no
    // job is running.
    for(PhoneTask value:((LinkedHashMap<String,PhoneTask>)host).values()) if(value.connected&&!value.isFinished()) return new JSONObject().put("state",value.state).put("message",value.message).put("progress",value.progress);
    return new JSONObject();
  }

  public JSONObject getVolumeInfo() throws JSONException {
      AudioManager date=(AudioManager)((Context)host).getSystemService(Context.AUDIO_SERVICE);
    int value=date==null?0:date.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Volume counts as controllable only if the service exists, the music stream has a maximum
    // above 0, and volume is not fixed.
    boolean context=date!=null&&value>0&&!date.isVolumeFixed();
    return new JSONObject().put("volume",date==null?0:date.getStreamVolume(AudioManager.STREAM_MUSIC)).put("maximum",value).put("available",context);
  }

  public synchronized ScreensaverSettings loadSettings(WallpaperCatalog date) throws IOException {
    ensureSettings(date);
    try {
      // Reads the file on disk again instead of returning the cached copy.
      return ScreensaverSettings.fromJson(new JSONObject(new String(((AtomicFile2)host).readFully(),Charsets.UTF_8)));
    } catch(JSONException error) {
      throw new IOException("屏保配置无法读取，自动备份已暂停",error);
    }
  }

  public synchronized PhoneTask startJob(String title,String backupName,String date,Condition2 context) throws IOException {
    // The source is split into at most three parts: "a/daily/x" gives kind "wallpaper" and value
    // "x"; "a" alone gives kind "" and falls back to the date argument.
    String[] value=title.split("/",3);
    String item=value.length>1?value[1]:"";
    String bits=value.length>2?value[2]:date;
    return createJob(title,backupName,date,context,item.equals("daily")||item.equals("file-wallpaper")?"wallpaper":item,bits);
  }

  @Override public synchronized void closeAll() {
    // Closes every tracked client, then clears the set, so closed() callbacks are not needed here.
    for(ClientHandler handler:(HashSet<ClientHandler>)host) handler.close();
    ((HashSet<ClientHandler>)host).clear();
  }

  public synchronized PhoneTask createJob(String title,String backupName,String context,Condition2 date,String bits,String value) throws IOException {
    LinkedHashMap<String,PhoneTask> jobs=(LinkedHashMap<String,PhoneTask>)host;
    // An unfinished job with the same source is reused. If its backupName differs from the third
    // argument, the request is rejected as changed settings.
    for(PhoneTask item:jobs.values()) if(item.source.equals(title)&&!item.isFinished()) {
      if(!item.backupName.equals(context)) throw new SettingsChangedException();
      return item;
    }
    // At 16 jobs the earliest-inserted finished job is dropped. If none has finished, the new job
    // is refused.
    if(jobs.size()>=16) {
      String message=null;
      for(Map.Entry<String,PhoneTask> item:jobs.entrySet()) if(item.getValue().isFinished()) {
        message=item.getKey();
        break;
      }
      if(message==null) throw new IOException("已有任务正在处理，请稍后重试");
      jobs.remove(message);
    }
    // Checked last, so a duplicate request reuses the existing job even when the connection has
    // dropped.
    if(!date.isAvailable()) throw new ConnectionClosedException();
    PhoneTask item=new PhoneTask(title,backupName,context,date,bits,value);
    jobs.put(item.id,item);
    return item;
  }

  public synchronized void cancelJob(String title) {
    PhoneTask value=((LinkedHashMap<String,PhoneTask>)host).get(title);
    if(value==null) return;
    synchronized(value){
      // Tasks that tryStartJob has made non-cancellable, and finished tasks, ignore cancellation.
      if(value.isFinished()||!value.cancellable) return;
      value.cancelled=true;
      // A paused task may already have acted, so it is only flagged and its result is checked
      // later. Unpaused tasks are cancelled at once.
      value.message=value.paused?"已请求取消，正在核对结果":"已取消";
      if(!value.paused) {
        value.state="cancelled";
        value.logger.finish("CANCELLED","before_start");
      } else value.logger.setStage("CANCEL_REQUESTED");
    }
  }

  @Override public synchronized void closed(ClientHandler handler) {
    ((HashSet<ClientHandler>)host).remove(handler);
  }

  @Override public synchronized void exec(ClientHandler handler) {
    // At most two clients are served at a time, each on its own daemon thread. Connections over
    // the limit or after the server stops are closed at once.
    if(!((DiagnosticExportServer)backing).stopped&&((HashSet<ClientHandler>)host).size()<2) {
      ((HashSet<ClientHandler>)host).add(handler);
      Thread worker=new Thread(handler,"diagnostic-http");
      worker.setDaemon(true);
      worker.start();
      return;
    }
    handler.close();
  }

  @Override public void write(String date) throws IOException {
    QuizSettingsStore title=(QuizSettingsStore)backing;
    String context=(String)host;
    // The "dock-limit" key is stored as a number; Integer.valueOf throws NumberFormatException on
    // non-numeric text.
    title.setAppearance("dock-limit".equals(context)?Integer.valueOf(date):date,context);
  }

  public synchronized boolean tryStartJob(PhoneTask value) {
    // Lock order is this store, then the task, the same as in cancelJob. Only one connected job
    // may run at a time.
    if(hasRunningJob()) return false;
    synchronized(value){
      if(value.started||value.isFinished()||!value.canContinue()) return false;
      // Marking the task connected makes hasRunningJob see it, and clearing cancellable makes
      // cancelJob ignore it from now on.
      value.connected=true;
      value.cancellable=false;
    }
    return true;
  }

  public void enableAdb(int title,boolean date) throws IOException {
    // The port comes from the "adb" preferences and defaults to 5555.
    SharedPreferences value=((Context)host).getSharedPreferences("adb",Context.MODE_PRIVATE);
    ((AdbSession)((AdbLink)backing).session).connect(value.getInt("port",5555),title,date);
  }

  public synchronized ScreensaverSettings currentSettings() {
    // Returns null until ensureSettings or saveSettings has filled the cache.
    return (ScreensaverSettings)backing;
  }

  @Override public String read() {
    QuizSettingsStore date=(QuizSettingsStore)backing;
    String title=(String)host;
    if("quick-control-visibility".equals(title)) return date.getQuickControlVisibility();
    if("clock-style".equals(title)) {
        String bits=((SharedPreferences)date.primary).getString("clock-style","digital");
      // A stored clock style that is not in clockStyles falls back to "digital".
      return Arrays.asList(QuizSettingsStore.clockStyles).contains(bits)?bits:"digital";
    }
    if("app-title-position".equals(title)) return date.getAppTitlePosition();
    if("icon-size".equals(title)) return date.getIconSize();
    if("icon-shape".equals(title)) return date.getIconShape();
    // Any key without its own branch is read as an integer dock setting and returned as text.
    return String.valueOf(date.getDockInt(title));
  }

  public DiagnosticArchive readRecord(String id) throws IOException {
    File file=transferFile(id,".json");
    // Records over 4096 bytes are rejected before they are parsed.
    if(file.length()>4096L) throw new IOException("文件记录无效");
    try {
      JSONObject object=new JSONObject(new String(new AtomicFile2(file).readFully(),Charsets.UTF_8));
      File data=dataFile(id);
      // The record must name its own id, and its byte count must equal the data file's current
      // length. A missing data file throws FileNotFoundException.
      if(!id.equals(object.getString("id"))||data.length()!=object.getLong("bytes")) throw new IOException("文件记录不匹配");
      // The name is sanitized again on read, and older records without a fingerprint report
      // "unknown".
      return new DiagnosticArchive(id,AppHelpers.sanitizeFileName(object.getString("name")),data.length(),object.getLong("created"),object.optString("diagnosticFingerprint","unknown"));
    } catch(JSONException error) {
      throw new IOException("文件记录无法读取",error);
    }
  }

  /** Checks that a received file can be offered to the phone: its record and data are intact. */
  public DiagnosticArchive share(String id) throws IOException {
    return readRecord(id);
  }

  public File dataFile(String id) throws IOException {
    File file=transferFile(id,".data");
    if(!file.isFile()) throw new FileNotFoundException("文件不存在或已移除");
    return file;
  }

  public File slotFile(String date,String title) throws IOException {
    // Example: a date on day 4 after the epoch with suffix ".jpg" maps to "slot-0.jpg".
    return new File((File)host,"slot-"+cycleIndexOf(date)+title);
  }

  public synchronized PhoneTask getJob(String title) {
    return ((LinkedHashMap<String,PhoneTask>)host).get(title);
  }

  public synchronized void ensureSettings(WallpaperCatalog date) throws IOException {
    if((ScreensaverSettings)backing==null) {
      // Defaults are written only when neither the file nor its .bak exists; saveSettings then
      // fills the cache.
      if(!((File)((AtomicFile2)host).baseFile).exists()&&!new File(((File)((AtomicFile2)host).baseFile).getPath()+".bak").exists()) saveSettings(new ScreensaverSettings(date.current,10,true,true,"follow","center","bottom-left",false,false,false,ScreensaverClockSettings.DEFAULT));
      else try {
        backing=ScreensaverSettings.fromJson(new JSONObject(new String(((AtomicFile2)host).readFully(),Charsets.UTF_8)));
      } catch(JSONException error) {
        throw new IOException("Unable to read screensaver settings",error);
      }
    }
    // Runs even when the cache was already loaded, so settings are checked against the current
    // catalog on every call.
    refreshSettings(date);
  }

  public CatalogStore(Context title,int item) {
    // Mode 10 builds the main-thread runner; any other mode builds the settings store, whose cache
    // starts empty.
    switch(item) {
      case 10:
        backing=new Handler(Looper.getMainLooper());
        host=title;
        return;
      default:
        host=new AtomicFile2(new File(title.getFilesDir(),"screensaver.json"));
    }
  }

  public CatalogStore(File root) throws IOException {
    backing=new AtomicBoolean();
    host=root;
    // The receive directory is created up front, so later methods can rely on it existing.
    if(!root.isDirectory()&&!root.mkdirs()) throw new IOException("文件接收目录不可用");
  }

  public CatalogStore(File date,byte[] title) {
    host=date;
    // The key is cloned, so later changes to the caller's array do not affect signature checks.
    backing=title.clone();
  }

  public CatalogStore(DiagnosticExportServer date) {
    backing=date;
    // Starts with no tracked clients; exec and closed keep the set up to date.
    host=new HashSet<ClientHandler>();
  }

  public CatalogStore(InputStream first,InputStream second) throws IOException {
    backing=new LinkedHashMap<String,QuestionParser>();
    try {
      ByteArrayOutputStream item=new ByteArrayOutputStream();
      byte[] value=new byte[4096];
      for(int size;(size=first.read(value))!=-1;) item.write(value,0,size);
      JSONObject date=new JSONObject(item.toString("UTF-8"));
      // The first bank must be format 1; its version string goes into host.
      if(date.getInt("format")!=1) throw new IOException("题库格式不支持");
      host=date.getString("version");
      JSONArray title=date.getJSONArray("questions");
      Set<String> context=new HashSet<>();
      for(int index=0;index<title.length();index++) {
        QuestionParser bits=new QuestionParser(title.getJSONObject(index));
        // put returns the previous entry, so a non-null result means a duplicate id. Grade, topic
        // and prompt together must also be unique.
        if(((LinkedHashMap<String,QuestionParser>)backing).put(bits.id,bits)!=null||!context.add(bits.grade+"/"+bits.topic+"/"+bits.prompt)) throw new IOException("题库题目标识或题干重复");
      }
    } catch(JSONException error) {
      throw new IOException("题库无法读取",error);
    }
    // The first three grades need enough questions for every knowledge point.
    for(int grade=0;grade<3;grade++) for(String topic:KNOWLEDGE_POINTS[grade]) {
      String level=GRADE_LEVELS[grade];
        List<QuestionParser> matches=new ArrayList<>();
        for(Iterator<QuestionParser> questions=((LinkedHashMap<String,QuestionParser>)backing).values().iterator();questions.hasNext();) {
            QuestionParser question=questions.next();
            if(question.grade.equals(level)&&question.topic.equals(topic)) matches.add(question);
        }
      // Each knowledge point of the first three grades needs at least five questions from the
      // first bank alone, because the second bank is loaded afterwards.
      if(matches.size()<5) throw new IOException("知识点题量不足");
    }
    try {
      ByteArrayOutputStream item=new ByteArrayOutputStream();
      byte[] value=new byte[4096];
      for(int size;(size=second.read(value))!=-1;) item.write(value,0,size);
      JSONObject date=new JSONObject(item.toString("UTF-8"));
      if(date.getInt("format")!=2) throw new IOException("多科题库格式无效");
      JSONArray title=date.getJSONArray("questions");
      for(int index=0;index<title.length();index++) {
        QuestionParser bits=new QuestionParser(title.getJSONObject(index));
        // Second-bank questions may not use the custom subject, and their ids must not clash with
        // any question already loaded, from either bank.
        if("自定义出题".equals(bits.subject)||((LinkedHashMap<String,QuestionParser>)backing).put(bits.id,bits)!=null) throw new IOException("多科题目标识重复");
      }
        String[] grades=GRADE_LEVELS;
        String[] subjects=SUBJECTS;
      // 6 grades × 6 checked subjects = 36 checks. filterQuestions counts questions from both
      // banks together.
      for(int size=0;size<6;size++) for(final String bits:subjects) {
        String level=grades[size];
        if(!"自定义出题".equals(bits)&&filterQuestions(level,new String[]{bits}).size()<5) throw new IOException(bits+level+"题量不足");
      }
    } catch(JSONException error) {
      throw new IOException("多科题库无法读取",error);
    }
  }
}
