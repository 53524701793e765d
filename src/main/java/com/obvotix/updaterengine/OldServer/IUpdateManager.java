/*
 * Abstract base for update managers: it keeps the Context passed at construction and leaves
 * check() to subclasses, which return a CheckResult holding a status, an error message and two
 * lists of Action items. The enums describe the check outcome, manager state, per-action progress,
 * stability and action kind. Each Action reports its display data and size and runs itself against
 * a manager and a context.
 */
package com.obvotix.updaterengine.OldServer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class IUpdateManager  {

    public enum CheckStatus {
        OK(0),
        SOME_ERRORS(1),
        ERROR(2),
        NOT_SUPPORTED(3);

        private int value;

        private CheckStatus(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }

        /**
         * Indexes values() by declaration order, which matches the stored values 0 to 3; any other
         * i throws ArrayIndexOutOfBoundsException.
         */
        public static CheckStatus fromInt(int i) {
            return CheckStatus.values()[i];
        }
    }
    public enum Status {
        IDLE,
        CHECKING,
        UPDATING
    }

    public enum ActionStatus {
        IDLE,
        WAITING,
        UPDATING,
        UPDATED,
        ERROR
    }

    public enum StabilityLevel {
        STABLE,
        BETA,
        EXPERIMENTAL
    }

    public enum ActionTypes {
        INSTALL,
        DOWNLOAD,
        NOTIFICATION,
        ROM_UPDATE,
        MAPUPDATE
    }

    public interface Action {

        void setExecutable(boolean executable);

        boolean executable();

        ActionTypes getType();

        StabilityLevel getStabilityLevel();

        String getPackageName();

        String getTitle();

        String getSubTitle();

        Drawable getIcon(IUpdateManager updateManager);

        long getSize();

        boolean execute(IUpdateManager updateManager, Context context);

    }

    public static class CheckResult {
        public CheckStatus status;
        public String error_msg;
        public List<Action> actions;
        public List<Action> notifications;
    }

    private Context mContext;

    public IUpdateManager(Context context) {
        mContext = context;
    }

    public abstract CheckResult check();

    public Context getContext(){ return mContext; }

}
