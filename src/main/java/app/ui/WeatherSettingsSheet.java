/*
 * Builds and runs the weather settings dialog, which shows one of three pages: "sources" (provider
 * choice and, in automatic mode, an Open-Meteo fallback switch), "location" (automatic-location
 * switch and manual city row) or "consent" (an enable prompt with Cancel and Enable). rebuild()
 * recreates the views for the current page, and refreshRows() copies the current preference values
 * into whichever rows exist. syncLocation() ties the WeatherRefresher to the sheet, letting it run
 * only while location is wanted and the dialog or the region picker is present. saveState() and
 * restoreState() carry the pages, error text, focus and scroll through a Bundle, and destroy()
 * shuts down the picker and tracker workers.
 */
package app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.ToggleTask;

import home.quiet.tv.AppManagementActivity;

public final class WeatherSettingsSheet {
    public final AppManagementActivity activity;
    public final Runnable onDone;
    public final Runnable onClose;
    public final HomePrefs prefs;
    public final WeatherClient locator;
    public final WeatherRefresher tracker;
    public final RegionPicker cityPicker;
    /**
     * Null until show() and again after destroy(); hide() only hides the window and keeps this
     * reference.
     */
    public SheetDialog dialog;
    /**
     * rootPage is only ever "sources" or "location"; page is either rootPage or "consent", the
     * page that rebuild() and refreshRows() read.
     */
    public String page="sources", rootPage="sources", pendingState="", errorText="";
    /**
     * syncLocation() starts the tracker only while locationWanted is set and the dialog or picker
     * is present; hide() clears locationWanted.
     */
    public boolean destroyed, locationWanted, pickerOpen;
    /** Whether local media storage was usable at the last check of the desktop settings page. */
    public boolean mediaAvailable;
    /**
     * Incremented by each rebuild() and passed to the task it posts, so that task carries the
     * number of the rebuild that queued it.
     */
    public int renderCount;
    public View focusedView;
    /**
     * Set by rebuild() only on the pages that show them and nulled at the start of each rebuild,
     * which is why refreshRows() checks each one for null.
     */
    public OptionSelector providerPicker;
    public SettingsRow cityRow, fallbackRow, autoRow;
    public TextView statusText;
    public WeatherSettingsSheet(AppManagementActivity activity, Runnable onDone, Runnable onClose){this.activity=activity;this.onDone=onDone;this.onClose=onClose;prefs=new HomePrefs(activity,3);locator=new WeatherClient(activity);tracker=new WeatherRefresher(activity,activity.useChineseText,new MultiCallback(this,onDone,6));cityPicker=new RegionPicker(activity,prefs,new UiUpdateTask(this,onDone,10));}
    /**
     * Text size is uiScale × 13.44 px, so at uiScale 1.5 it is 20.16 px; the extra line spacing
     * comes from toPixels(3.84).
     */
    public final TextView createBodyText(String text) { TextView view = activity.createDimmedText(text, 14); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.uiScale * 13.44F); view.setLineSpacing(activity.toPixels(3.84F), 1f); return view; }
/**
 * Focus is captured before the dialog opens. The sources page gets the fixed 520 by 640 and 520 by
 * 340 layouts. rebuild() fills the content before the dialog is shown, and syncLocation() runs
 * last so it already sees a non-null dialog.
 */
public final void show() { focusedView=activity.getCurrentFocus(); String title=rootPage.equals("location")?localized("\u5929\u6c14\u4f4d\u7f6e","Weather location"):localized("\u6765\u6e90\u4e0e\u670d\u52a1","Sources and services"); SheetDialog shown=dialog=new SheetDialog(activity,title,null); if(rootPage.equals("sources")) dialog.markLayoutPending(520,640); dialog.addCloseButton(localized("\u5173\u95ed","Close"),new StateUpdateRunnable(this,3)); if(rootPage.equals("sources")) dialog.applyWrapLayout(520,340); dialog.dialog.setOnKeyListener(new DialogKeyListener(16,this)); dialog.dialog.setOnDismissListener(new DismissHandler(this,shown,17)); rebuild(); dialog.show(null); syncLocation(); }
/**
 * destroyed is set first. The dismiss listener is removed before dismiss(), so tearing the window
 * down does not trigger DismissHandler. Afterwards the picker worker and tracker executor are shut
 * down and pending main-thread callbacks are removed.
 */
public final void destroy(){destroyed=true; hide(); if(dialog!=null){dialog.dialog.setOnDismissListener(null);dialog.dialog.dismiss();dialog=null;} if(cityPicker.listAdapter!=null)cityPicker.listAdapter.dialog.dismiss(); cityPicker.cancelPending(false); cityPicker.worker.shutdown(); cityPicker.mainHandler.removeCallbacksAndMessages(null); tracker.stop(); tracker.executor.shutdownNow(); }
/**
 * Hiding instead of dismissing keeps the dialog and its views for a later show.
 */
public final void hide(){locationWanted=false; tracker.stop(); if(cityPicker.listAdapter!=null)cityPicker.listAdapter.dialog.dismiss(); if(dialog!=null)dialog.dialog.hide(); }
/**
 * The consent page has no rows, so nothing is refreshed there. In automatic mode the city row
 * shows the cached report's city, or a not-located text when there is no cache; otherwise it shows
 * the stored "city" preference. The status line is hidden whenever errorText is empty.
 */
public final void refreshRows() { if(dialog==null||page.equals("consent"))return; if(cityRow!=null){WeatherReport report=prefs.getCachedWeather(activity.useChineseText); cityRow.setValueText(prefs.isLocationUnset()?(report==null?localized("\u672a\u5b9a\u4f4d","Not located"):report.city):prefs.prefs.getString("city",""));} if(autoRow!=null)autoRow.updateState(prefs.isLocationUnset()); if(fallbackRow!=null)fallbackRow.updateState(prefs.isMeteoFallback()); if(providerPicker!=null)providerPicker.refreshFromSource(); if(statusText!=null){statusText.setText(errorText);statusText.setVisibility(errorText.isEmpty()?View.GONE:View.VISIBLE);} }
/**
 * The tag of the focused view is read before all views are cleared, and it is handed with the
 * render token to a task posted after layout. The action bar is shown only for consent. The
 * provider picker sets large and locked, rebuilding after each change only if it is already laid
 * out. The fallback row exists only while the provider is "auto". The status text is a polite live
 * region, so changes to the error text are announced.
 */
public final void rebuild(){ if(dialog==null)return; int token=++renderCount; View focus=dialog.dialog.getCurrentFocus(); Object focusTag=focus==null?null:focus.getTag(); dialog.setActionsVisible(page.equals("consent")); dialog.contentLayout.removeAllViews(); dialog.buttonBar.removeAllViews(); providerPicker=null; cityRow=fallbackRow=autoRow=null; statusText=null; if(page.equals("consent")){dialog.contentLayout.addView(activity.createTextView(localized("\u542f\u7528 Open-Meteo\uff1f","Enable Open-Meteo?"),15));dialog.contentLayout.addView(createBodyText(localized("\u5929\u6c14\u6570\u636e\u4e3a\u6a21\u578b\u4f30\u7b97\uff0c\u514d\u8d39\u63a5\u53e3\u4ec5\u9650\u975e\u5546\u4e1a\u4f7f\u7528\u4e14\u6709\u8bf7\u6c42\u9650\u989d\u3002\u8fde\u63a5\u60c5\u51b5\u53d6\u51b3\u4e8e\u5f53\u524d\u7f51\u7edc\u3002","Model estimates. The free API is for non-commercial use and has request limits. Availability depends on your network.")));dialog.addButtonToBar(localized("\u53d6\u6d88","Cancel"),new StateUpdateRunnable(this,4)).setTag("weather-consent-cancel");AlphaFadeView enable=dialog.addButtonToBar(localized("\u542f\u7528","Enable"),new StateUpdateRunnable(this,5));enable.setTag("weather-consent-enable");activity.styleToggleButton(enable,true);}else{LinearLayout group=page.equals("location")?activity.createPanel():activity.createColumn();dialog.contentLayout.addView(group,new LinearLayout.LayoutParams(-1,-2)); if(page.equals("location")){autoRow=addRow(group,new StateUpdateRunnable(this,6),localized("\u81ea\u52a8\u5b9a\u4f4d","Automatic location"),"weather-sheet-auto",true);cityRow=addRow(group,new StateUpdateRunnable(this,7),localized("\u624b\u52a8\u9009\u62e9\u4f4d\u7f6e","Choose location manually"),"weather-sheet-city",false);}else{providerPicker=new OptionSelector(activity,"weather-sheet-provider",localized("\u5929\u6c14\u6765\u6e90","Weather source"),new String[]{"auto","qweather","uapi","openweather","openmeteo"},new String[]{localized("\u81ea\u52a8\u5207\u6362","Automatic fallback"),localized("\u548c\u98ce\u5929\u6c14","QWeather"),"UAPI","OpenWeather","Open-Meteo"},new QuietTvBridge(14,this),false,new SelectorRule(0),new StaticTask(2));providerPicker.large=true;if(providerPicker.laidOut)providerPicker.rebuild();providerPicker.locked=true;if(providerPicker.laidOut)providerPicker.rebuild();group.addView(providerPicker,new LinearLayout.LayoutParams(-1,-2));if(prefs.getProvider().equals("auto")){fallbackRow=addRow(group,new StateUpdateRunnable(this,2),localized("Open-Meteo \u5907\u7528","Open-Meteo fallback"),"weather-sheet-fallback",true);}}statusText=createBodyText(""); statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); dialog.contentLayout.addView(statusText);refreshRows();}dialog.contentLayout.post(new UiUpdateTask2(this,dialog,token,focusTag,8));}
/**
 * The tracker is suspended or resumed according to whether the dialog or picker is present. It
 * starts only if locationWanted is also set; otherwise it is stopped.
 */
public final void syncLocation(){boolean active=dialog!=null||pickerOpen;tracker.setSuspended(active);if(locationWanted&&(dialog!=null||pickerOpen))tracker.start();else tracker.stop();}
public final String localized(String zh,String en){return activity.useChineseText?zh:en;}

    /**
     * When location is automatic, pins the cached report as a fixed place. Otherwise clears the
     * fixed place and, if needed, asks for coarse location permission. Each branch that leaves
     * without refreshing the tracker opens the city picker.
     */
    public static void locateAndFinish(WeatherSettingsSheet model) {
        if (model.prefs.isLocationUnset()) {
            HomePrefs prefs = model.prefs;
            boolean chinese = model.activity.useChineseText;
            WeatherReport cached = prefs.getCachedWeather(chinese);
            // Without a cached report there is nothing to pin, so the user chooses a city by hand;
            // onDone is not run on this path.
            if (cached == null) {
                model.showCityPicker();
                return;
            }
            if (WeatherRegions.isValidCoordinate(
                    cached.latitude, cached.longitude)) {
                // An empty placeCode is replaced by a coordinate id, for example
                // "point:30.5,114.3".
                prefs.saveSelectedPlace(new GeoResult(cached.placeCode.isEmpty()
                        ? "point:" + cached.latitude + "," + cached.longitude
                        : cached.placeCode,
                        cached.city, cached.province, "", "", 2, cached.latitude,
                        cached.longitude, cached.adcode, ""));
                prefs.saveWeatherCache(chinese, cached);
            } else if (cached.adcode.matches("[0-9]{6}")) {
                String adcode = cached.adcode;
                String city = cached.city;
                synchronized (QuizSettingsStore.writeLock) {
                    prefs.prefs.edit().putString("adcode", adcode).putString("city", city)
                            .remove("place").apply();
                }
                prefs.saveWeatherCache(chinese, cached);
            } else {
                model.showCityPicker();
                return;
            }
        } else {
            // Clearing the selected place returns to automatic location.
            model.prefs.clearSelectedPlace();
            // Coarse permission is a runtime permission only from API 23. Without it the tracker
            // stops, the request uses code 7431, and the method returns before forceRefresh.
            if (Build.VERSION.SDK_INT >= 23
                    && model.activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                model.tracker.stop();
                model.activity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        7431);
                model.refreshRows();
                model.onDone.run();
                return;
            }
        }
        // Reached after pinning a place, or in automatic mode once permission is present; the
        // tracker refetches for the new location before the rows and the caller are updated.
        model.tracker.forceRefresh();
        model.refreshRows();
        model.onDone.run();
    }

    /**
     * Switch rows are 42 dp tall with no arrow; navigation rows are 45 dp tall with an arrow icon.
     * The tag is what focus saving and restoring look for.
     */
    public final SettingsRow addRow(LinearLayout panel, Runnable action,
                                String title, String tag, boolean switchRow) {
        SettingsRow row = new SettingsRow(activity, title, "");
        row.applyTextSizes(); row.setTextSizes(14.016F, 11.52F);
        row.hideIcon(); row.setTag(tag); row.setOnClickListener(v -> action.run());
        if (!switchRow) row.setArrowIcon("arrow");
        panel.addView(row, new LinearLayout.LayoutParams(-1,
                activity.toPixels(switchRow ? 42 : 45)));
        return row;
    }

    public final void restoreState(Bundle extras) {
        Bundle state = extras == null ? null
                : extras.getBundle("wall-weather-sheet");
        // Does nothing unless the extras hold a saved "wall-weather-sheet" bundle.
        if (state == null) return;
        rootPage = state.getString("root", "sources");
        // Anything other than "location" falls back to "sources". A saved page other than
        // "consent" becomes rootPage, so root "sources" with page "location" restores as
        // "sources".
        if (!rootPage.equals("location")) rootPage = "sources";
        page = state.getString("page", rootPage);
        if (!page.equals("consent")) page = rootPage;
        pendingState = state.getString("pending", "");
        errorText = state.getString("error", "");
        // show() must run first, since it creates the dialog whose content the restore task is
        // posted to.
        show();
        dialog.contentLayout.post(new UiUpdateTask(this, state, 8));
    }

    public final void saveState(Bundle extras) {
        // With no dialog nothing is written, so a later restoreState() finds no bundle and leaves
        // the sheet closed.
        if (dialog == null) return;
        Bundle state = new Bundle();
        state.putString("root", rootPage); state.putString("page", page);
        state.putString("pending", pendingState); state.putString("error", errorText);
        View focus = dialog.dialog.getCurrentFocus();
        // Focus is saved only when the focused view carries a String tag, matching the tags that
        // addRow() and rebuild() set.
        if (focus != null && focus.getTag() instanceof String)
            state.putString("focus", (String)focus.getTag());
        // Scroll is stored divided by uiScale, so 300 px at scale 1.5 is saved as 200.
        state.putFloat("scroll", dialog.scrollView.getScrollY() / activity.uiScale);
        extras.putBundle("wall-weather-sheet", state);
    }

    public final void showCityPicker(){
        // Hides this sheet while the picker is open; backdrop tells the ToggleTask whether there
        // was a sheet behind it.
        boolean backdrop=dialog!=null;if(backdrop)dialog.dialog.hide();
        ToggleTask done=new ToggleTask(this,backdrop,6);
        RegionPicker picker=cityPicker;
        AppManagementActivity host=picker.activity;
        // A non-null listAdapter means the picker dialog is already open, so a second one is not
        // built.
        if(picker.listAdapter!=null)return;
        View currentFocus=host.getCurrentFocus();
        // Clearing the previous choice means each opening starts with no province, city or
        // district selected.
        picker.selectedProvince=null;
        picker.selectedCity=null;
        picker.selectedDistrict=null;
        picker.listAdapter=new SheetDialog(host,picker.localize("\u9009\u62e9\u5929\u6c14\u5730\u533a","Choose weather location"),null);
        LinearLayout pickers=host.createRow();
        // The three region buttons share one 42 dp row and map to picker actions 0, 1 and 2.
        picker.provinceView=picker.createRegionButton(pickers,picker.localize("\u7701\u4efd","Province"),"weather-province",new ActionRunnable(picker,0));
        picker.cityView=picker.createRegionButton(pickers,picker.localize("\u57ce\u5e02","City"),"weather-city",new ActionRunnable(picker,1));
        picker.districtView=picker.createRegionButton(pickers,picker.localize("\u533a\u53bf","District"),"weather-district",new ActionRunnable(picker,2));
        picker.listAdapter.contentLayout.addView(pickers,new LinearLayout.LayoutParams(-1,host.toPixels(42.0F)));
        host.addSpacer(picker.listAdapter.contentLayout,12.0F);
        ViewGroup searchRow=host.createRow();
        RegionPicker.prepareView(picker.searchBox=host.createInputField("",
                picker.localize("\u641c\u7d22\u57ce\u5e02\u6216\u533a\u53bf\uff0c\u5982\u6b66\u6c49\u3001\u6b66\u660c",
                "Search city or district")),"weather-query");
        // No extract UI keeps the dialog visible instead of a full-screen editor, and the IME
        // action key reads as Search.
        picker.searchBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEARCH);
        // Weight 1 with zero width lets the field take all the width the 72 dp Search button
        // leaves.
        searchRow.addView(picker.searchBox,new LinearLayout.LayoutParams(0,host.toPixels(44.0F),1.0F));
        AlphaFadeView search=host.createButton(picker.localize("\u641c\u7d22","Search"),new ActionRunnable(picker,3));
        RegionPicker.prepareView(search,"weather-search");
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(host.toPixels(72.0F),host.toPixels(44.0F));
        params.leftMargin=host.toPixels(8.0F);
        searchRow.addView(search,params);
        picker.listAdapter.contentLayout.addView(searchRow);
        host.addSpacer(picker.listAdapter.contentLayout,10.0F);
        RegionPicker.prepareView(picker.summaryView=host.createDimmedText("",12),"weather-selection");
        picker.listAdapter.contentLayout.addView(picker.summaryView);
        LinearLayout results=picker.resultList=host.createColumn();
        picker.listAdapter.contentLayout.addView(results);
        RegionPicker.prepareView(picker.clearButton=picker.listAdapter.addButtonToBar(picker.localize("\u624b\u673a\u626b\u7801\u8f93\u5165","Phone input"),new ActionRunnable(picker,4)),"weather-phone");
        // The weighted empty view pushes Cancel and Save to the right end of the bar, away from
        // the phone-input button.
        picker.listAdapter.buttonBar.addView(new View(host),new LinearLayout.LayoutParams(0,1,1.0F));
        AlphaFadeView cancel=picker.listAdapter.addButtonToBar(picker.localize("\u53d6\u6d88","Cancel"),new ActionRunnable(picker,5));
        RegionPicker.prepareView(cancel,"weather-cancel");
        RegionPicker.prepareView(picker.confirmButton=picker.listAdapter.addButtonToBar(picker.localize("\u4fdd\u5b58","Save"),new ActionRunnable(picker,6)),"weather-save");
        Button[] buttons={picker.clearButton,cancel,picker.confirmButton};
        for(int i=0;i<3;i++)buttons[i].setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        picker.searchBox.addTextChangedListener(new TextChangeWatcher(4,picker));
        picker.searchBox.setOnEditorActionListener(new QueryEditorListener(3,picker));
        picker.searchBox.setOnKeyListener(new QueryKeyListener(9,picker));
        // The keyboard is not shown when the picker opens, and the window resizes when the
        // keyboard does appear.
        picker.listAdapter.dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // On dismissal the listener gets the focus captured before the picker opened and the
        // ToggleTask that handles the hidden sheet.
        picker.listAdapter.dialog.setOnDismissListener(new PickerDismissListener(picker,currentFocus,done,3));
        GeoResult place=picker.settings.getSelectedPlace();
        // A saved place is preselected; otherwise the initial region list is loaded.
        if(place!=null)picker.selectRegion(place);else picker.loadInitialRegions();
        // Initial focus goes to the province button.
        picker.listAdapter.show(picker.provinceView);
        // Width is set to 650 dp after show(); -2 keeps the height wrapping its content.
        picker.listAdapter.dialog.getWindow().setLayout(host.toPixels(650.0F),-2);
    }
}
