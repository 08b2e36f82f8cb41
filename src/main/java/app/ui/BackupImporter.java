/*
 * Receives a backup stream for one DesktopBackupSheet export. prepare() hands the stream to the
 * session's backup worker, posts the worker's result to the main thread as a BackupStatusTask, and
 * returns a JSON receipt. isAvailable() holds only while the session is alive and its exportToken
 * still equals this importer's token.
 */
package app.ui;

import java.io.IOException;

import app.action.ActionWrapper;
import app.io.CancelCheck;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackupImporter implements Availability3 {
public final DesktopBackupSheet session;
public final int kind;
public final int token;
public BackupImporter(DesktopBackupSheet session,int token,int kind){this.kind=kind;this.session=session;this.token=token;}

@Override public boolean isAvailable(){switch(kind){case 1:return !session.destroyed&&token==session.exportToken;default:return !session.destroyed&&token==session.exportToken;}}
public JSONObject prepare(ProgressInputStream input,long size,String name,CancelCheck stop)throws IOException{DesktopBackupSheet active=session;final int requestToken=token;String result=active.backupWorker.freezeImportPackage(input,size,new ActionWrapper(active,stop,requestToken));
 active.mainHandler.post(new BackupStatusTask(active,requestToken,result,3));
 // A JSONException while building the receipt is rethrown as IOException, the only checked
 // exception the method declares.
 try{return new JSONObject().put("name",name).put("prepared",true);}catch(JSONException error){throw new IOException("\u5907\u4efd\u63a5\u6536\u7ed3\u679c\u65e0\u6cd5\u751f\u6210",error);}}
}
