package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the app-private file named by the FILENAME
 * extra on an IntentService worker thread. Answers with a SAVED, CANCELLED or ERROR broadcast
 * that carries the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread by onDestroy and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev710560.app779773.extra.AUDIO_CACHE");

        if (cancelled) {
            broadcast("CANCELLED", fileName);
            return;
        }

        try {
            DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
            broadcast("SAVED", fileName);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", fileName);
        }
    }

    private void broadcast(String result, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app779773.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app779773.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
