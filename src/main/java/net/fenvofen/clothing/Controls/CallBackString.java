/*
 * A callback that receives a server reply as text. Singleton's async API methods deliver it on the
 * main thread.
 */
package net.fenvofen.clothing.Controls;

//服务器返回的文字，出错时为""
public interface CallBackString {
    void getString(String s);
}
