package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app-private file named by the FILENAME extra on an
 * IntentService worker thread. Answers with a LOADED broadcast carrying FILENAME and the map in
 * AUDIO_CACHE, or a CANCELLED or ERROR broadcast carrying FILENAME. A file that does not exist yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread by onDestroy and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.FILENAME");
        AudioCacheMap cache;

        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                cache = AudioCacheMap.readFrom(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", fileName);
            return;
        }

        if (cancelled) {
            broadcast("CANCELLED", fileName);
            return;
        }

        Intent loaded = new Intent();
        loaded.setAction("com.mivorio.dev710560.app779773.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.mivorio.dev710560.app779773.extra.FILENAME", fileName);
        loaded.putExtra("com.mivorio.dev710560.app779773.extra.AUDIO_CACHE", cache);
        sendBroadcast(loaded);
    }

    private void broadcast(String result, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app779773.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app779773.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
