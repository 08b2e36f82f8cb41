/*
 * Runs the steps of an accessibility-service rebind, chosen by mode and all tied to the startedAt
 * token. Step 0 checks four things: the binding is unchanged, the controller is observing, the
 * secure-settings permission is held, and HomeGuardService is not running. It then writes a merged
 * enabled-services list, records snapshots on HomeGuardCoordinator and posts step 1 on the main
 * handler 1.5 seconds later. Step 1 and any other mode recheck the same conditions and call
 * enableAccessibilityService. Once past verifyBindingUnchanged, they end with
 * cancelBinding(startedAt). All steps share their state through HomeGuardCoordinator's static
 * fields.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import home.quiet.tv.HomeGuardService;

/** 无障碍服务重新绑定的分步任务：写入启用列表，延后恢复设置。 */
public final class AccessibilityRebindTask implements Runnable {
    public final int mode;
    public final Context context;
    /**
     * Token from the start of the rebind. Every step hands it to verifyBindingUnchanged, and the
     * later steps also hand it to cancelBinding, so each step checks against the rebind it was
     * created for.
     */
    public final long startedAt;

    public AccessibilityRebindTask(Context applicationContext,long token,int mode){
        this.mode=mode;context=applicationContext;startedAt=token;
    }

    @Override
    public void run(){switch(mode){
        case 0:
            // Cleared before any check, so the coordinator drops its reference to this step even
            // on the early returns below.
            HomeGuardCoordinator.rebindTask=null;
            HomeGuardController controller=new HomeGuardController(
                    context,true,1);
            if(!HomeGuardCoordinator.verifyBindingUnchanged(context,startedAt))return;
            // Losing observation or permission, or finding the service already running, clears
            // bindingTokenSet and ends the rebind without writing any setting.
            if(!controller.isObserving()||!HomeGuardCoordinator.hasSecureSettingsPermission(context)){
                HomeGuardCoordinator.bindingTokenSet=false;return;
            }
            if(HomeGuardService.isRunning()){
                HomeGuardCoordinator.bindingTokenSet=false;return;
            }
            try{
                ComponentName component=new ComponentName(context,
                        HomeGuardService.class);
                String current=Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                // Settings.Secure.getString returns null when the setting is unset. Whatever it
                // returns is combined with this service's flattened component name by
                // ImpressionTracker.mergeEntries.
                String forced=ImpressionTracker.mergeEntries(current,
                        component.flattenToString(),false);
                // A false return from putString becomes IllegalStateException, so it takes the
                // same failure path as a SecurityException below.
                if(!Settings.Secure.putString(context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,forced))
                    throw new IllegalStateException();
                HomeGuardCoordinator.enabledServicesSnapshot=forced;
                HomeGuardCoordinator.accessibilityEnabledSnapshot=
                        Settings.Secure.getInt(context.getContentResolver(),
                                Settings.Secure.ACCESSIBILITY_ENABLED,0);
                // Step 1 reuses startedAt so it validates against the same rebind. It is kept in
                // pendingRunnable, which step 1 clears as soon as it runs.
                Runnable writeback=new AccessibilityRebindTask(
                        context,startedAt,1);
                HomeGuardCoordinator.pendingRunnable=writeback;
                HomeGuardCoordinator.mainHandler.postDelayed(writeback,1500L);
            }catch(SecurityException|IllegalStateException e){
                HomeGuardCoordinator.bindingTokenSet=false;
                controller.setStatus(
                        "无法请求无障碍重新绑定");
            }
            break;
        case 1:
            HomeGuardCoordinator.pendingRunnable=null;
            if(!HomeGuardCoordinator.verifyBindingUnchanged(context,startedAt))return;
            if(!new HomeGuardController(context,true,1).isObserving()
                    ||!HomeGuardCoordinator.hasSecureSettingsPermission(context)){
                // Unlike step 0, the later steps end through cancelBinding with the token instead
                // of clearing the flag directly.
                HomeGuardCoordinator.cancelBinding(startedAt);return;
            }
            try{
                HomeGuardCoordinator.enableAccessibilityService(context);
                new HomeGuardController(context,true,1).setStatus(
                        "已请求重新绑定，等待系统连接");
            }catch(SecurityException|IllegalStateException e){
                new HomeGuardController(context,true,1).setStatus(
                        "无法恢复无障碍配置");
            }finally{
                // Runs whether re-enabling succeeded or threw, so a rebind that got this far is
                // always closed out.
                HomeGuardCoordinator.cancelBinding(startedAt);
            }
            break;
        // Same as step 1 but reports only failure; success sets no status text.
        default:
            HomeGuardCoordinator.pendingRunnable=null;
            if(!HomeGuardCoordinator.verifyBindingUnchanged(context,startedAt))return;
            if(!new HomeGuardController(context,true,1).isObserving()
                    ||!HomeGuardCoordinator.hasSecureSettingsPermission(context)){
                HomeGuardCoordinator.cancelBinding(startedAt);return;
            }
            try{
                HomeGuardCoordinator.enableAccessibilityService(context);
            }catch(SecurityException|IllegalStateException e){
                new HomeGuardController(context,true,1).setStatus(
                        "无障碍重新绑定未完成");
            }finally{
                HomeGuardCoordinator.cancelBinding(startedAt);
            }
            break;
    }}
}
