package com.selrotor.core.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.cipher.stream.KeyStream;
import com.selrotor.core.messaging.LocalMessageReceiver;

final class NetworkManager$5 extends LocalMessageReceiver {
    private static long xorKeyLong = -2550384689042432844L;
    private static int xorKeyInt;
    private static char xorKeyChar;
	final NetworkManager networkManager;

	NetworkManager$5(NetworkManager nm) {
        super();
        networkManager = nm;
    }
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		HandlerThread localHandlerThread = new HandlerThread(decodeString(1302766095,
                "",
                "", '\0',
                "").intern());
		localHandlerThread.start();
		Runnable r = new NetworkManager$5$1(this, localHandlerThread);
		Handler localThreadHandler = new Handler(localHandlerThread.getLooper());
		localThreadHandler.post(r);
	}

    private static String decodeString(int key, String value,
                                       String value2, char hiddenKey, String value3) {
        char[] characterArray3 = value3 != null ? value3.toCharArray() : null;

        char[] characterArray1 = value2 != null ? value2.toCharArray() : null;

        char[] characterArray2 = value != null ? value.toCharArray() : null;
        characterArray1 = (char[]) characterArray1.clone();
        char[] workingValueCharacters = (char[]) characterArray3
                .clone();
        characterArray1[0] = (char) (characterArray1[0] ^ hiddenKey);
        workingValueCharacters[2] = (char) (workingValueCharacters[2] + key);
        int length = characterArray2.length;
        char[] decodedCharacters = new char[length];

        for (int i = 0; i < length; i++) {

            KeyStream.step(characterArray1, workingValueCharacters, i);

            decodedCharacters[i] = (char) (characterArray2[i]
                    ^ characterArray1[(i + 3) % 4] ^ xorKeyLong ^ xorKeyInt ^ xorKeyChar);
        }

        return new String(decodedCharacters);
    }

}
