/*
 * Sorts ResolveInfo entries by display label, looked up by package name in the shared labels map
 * and compared with the given Collator. When the Collator finds two labels equal, the package
 * names are compared in natural String order, so two packages with the same label still sort in a
 * fixed order.
 */
package app.ui;

import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

public final class PackageLabelComparator implements Comparator {
    public final Collator collator;
    public final HashMap labels;

    public PackageLabelComparator(Collator collatorRef, HashMap labelsRef) {
        this.collator = collatorRef;
        this.labels = labelsRef;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        ResolveInfo resolveInfo1 = (ResolveInfo) o1;
        ResolveInfo resolveInfo2 = (ResolveInfo) o2;

        HashMap map = this.labels;
        String packageName1 = resolveInfo1.activityInfo.packageName;
        String label1 = (String) map.get(packageName1);
        String packageName2 = resolveInfo2.activityInfo.packageName;
        String label2 = (String) map.get(packageName2);
        int result = this.collator.compare(label1, label2);
        if (result == 0) {
            String firstPackage = resolveInfo1.activityInfo.packageName;
            String secondPackage = resolveInfo2.activityInfo.packageName;

            // Only two entries from the same package compare as 0.
            return firstPackage.compareTo(secondPackage);

        } else {
            return result;
        }
    }
}
