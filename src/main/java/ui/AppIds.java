/*
 * Collects the generated view and menu item ids under one class, so screens can refer to them
 * through named constants; each field holds the matching R.id value.
 */
package ui;

import com.cyvitix.tag_sync.R;

/** The app's view and menu item ids (R.id). */
public final class AppIds {
    public static final int USERNAME = R.id.username;
    public static final int PASSWORD = R.id.password;
    public static final int CUSTOMER = R.id.customer;
    public static final int DONE = R.id.done;
    public static final int LOGIN_BUTTON = R.id.sign_in_button;
    public static final int FORM = R.id.login_form;
    public static final int PROGRESS = R.id.login_progress;
    public static final int TOOLBAR = R.id.toolbar;
    public static final int GATEWAY_SWITCH = R.id.gateway_switch;
    public static final int DEVICE_STATUS = R.id.device_status;
    public static final int VIEW_PAGER = R.id.view_pager;
    public static final int ACTION_SETTINGS = R.id.action_settings;
    public static final int SETTINGS_LIST = R.id.settings_list;
    public static final int SAVE_BUTTON = R.id.save_button;

    /**
     * The private constructor keeps the class from being instantiated, since it only holds
     * constants.
     */
    private AppIds() {
    }
}
