/*
 * Runs a delayed guard action. Kind 0 reports a passed scene through navigate; any other kind
 * moves focus to a usable view on the showing sheet.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

/** 守卫界面的延后任务：上报场景通过结果，或恢复焦点。 */
public final class FocusGuardTask implements Runnable {
    public final int kind;
    public final DesktopGuard guard;
    public final String tag;

    public FocusGuardTask(DesktopGuard guard,String tag,int kind){
        this.kind=kind;this.guard=guard;this.tag=tag;
    }

    @Override public void run(){
        switch(kind){
            case 0:
                guard.navigate("scene:"+tag,"guard-result-pass");
                return;
            default:
                // 依次尝试指定标签、主按钮与关闭按钮获取焦点。
                if(!guard.isShowing())return;
                View focus=tag.isEmpty()?null:guard.sheet.root.findViewWithTag(tag);
                // A view that is found but disabled or not shown is skipped in favour of the next
                // candidate.
                if(focus==null||!focus.isEnabled()||!focus.isShown())
                    focus=guard.sheet.root.findViewWithTag("guard-primary");
                if(focus==null||!focus.isEnabled()||!focus.isShown())focus=guard.closeButton;
                if(focus!=null){
                    // requestFocusFromTouch takes focus even in touch mode, and the rectangle
                    // request scrolls the view into sight.
                    focus.requestFocusFromTouch();Rect r=new Rect();focus.getDrawingRect(r);
                    focus.requestRectangleOnScreen(r,false);
                }
                return;
        }
    }
}
