package com.SK.cfp.home;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * TabHost as on a device: these empty shadows take the place of Robolectric's ShadowTabHost and
 * ShadowTabSpec, so TabHost runs the framework's own code (tab indicators are drawn, and choosing
 * the tab already shown calls no listener; the shadow calls it every time, and the tab screens,
 * whose onTabChanged selects the tab again, would recurse). Install them with @Config(shadows).
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }
}
