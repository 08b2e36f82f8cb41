/*
 * Contract for a panel that can be made visible or hidden, refreshed and given actions to post.
 */
package app.ui;

/**
 * 面板控制器接口。
 */
public interface PanelController {
    void setVisibility(int visible);

    void hide();

    void postAction(Runnable action);

    void refresh();
}
