package app.media;

/** The app's second name for media3's Timeline.Period (see app.model.DownloadManager). */
public class PeriodInfo extends app.model.DownloadManager {
}
