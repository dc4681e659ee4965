/*
 * Runs on IntentService's worker thread, one intent at a time. It reads an item, a folder and a
 * sound type from the extras, then copies the track's bytes from an asset or from its URL into the
 * public directory for that type. It next replaces any media-store row at the same path with one
 * flagged for that type, and makes the new row's uri the system default. Each early return sends
 * one ERROR broadcast first, and reaching the end sends RINGTONE_SET. A missing type extra means a
 * ringtone, and getDirectoryName and getSoundTypeName treat any type other than notification or
 * alarm as a ringtone.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public
 * directory for that sound type, enters it in the media store and sets it with RingtoneManager.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE, both in CATEGORY_DEFAULT. The activities
 * have checked storage, telephony and the write-settings grant before they start it.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev710560.app779773.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // A live stream has no end, so there is nothing to copy.
        if (item.type.isLiveStream()) {
            // The message names the kind of sound being set, for example the ringtone string for
            // TYPE_RINGTONE.
            sendError(getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)));
            return;
        }

        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // The result of mkdirs is not checked: it is false when the directory already exists, and
        // a directory that could not be made shows up as an IOException when copy opens the file.
        directory.mkdirs();
        // The file is named after the text following the uri's last slash. For example,
        // "a/b/tone.mp3" gives "tone.mp3", and a uri with no slash is used whole, since
        // lastIndexOf returns -1. Two tracks with the same last segment therefore share one file.
        File file = new File(directory, item.uri.substring(item.uri.lastIndexOf('/') + 1));
        try {
            // An asset is read from the playlist's folder, anything else from its url.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            // copy closes the input stream itself, on success and on failure.
            copy(in, file);
        } catch (IOException e) {
            e.printStackTrace();
            // The exception's text is the error message, so receivers see the IOException class
            // and its detail.
            sendError(e.toString());
            return;
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // DATA holds the absolute path, and the delete below matches rows on this same value.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one of these flags is true, so the entry lists only
        // under its own kind of sound.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // A copy set before is entered afresh rather than twice.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider does not add the row; the default is then left
        // unchanged.
        if (soundUri == null) {
            sendError(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            return;
        }

        // The row's content uri, not the file path, becomes the default, so the entry must exist
        // before this call.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        Intent setIntent = new Intent("com.mivorio.dev710560.app779773.SetRingtoneService.RINGTONE_SET");
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(setIntent);
    }

    private void sendError(String message) {
        // Carries CATEGORY_DEFAULT like the success broadcast, with the message under
        // ERROR_MESSAGE.
        Intent errorIntent = new Intent("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev710560.app779773.SetRingtoneService.ERROR_MESSAGE", message);
        sendBroadcast(errorIntent);
    }

    /**
     * Chooses the public directory: notification and alarm sounds get their own, and every other
     * value falls to ringtones.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The readable name that goes into the error messages, with the same fallback to ringtone as
     * getDirectoryName.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. The inner finally closes the output and
     * the outer one closes the input, so the input is closed even when the file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
