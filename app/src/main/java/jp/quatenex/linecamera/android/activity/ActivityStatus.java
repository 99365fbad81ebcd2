package jp.quatenex.linecamera.android.activity;

/**
 * Activity lifecycle events posted on an activity's bus by BaseActivityHelper.
 */
public enum ActivityStatus {
    RESUME, PAUSE, RESTORE;

    /**
     * Posted on the global bus shortly after the first activity of the process resumes.
     */
    public enum FirstResumeOnApplication {
        READY
    }
}
