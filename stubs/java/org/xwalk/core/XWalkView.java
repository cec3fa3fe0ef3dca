// Stand-in for Crosswalk's XWalkView (a web renderer that can't be had): a plain view that keeps
// the last URL it was asked to load.
package org.xwalk.core;

import android.content.Context;
import android.view.View;

public class XWalkView extends View {

    private String mUrl;

    public XWalkView(Context context) {
        super(context);
    }

    public void load(String url, String content) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
