/*
 * Builds a card inside the given container with an avatar upload QR image beside a text column
 * holding a title, status, detail and hint lines, and a row of two buttons. Reconnect calls the
 * controller's startUpload and Back calls its hideOverlay. Sizes pass through the activity's
 * toPixels and uiScale, so the card grows and shrinks with the UI. The buttons are linked for
 * D-pad focus to each other and to upload and cancel views found by tag in the root view.
 * showUploadingState puts the card back to a starting message with no image.
 */
package app.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AvatarUploadPanel {
    public final LinearLayout container;
    public final GreetingTask host;
    public final UploadController context;
    public final LinearLayout contentLayout;
    public final RoundedImageView avatarView;
    public final TextView statusText;
    public final TextView detailText;
    public final TextView hintText;
    public final AlphaFadeView reconnectButton;
    public final AlphaFadeView backButton;

    public AvatarUploadPanel(UploadController context, LinearLayout container, GreetingTask host) {
        this.context = context;
        this.container = container;
        this.host = host;
        // The card gets the same padding on all four sides and a gradient background built from
        // low-alpha white colours.
        this.contentLayout = context.activity.createRow();
        contentLayout.setPadding(
                context.activity.toPixels(13.44f),
                context.activity.toPixels(13.44f),
                context.activity.toPixels(13.44f),
                context.activity.toPixels(13.44f)
        );
        contentLayout.setBackgroundDrawable(context.activity.createGradientBackground(
                12f,
                0x0DFFFFFF,
                0x0DFFFFFF,
                0x1FFFFFFF
        ));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The margins separate the card from whatever sits above and below it in the container.
        layoutParams.topMargin = context.activity.toPixels(10.56f);
        layoutParams.bottomMargin = context.activity.toPixels(14.4f);
        container.addView(contentLayout, layoutParams);
        this.avatarView = new RoundedImageView(context.activity, context.activity.uiScale);
        avatarView.setContentDescription(context.localize("头像上传二维码", "Avatar upload QR code"));
        avatarView.setPadding(
                context.activity.toPixels(4f),
                context.activity.toPixels(4f),
                context.activity.toPixels(4f),
                context.activity.toPixels(4f)
        );
        avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The avatar is a fixed square of 86.4 scaled units on each side, whatever the image's own
        // size.
        contentLayout.addView(avatarView, new LinearLayout.LayoutParams(
                context.activity.toPixels(86.4f),
                context.activity.toPixels(86.4f)
        ));
        ViewGroup textColumn = context.activity.createColumn();
        // A width of 0 with weight 1 makes the text column take all the row width left after the
        // avatar and the 19.2-unit left margin.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        textParams.leftMargin = context.activity.toPixels(19.2f);
        contentLayout.addView(textColumn, textParams);
        textColumn.addView(context.activity.createTextView(context.localize("手机上传头像", "Upload avatar"), 14));
        // The status and detail lines start empty and are filled later, for example by
        // showUploadingState.
        this.statusText = context.activity.createDimmedText("", 11);
        textColumn.addView(statusText);
        this.detailText = context.activity.createTextView("", 12);
        textColumn.addView(detailText);
        this.hintText = context.activity.createDimmedText(context.localize(
                "选择照片并裁剪  接收后仍需保存",
                "Crop a photo  Save after receiving"
        ), 11);
        textColumn.addView(hintText);
        ViewGroup buttonRow = context.activity.createRow();
        textColumn.addView(buttonRow);
        // Both runnables use the constructor's context parameter, which is the same object stored
        // in this.context.
        this.reconnectButton = createButton(context.localize("重新连接", "Reconnect"), "greeting-avatar-reconnect", new Runnable() {
            public final void run() {
                context.startUpload();
            }
        });
        buttonRow.addView(reconnectButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                context.activity.toPixels(34.56f)
        ));
        this.backButton = createButton(context.localize("返回编辑", "Back to edit"), "greeting-avatar-back", new Runnable() {
            public final void run() {
                context.hideOverlay();
            }
        });
        buttonRow.addView(backButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                context.activity.toPixels(34.56f)
        ));
        // These ids exist only because createButton assigns one with generateViewId; without them
        // the left and right focus links would have nothing to point at.
        backButton.setNextFocusLeftId(reconnectButton.getId());
        reconnectButton.setNextFocusRightId(backButton.getId());
        // The lookup starts from the root view so that views outside this container can be linked.
        // If a tag is not found, that up or down direction keeps Android's default focus search.
        View uploadButton = container.getRootView().findViewWithTag("greeting-avatar-upload");
        View cancelButton = container.getRootView().findViewWithTag("greeting-cancel");
        if (uploadButton != null) {
            backButton.setNextFocusUpId(uploadButton.getId());
            reconnectButton.setNextFocusUpId(uploadButton.getId());
        }
        if (cancelButton != null) {
            backButton.setNextFocusDownId(cancelButton.getId());
            reconnectButton.setNextFocusDownId(cancelButton.getId());
        }
    }

    /**
     * Wraps activity.createButton, then gives the button a fresh view id for focus links and the
     * tag used for lookups. It also sets horizontal padding only, a RoundedDrawable background and
     * a white state-list text colour.
     */
    public final AlphaFadeView createButton(String text, String tag, Runnable action) {
        final AlphaFadeView button = context.activity.createButton(text, action);
        button.setId(View.generateViewId());
        button.setTag(tag);
        // COMPLEX_UNIT_PX takes raw pixels, so the scale is applied here: with uiScale 2 the text
        // is 23.424 px.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.activity.uiScale * 11.712f);
        button.setPadding(
                context.activity.toPixels(13.71f),
                0,
                context.activity.toPixels(13.71f),
                0
        );
        button.setBackgroundDrawable(new RoundedDrawable(
                context.activity.uiScale,
                999f,
                999f,
                0x0DFFFFFF,
                0x1FFFFFFF,
                false,
                false
        ));
        button.setTextColor(RoundedDrawable.buildStateList(Color.WHITE));
        return button;
    }

    /**
     * Clears the detail line and the avatar image and shows a localized starting message, so the
     * previous image and detail are not left showing while the upload starts.
     */
    public final void showUploadingState() {
        String status = context.localize("正在开启上传…", "Starting upload…");
        statusText.setText(status);
        statusText.setVisibility(View.VISIBLE);
        detailText.setText("");
        avatarView.setImageDrawable(null);
    }
}
