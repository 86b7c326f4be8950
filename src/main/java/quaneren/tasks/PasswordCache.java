/*
 * Holds a password in memory and clears it on a background timer that start launches. The timer
 * checks the stop flag every five seconds for up to 240 rounds, so the password lasts about twenty
 * minutes unless stop or expirePasswordCache ends it sooner. Both fields are volatile, so writes
 * made by callers are seen by the timer thread and the reverse.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;

import fidsOps.exceptions.FailedToCompleteRequestException;

import javafx.concurrent.Task;

/*
 * Class responsible for caching the password in memory for a limited time.
 */
public class PasswordCache {

    private volatile char[] password;
    private volatile boolean stop = false;

    public PasswordCache(char[] password) {
        this.password = password;
    }

    /**
     * Only sets the flag. The timer sees it on its next check, up to five seconds later, and then
     * clears the password.
     */
    public void stop() {
        stop = true;
    }

    public void start() {
        PasswordCacheTask task = new PasswordCacheTask();
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Clears the password at once and also ends any running timer at its next check.
     */
    public void expirePasswordCache() {
        password = null;
        stop = true;
    }

    /**
     * Replaces the password without restarting the countdown, so the new value is still cleared
     * when the running timer ends.
     */
    public void updatePasswordCache(char[] password) {
        this.password = password;
    }

    public char[] getPasswordCache() {
        return password;
    }

    /**
     * Expiry is judged only by the password being null, whether the timer, stop or
     * expirePasswordCache cleared it.
     */
    public boolean isExpired() {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "checking if password cache has expired");
        if (password == null) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "is expired");
            return true;
        }
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "is not expired");
        return false;
    }

    private class PasswordCacheTask extends Task {

        @Override
        public Void call() throws FailedToCompleteRequestException {
            // 240 rounds of 5000 ms each gives 1200 s, which is twenty minutes. The stop flag is
            // checked before each sleep.
            int count = 240;
            while (count > 0) {
                if (stop) {
                    //we need to set the password to null and then stop.
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "stop - password set to null");
                    password = null;
                    return null;
                }
                count--;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the current wait short, and the countdown carries on.
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "thread interrupt error in password cache task");
                }
            }
            //if we are here, then we need to reset our password.
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "password set to null");
            password = null;
            return null;
        }
    }
}
