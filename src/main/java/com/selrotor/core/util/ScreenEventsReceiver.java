package com.selrotor.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selrotor.core.async.ICallback;
import com.selrotor.core.log.Logger;

public class ScreenEventsReceiver extends BaseEventReceiver {
      private boolean screenOn = false;
      private boolean screenOnUser = false;
      private static long xorKey;
      private static char[] encodedChars;
      // Counters that drive the opaque branch checks
      private static int counter = 1;
      private static int key;

      @Override
      public boolean hasCallbacks(GenericEventType type) {
            key = (counter + 0x73) % 0x80;
            boolean hasCallbacks = super.hasCallbacks(type);
            int next = counter + 0x41;
            key = next % 0x80;
            if (next % 2 != 0) {
                  ((ScreenEventsReceiver) null).superHashCode();
            }
            return hasCallbacks;
      }

      @Override
      public boolean isRegistered(GenericEventType type, String callerId) {
            int next = key + 0x17;
            counter = next % 0x80;
            boolean registered = super.isRegistered(type, callerId);
            if (next % 2 == 0) {
                  int crash = 74 / 0;
            }

            int step = counter + 0xd;
            key = step % 0x80;
            if (step % 2 != 0) {
                  int length = ((Object[]) null).length;
            }
            return registered;
      }

      @Override
      public void setReturnCallbackOnDefaultThread(boolean returnCallbackOnDefaultThread) {
            int next = counter + 0x1b;
            key = next % 0x80;
            super.setReturnCallbackOnDefaultThread(returnCallbackOnDefaultThread);
            if (next % 2 != 0) {
                  int length = ((Object[]) null).length;
            }
      }

      @Override
      public void registerReceiver(Context context) {
            IntentFilter filter = new IntentFilter(decryptString('\u5963', 0, 31).intern());
            filter.addAction(decryptString('\u910a', 31, 32).intern());
            filter.addAction(decryptString('\u0000', 63, 34).intern());
            context.registerReceiver(this, filter);
            this.screenOn = Utility.isScreenOn(context);
            int next = key + 0x9;
            counter = next % 0x80;
            if (next % 2 == 0) {
                  int length = ((Object[]) null).length;
            }
      }

      @Override
      public void unregisterReceiver(Context context) {
            int next = counter + 0x79;
            key = next % 0x80;
            context.unregisterReceiver(this);
            if (next % 2 != 0) {
                  ((ScreenEventsReceiver) null).superHashCode();
            }
      }

      @Override
      final void handleIntent(Context context, Intent intent) {
         decryptString('\u0000', 97, 16).intern();
         String action = intent.getAction();
         if (action.equals(decryptString('\u910a', 31, 32).intern())) {
            counter = (key + 0x13) % 0x80;
            decryptString('\u24e4', 151, 22).intern();
            this.screenOn = false;
            this.screenOnUser = false;
            this.dispatchEvent(GenericEventType.ScreenOff, intent);
            decryptString('\u5326', 219, 22).intern();
            this.dispatchEvent(GenericEventType.AllScreenEvents, intent);
            counter = (key + 0x3) % 0x80;
         }

         if (action.equals(decryptString('\u5963', 0, 31).intern())) {
            decryptString('\u0000', 173, 21).intern();
            this.screenOn = true;
            this.screenOnUser = false;
            this.dispatchEvent(GenericEventType.ScreenOn, intent);
            decryptString('\u5326', 219, 22).intern();
            this.dispatchEvent(GenericEventType.AllScreenEvents, intent);
         }

         if (action.equals(decryptString('\u0000', 63, 34).intern())) {
            decryptString('\u0000', 194, 25).intern();
            this.screenOn = true;
            this.screenOnUser = true;
            this.dispatchEvent(GenericEventType.ScreenOnUser, intent);
            decryptString('\u5326', 219, 22).intern();
            this.dispatchEvent(GenericEventType.AllScreenEvents, intent);
            key = (counter + 0x69) % 0x80;
         }

      }

      private static String decryptString(char add, int start, int count) {
            key = (counter + 0x1b) % 0x80;

            char[] val = new char[count];
            int i = 0;

            while(i < count) {
                  val[i] = (char)(encodedChars[start + i] ^ (long)i * xorKey ^ (long)add);
                  ++i;
                  key = (counter + 0x59) % 0x80;
            }

            return new String(val);
      }

      @Override
      final boolean isScreenType(GenericEventType type) {
            int next = counter + 0x13;
            key = next % 0x80;
            if (next % 2 != 0) {
                  decryptString('\u90bf', 54, 75).intern();
                  switch(type) {
                  case ScreenOff:
                  case ScreenOn:
                  case ScreenOnUser:
                  case AllScreenEvents:
                        return true;
                  default:
                        break;
                  }
            } else {
                  decryptString('\u90bf', 113, 18).intern();
                  switch(type) {
                  case ScreenOff:
                  case ScreenOn:
                  case ScreenOnUser:
                  case AllScreenEvents:
                        return true;
                  default:
                        break;
                  }
            }

            key = (counter + 0x15) % 0x80;
            return false;
      }

      @Override
      final void dispatchCallback(GenericEventType type, ICallback<Intent> callback) {
            int next = counter + 0x7d;
            key = next % 0x80;
            if (next % 2 != 0) {
                  decryptString('\u0000', 20844, 116).intern();
            } else {
                  decryptString('\u0000', 131, 20).intern();
            }

            switch(type) {
            case ScreenOff:
                  if (!this.screenOn) {
                        callback.onFinished(this.currentResult());
                  }
                  return;
            case ScreenOn:
                  if (this.screenOn) {
                        key = (counter + 0x7b) % 0x80;
                        callback.onFinished(this.currentResult());
                  }
                  return;
            case ScreenOnUser:
                  if (this.screenOnUser) {
                        callback.onFinished(this.currentResult());
                  }
                  return;
            case AllScreenEvents:
                  if (!this.screenOnUser) callback.onFinished(this.currentResult());
                  if (!this.screenOnUser) {
                        return;
                  }

                  int step = key + 0x53;
                  counter = step % 0x80;
                  callback.onFinished(this.currentResult());
                  if (step % 2 == 0) {
                        ((ScreenEventsReceiver) null).superHashCode();
                  }
                  return;
            default:
                  return;
            }
      }

      static {
            initDecodeKeys();
            new Logger();
            key = (counter + 0x19) % 0x80;
      }

      static void initDecodeKeys() {
            xorKey = 5299170610460101312L;
            encodedChars = new char[]{};
      }

      private int superHashCode() {
            return super.hashCode();
      }
}
