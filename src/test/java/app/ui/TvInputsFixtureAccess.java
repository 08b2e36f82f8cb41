package app.ui;

import android.app.Application;

/** Lets tests in other packages install one HDMI input through TvInputsFixture. */
public final class TvInputsFixtureAccess {
    private TvInputsFixtureAccess() {
    }

    /** Installs one HDMI input and returns its id. */
    public static String installOneHdmi(Application app) throws Exception {
        String id = TvInputsFixture.TV_PACKAGE + "/.HdmiService/HW5";
        TvInputsFixture.install(app, TvInputsFixture.hdmi(id, "HDMI 1"));
        return id;
    }
}
