/*
 * Dispatches a list-item click by kind to the home screen, the tools header or the app-management
 * pages, each using the stored position.
 */
package app.ui;

import android.view.View;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeToolsActivity;

/** 按类型把列表项点击分派到对应页面。 */
public final class MenuClickListener implements View.OnClickListener {
    public final int kind;
    public final androidx.activity.ComponentActivity target;
    public final int position;

    public MenuClickListener(androidx.activity.ComponentActivity target,int position,int kind){
        this.kind=kind;this.target=target;this.position=position;
    }

    @Override public void onClick(View clicked){
        switch(kind){
            case 0:{
                HomeActivity activity=(HomeActivity)target;
                // Positions past the end of the menu entries open nothing, but the sound still
                // plays.
                if(position<activity.menu.entries.size())
                    activity.openEntry((String)activity.menu.entries.get(position));
                clicked.getContext();
                SoundEffects.playSound(1);
                break;
            }
            case 1:{
                HomeToolsActivity activity=(HomeToolsActivity)target;
                activity.headerIndex=position;
                activity.updateSelection();
                break;
            }
            // Any kind other than 0 or 1 is treated as an app-management page request.
            default:((AppManagementActivity)target).requestPage(position);break;
        }
    }
}
