package app.res;

import kr.or.pridazo.ontimealarm.R;

public final class ViewIds {
    /*
     * The constant viewId of the layout component
     */
    public static final int viewId = R.id.alarm_time_picker;
}
