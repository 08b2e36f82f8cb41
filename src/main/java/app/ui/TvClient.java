/*
 * Plays one of two roles, chosen by the constructor and recorded in kind, and casts its
 * Object-typed fields differently in each. The shared instance from getInstance guards desktop
 * switching, management and verification with an AtomicBoolean busy flag plus the shared operation
 * lock, posts change notices to the main thread and builds the desktop status. The other
 * constructor handles icon requests. It checks each JSON request against the icon pack manifest
 * and the cover store, then hands the work to CatalogStore jobs keyed by an owner string that
 * starts with busyFlag. A catalog kept in pendingMatch by a match request is what a later batch
 * request must name by planId.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import app.core.TaskRunner;
import app.dispatch.SwitchDispatcher;
import app.maintenance.ConfigApplier;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TvClient{
 /**
  * Created lazily by getInstance under the class lock.
  */
 public static TvClient instance;
 public static final String[] statusKeys={"mode","enabled","adbGuardEnabled","status","vendorBoot"};
 public static final String[] configKeys={"home","firmware","configured","routeHome","relaySource",
  "observeHome","directHomeKeys","proxyPackage","proxyOriginal","proxyFirmware","windowGuardHome",
  "windowGuardEnabled","windowGuardFirmware","windowGuardVersion","adbGuardHome","adbGuardFirmware"};
 /** 0：桌面状态与切换；1：图标请求处理。 */
 public final int kind;
 /**
  * Holds a single-thread executor in kind 0 and the CatalogStore task registry in kind 1. Each use
  * casts it to the type its own mode expects.
  */
 public final Object store;
 /**
  * Holds an AtomicBoolean busy flag in kind 0. In kind 1 it is a String prefix for task owner
  * keys.
  */
 public final Serializable busyFlag;
 /**
  * In kind 0 this is a Handler on the main looper, which notifyChanged posts to.
  */
 public final Object handler;
 /**
  * In kind 1 this keeps the catalog from the last match request, and applyBatch requires its
  * planId.
  */
 public Object pendingMatch;
 public final Context context;

 /**
  * Builds the icon-request role.
  */
 public TvClient(Context context,CatalogStore store,String busyFlag,ActionRunnable9 handler){
  kind=1;this.context=context;this.store=store;this.busyFlag=busyFlag;this.handler=handler;}

 /**
  * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped quote,
  * reopen). For example, it's becomes 'it'\''s'.
  */
 public static String shellQuote(String value){return"'"+value.replace("'","'\\''")+"'";}

 /**
  * Uses the application context so the singleton never holds on to the caller's context.
  */
 public static synchronized TvClient getInstance(Context c){
  if(instance==null)instance=new TvClient(c.getApplicationContext());return instance;
 }

 /**
  * Falls back to a generic switching message when the exception carries none.
  */
 public static String errorMessage(Exception e){
  return e.getMessage()==null?"桌面切换未完成，请核对实际状态。":e.getMessage();}

 public static IconSet findIcon(IconPackManifest manifest,String style,String id,String shape,
  String scale)throws InvalidRequestException,ValidationException{
  // Rejects a malformed style id, an unknown shape, or a scale not offered for that shape before
  // searching.
  if(!IconPackManifest.isValidId(style)||!IconPackManifest.contains(shape,IconPackManifest.shapes)
   ||!IconPackManifest.contains(scale,IconPackManifest.modesForShape(shape)))throw new InvalidRequestException();
  // Returns the first icon whose style and id match and which allows this shape and scale. If none
  // matches, the manifest is taken to have changed since the client chose.
  for(IconSet candidate:(java.util.List<IconSet>)manifest.icons)if(candidate.style.equals(style)&&candidate.id.equals(id)
   &&candidate.isAllowed(shape,scale))return candidate;
  throw new ValidationException("图标素材已变化，请重新选择",0);
 }

 public JSONObject applyBatch(JSONObject request,Condition2 cancelled)throws IOException{
  String batchId=request.optString("requestId");
  // Exactly four keys: requestId (32 lowercase hex), coverCustom (boolean), selected (array), plus
  // planId, which is checked against the kept catalog below.
  if(request.length()!=4||!batchId.matches("[a-f0-9]{32}")
   ||!(request.opt("coverCustom")instanceof Boolean)
   ||!(request.opt("selected")instanceof JSONArray))throw new InvalidRequestException();
  // The owner key is unique per requestId, and the digest of the whole request tells a repeat
  // apart from a different request reusing that id.
  String digest=SettingSyncSession.sha256Hex(request);String owner=(String)busyFlag+"/icons/batch/"+batchId;
  CatalogStore tasks=(CatalogStore)store;
  PhoneTask earlier=null;
  synchronized(tasks)
  {
   for(PhoneTask item:((LinkedHashMap<?,PhoneTask>)tasks.host).values())
    if(item.source.equals(owner)){earlier=item;break;}
   // A resend with identical content returns the existing task. The same id with different content
   // is rejected.
   if(earlier!=null&&!earlier.backupName.equals(digest))throw new SettingsChangedException();
  }
  if(earlier!=null)return CatalogStore.taskToJson(earlier);
  WeatherGpuResources catalog=(WeatherGpuResources)pendingMatch;
  // A batch is refused unless the last match request produced this exact plan.
  if(catalog==null||!catalog.planId.equals(request.optString("planId")))
   throw new SettingsChangedException();
  LinkedHashMap<String,String>selections=new LinkedHashMap<>();
  JSONArray rows=request.optJSONArray("selected");
  try
  {
   // There must be at least one selection and no more than the catalog has rows.
   if(rows.length()==0||rows.length()>((java.util.List)catalog.rows).size())throw new InvalidRequestException();
   for(int i=0;i<rows.length();i++)
   {
    JSONObject selected=rows.getJSONObject(i);
    // Each row must have exactly two keys, package and id. A repeated package makes put return the
    // earlier value, and a missing key throws JSONException, which becomes
    // InvalidRequestException.
    if(selected.length()!=2||selections.put(selected.getString("package"),
     selected.getString("id"))!=null)throw new InvalidRequestException();
   }
  }
  catch(JSONException invalid){throw new InvalidRequestException();}
  boolean coverCustom=request.optBoolean("coverCustom");
  PhoneTask job=tasks.createJob(owner,"一键替换图标",digest,cancelled,"icons","batch");
  tasks.runJob(job,new ConfigApplier(2,this,catalog,selections,coverCustom));
  return CatalogStore.taskToJson(job);
 }

 /**
  * Casts handler to Handler, so this works only in kind 0.
  */
 public void notifyChanged(){
  ((Handler)handler).post(new TaskRunner(21,this));
 }

 public JSONObject handleRequest(String action,JSONObject request,Condition2 cancelled)throws IOException{
  if("refresh".equals(action)){
   if(request.length()!=0)throw new InvalidRequestException();
   // A fixed owner key means repeated refresh requests get the same job.
   PhoneTask job=((CatalogStore)store).startJob((String)busyFlag+"/icons/refresh","刷新图标库","refresh",cancelled);
    synchronized(job){
     // Under the job lock, only the first caller that finds the job neither started nor finished
     // begins the refresh. Later callers just get the job's JSON. It throws if the requesting
     // connection is already gone.
     if(!job.started&&!job.isFinished()){
      if(!cancelled.isAvailable())throw new ConnectionClosedException();
      // Flags are set before refresh is called, so a concurrent caller waiting on the lock sees
      // the job as started.
      job.paused=true;job.started=true;job.cancellable=false;job.state="running";
      job.updateProgress("正在刷新图标库…",-1);
     IconLibrary.getInstance(context).refresh(true,new SwitchDispatcher(this,job,28));}}
   return CatalogStore.taskToJson(job);
  }
  if("match".equals(action)){
   if(request.length()!=3)throw new InvalidRequestException();
    WeatherGpuResources catalog=AppHelpers.buildIconCatalog(context,context,request.optString("style"),
     request.optString("shape"),request.optString("form"));
 // Keeps the catalog so a following batch request can be checked against its planId.
 pendingMatch=catalog;try{return catalog.toJson();}catch(JSONException e){throw new IOException(e);}
  }
  if("batch".equals(action))return applyBatch(request,cancelled);
  boolean remove="restore".equals(action);
  if(!remove&&!"apply".equals(action))throw new InvalidRequestException();
   // Restore needs 2 keys and apply needs 7. The count must match exactly.
   String[]fields=remove?new String[]{"package","coverKey"}
    :new String[]{"package","coverKey","style","id","shape","form","catalogVersion"};
   if(request.length()!=fields.length)throw new InvalidRequestException();
  // Every field must be a string except catalogVersion, which is checked as a number further down.
  for(String field:fields)if(!(request.opt(field)instanceof String)&&!field.equals("catalogVersion"))
   throw new InvalidRequestException();
  String packageName=request.optString("package"),baseline=request.optString("coverKey");
  ComponentChecker.verifyPackage(context,packageName);
   CoverStore covers=CoverStore.getInstance(context);
   // The client's coverKey must equal the current cover name, otherwise the cover changed since it
   // was read.
   if(!baseline.equals(covers.getCoverName(packageName)))throw new SettingsChangedException();
   IconPackManifest catalog=remove?null:IconPackManifest.load(context);
   IconSet icon=remove?null:findIcon(catalog,request.optString("style"),request.optString("id"),
    request.optString("shape"),request.optString("form"));
   // The version is compared as a double, so 3 and 3.0 both match revision 3.
   if(!remove&&(!(request.opt("catalogVersion")instanceof Number)||request.optDouble("catalogVersion")
    !=catalog.revision))throw new SettingsChangedException();
   // One owner key per package, with the request digest passed to createJob alongside it.
   PhoneTask job=((CatalogStore)store).createJob((String)busyFlag+"/icons/"+packageName,
    remove?"恢复默认图标":"替换图标",SettingSyncSession.sha256Hex(request),cancelled,"icons",action);
   ((CatalogStore)store).runJob(job,new BatchCallback(this,packageName,remove,request,covers,icon,baseline,catalog));
   return CatalogStore.taskToJson(job);
}

 /** 与桌面忙态和应用操作锁互斥执行，结束后通知状态变化。 */
 public JSONObject runJson(String action,String arg,Callable cancelled,boolean management)throws Exception{
  // Claims the busy flag first, then posts a change so the UI shows busy, then tries the operation
  // lock. The outer finally clears the flag and posts again even when tryLock fails.
  if(!((AtomicBoolean)busyFlag).compareAndSet(false,true))
   throw new IOException("已有桌面操作正在执行，请等待完成。");
  notifyChanged();try{
   if(!OperationExecutor.operationLock.tryLock())throw new IOException("已有应用操作正在执行");
   try{
    QuietTvBridge bridge=new QuietTvBridge(3,new DesktopSwitcher(this,cancelled));
    // management selects runManagementAction; otherwise the action is a desktop switch.
    return management?bridge.runManagementAction(action,arg)
     :bridge.switchDesktop(action,arg);
   }finally{OperationExecutor.releaseLock();}
  }finally{((AtomicBoolean)busyFlag).set(false);
   notifyChanged();}
 }

 public String runString(boolean nightGpu,Callable cancelled)throws Exception{
  if(!((AtomicBoolean)busyFlag).compareAndSet(false,true))
   throw new IOException("已有桌面操作正在执行，请等待完成。");
  try{
   if(!OperationExecutor.operationLock.tryLock())throw new IOException("已有应用操作正在执行");
   try{
    DesktopSwitcher switcher=new DesktopSwitcher(this,cancelled);
    // Confirms the session before the shortcut task runs on the main thread through the switcher.
    // The task's result is returned as a string.
    switcher.confirmSession();
    return (String)switcher.runOnMainThread(new ShortcutTask(this,nightGpu,0));
   }finally{OperationExecutor.releaseLock();}
  }finally{((AtomicBoolean)busyFlag).set(false);
   notifyChanged();}
 }

 public JSONObject buildCatalog()throws UnsupportedEncodingException,JSONException{
  // If loading the manifest fails, catalog stays null and a problem message is set. Launcher
  // targets are still listed, with revision 0 and no styles.
  IconLibrary.getInstance(context).refresh(false,null);
  String error="";IconPackManifest catalog;
  try{catalog=IconPackManifest.load(context);}
  catch(IOException e){
   catalog=null;error="图标素材无法读取，仍可上传图标";
  }
  JSONArray designs=new JSONArray();
  JSONArray targets=new JSONArray();
  CoverStore covers=CoverStore.getInstance(context);
  String[]scales=IconPackManifest.shapes;
  if(catalog!=null)for(IconSet icon:(java.util.List<IconSet>)catalog.icons){
   JSONObject item=new JSONObject().put("id",icon.id).put("name",icon.name).put("style",icon.style);
   // Icons with no keyed entries get no variants field at all.
   if(!icon.iconsByKey.isEmpty()){
    JSONArray variants=new JSONArray();
    // Takes the first three entries of shapes and lists only the shape and form pairs the icon
    // allows.
    for(int shapeIndex=0;shapeIndex<3;shapeIndex++){
     String shape=scales[shapeIndex];
     for(String form:IconPackManifest.modesForShape(shape))
      if(icon.isAllowed(shape,form))variants.put(new JSONObject().put("shape",shape).put("form",form));
    }
    item.put("variants",variants);
   }
   designs.put(item);
  }
  for(Map.Entry<String,ResolveInfo>target:new LauncherResolver(context).queryLauncherActivities(null).entrySet()){
   String packageName=target.getKey();
   // Skips excluded packages, disabled applications and anything QuietTvUtils does not treat as a
   // game.
   if(ComponentChecker.isExcluded(context,packageName)
    ||!target.getValue().activityInfo.applicationInfo.enabled)continue;
   context.getPackageManager();
   if(!QuietTvUtils.isGameApp(target.getValue().activityInfo.applicationInfo))continue;
   String encodedPackage=URLEncoder.encode(packageName,"UTF-8");
   String coverKey=covers.getCoverName(packageName);
   JSONObject targetRow=new JSONObject().put("id",packageName);
   SharedPreferences settings=context.getSharedPreferences(
    "dock",Context.MODE_PRIVATE);
   String systemLabel=target.getValue().loadLabel(context.getPackageManager()).toString();
   String alias;
   // The alias comes from the app-names JSON in the dock preferences. An empty alias falls back to
   // the system label, and unreadable JSON fails the whole build.
   try{alias=new JSONObject(settings.getString(
    "app-names","{}")).optString(packageName,"");}
   catch(JSONException e){throw new IllegalStateException("应用名称设置无法读取",e);}
   targetRow.put("name",alias.isEmpty()?systemLabel:alias)
    .put("coverKey",coverKey)
    .put("customCover",covers.hasCover(packageName))
    .put("coverFit",covers.hasContainFitCover(packageName)?"contain":"cover")
    .put("cover","api/resources/cover/"+encodedPackage+"?v="+coverKey)
    .put("icon","api/resources/icon/"+encodedPackage);
   targets.put(targetRow);
  }
  JSONObject styleNames=new JSONObject();
  if(catalog!=null)for(IconStyle style:(java.util.List<IconStyle>)catalog.styles)styleNames.put(style.type,style.name);
  return new JSONObject().put("revision",catalog==null?0:catalog.revision)
   .put("problem",error)
   .put("styles",new JSONArray(catalog==null?Collections.EMPTY_LIST:Arrays.asList(catalog.getStyleIds())))
   .put("styleNames",styleNames)
   .put("shapes",new JSONArray(Arrays.asList(scales)))
   .put("items",designs).put("targets",targets);
 }

 public void markBusy(JSONObject state)throws JSONException{
  // When busy, the guard state and summary are overwritten. For example, a mainDesktop label X
  // gives summary "X  正在处理", and a missing desktop gives "待核对  正在处理".
  state.put("busy",((AtomicBoolean)busyFlag).get());
  if(((AtomicBoolean)busyFlag).get()){
   JSONObject guard=state.optJSONObject("guard");
   if(guard!=null)guard.put("state","working").put("label","正在处理");
   JSONObject desktop=state.optJSONObject("mainDesktop");
   state.put("summary",(desktop==null?"待核对":desktop.optString("label"))+"  正在处理");
  }
 }

 public final JSONObject readStatus(){
  if(kind==0){
   DesktopSwitcher switcher=new DesktopSwitcher(this,new StatusCheck(0));
   JSONObject state;
   // In kind 0, tries three things in turn: the full bridge state, then a quiet presentation
   // carrying the failure text and the switcher's status, then a fixed needs-review presentation.
   // If building that last one throws JSONException, an empty object is returned.
   try{state=new QuietTvBridge(3,switcher).buildState();markBusy(state);}
   catch(Exception failure){
    try{state=QuietTvUtils.buildDesktopPresentation(new JSONObject().put("phase","quiet")
      .put("problem",errorMessage(failure)).put("actions",new JSONArray()),new JSONObject(),
      switcher.getStatus(),switcher.getDesktopSwitch(),switcher.getDesktopManagement());markBusy(state);}
    catch(Exception display){
     try{state=QuietTvUtils.buildDesktopPresentation(new JSONObject()
      .put("problem","配置记录无法读取，请通过电脑核对恢复记录。").put("actions",new JSONArray()),
      new JSONObject(),new JSONObject().put("needsReview",true)
      .put("problem","配置记录无法读取，请通过电脑核对恢复记录。"),null,new JSONObject());markBusy(state);}
     catch(JSONException construct){state=new JSONObject();}
    }
   }
   return state;
  }
  try{
      // In kind 1, reports the cover, catalog and match revisions, using 0 when the manifest or
      // its matches are null. Failures are rethrown unchecked through sneakyThrow.
      Context c=context;IconPackManifest m=IconPackManifest.load(c);
      return new JSONObject().put("iconRevision",CoverStore.getInstance(c).getRevision())
       .put("catalogVersion",m==null?0:m.revision)
       .put("matchRevision",m==null||m.matches==null?0:m.matches.optInt("revision"));
  }catch(Exception failure){throw sneakyThrow(failure);}
 }

 public JSONObject runMatch(String style,String shape,String form,Callable cancelled)throws Exception{
  // Uses the same busy-flag and operation-lock order as runJson, and clears the flag and posts a
  // change in the finally block.
  if(!((AtomicBoolean)busyFlag).compareAndSet(false,true))
   throw new IOException("已有桌面操作正在执行，请等待完成。");
  try{
   if(!OperationExecutor.operationLock.tryLock())throw new IOException("已有应用操作正在执行");
   try{return new QuietTvBridge(3,new DesktopSwitcher(this,cancelled)).recordVerification(style,shape,form);}
   finally{OperationExecutor.releaseLock();}
  }finally{((AtomicBoolean)busyFlag).set(false);notifyChanged();}
 }

 /**
  * Builds the shared desktop role that getInstance hands out.
  */
 public TvClient(Context c){kind=0;store=Executors.newSingleThreadExecutor();
  busyFlag=new AtomicBoolean();
  handler=new Handler(Looper.getMainLooper());pendingMatch=new CopyOnWriteArrayList<>();context=c;}

 /** 不声明受检异常，原样抛出。 */
 @SuppressWarnings("unchecked")
 private static<T extends Throwable>RuntimeException sneakyThrow(Throwable thrown)throws T{throw(T)thrown;}

}
