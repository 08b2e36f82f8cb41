package app.ui;

import app.layout.SpanSizeLookup;
import home.quiet.tv.HomeActivity;

public final class HomeSpanLookup extends SpanSizeLookup {
    public final HomeActivity activity;

    public HomeSpanLookup(HomeActivity activity) { this.activity = activity; }

    /** The first two items span all columns; every other item takes one. */
    @Override
    public final int getSpanSize(int position) {
        // activity.columns is read on each call, so a change in column count takes effect on the
        // next layout.
        return position < 2 ? activity.columns : 1;
    }
}
