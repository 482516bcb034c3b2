package com.SK.cfp.home;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * TabHost as on a device: choosing the tab already shown changes nothing and calls no listener.
 * (Robolectric's shadow calls the listener every time, so the tab screens, whose onTabChanged
 * selects the tab again, would recurse.) robolectric.properties installs it for every run.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowTabHost {

    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        if (index != getCurrentTab()) {
            super.setCurrentTab(index);
        }
    }

    @Implementation
    @Override
    protected void setCurrentTabByTag(String tag) {
        if (!tag.equals(getCurrentTabTag())) {
            super.setCurrentTabByTag(tag);
        }
    }
}
