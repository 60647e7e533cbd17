/*
 * Stand-in for the SMS verification SDK (cn.smssdk), a sign-in service no registry serves: the event callback.
 */
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
