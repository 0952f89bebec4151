/*
 * Speaks text through Android's TextToSpeech engine, which is held in a static field shared by
 * every Speak. The constructor starts the engine, which initializes asynchronously and then calls
 * onInit, which records whether it is ready and sets the language. speak runs the utterance on a
 * new thread, and before the engine is ready it waits on a Handler first. destroy stops and
 * releases the engine for all instances.
 */
package com.qualavex.itb.tmp;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

public class Speak implements TextToSpeech.OnInitListener {

    /**
     * Static, so each new Speak replaces the engine every instance uses.
     */
    private static TextToSpeech mTextToSpeech;
    /**
     * Set only in onInit: true once the engine started and the language is usable or none was
     * requested.
     */
    private boolean mIsInitTTS;

    private boolean isSpeakOn = true;

    private String lang;

    public Speak(Context c, String language) {
        Log.d("my", "new speak()");
        lang = language;
        mTextToSpeech = new TextToSpeech(c, this, "com.google.android.tts");
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
            }

            @Override
            public void onDone(String s) {
            }

            @Override
            public void onError(String s) {
                Log.d("my_Speak", "TTS onError: " + s);
            }
        });
    }

    public void speak(final String text) {
        Log.d("my", "speak GO");
        if (!isSpeakOn) {
            return;
        }

        String id = "id223";
        // new Handler() binds to the calling thread's Looper, so this path needs a caller thread
        // that has one; the delayed attempt does not check mIsInitTTS again.
        if (!mIsInitTTS) {
            // engine not ready yet: retry once after a short delay
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mTextToSpeech != null) {
                                // QUEUE_FLUSH drops anything still queued or speaking, so the
                                // newest text replaces earlier text.
                                mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
                            }
                        }
                    }).start();
                    // The handler is created for each call, so this only clears what this call
                    // posted.
                    handler.removeCallbacksAndMessages(null);
                }
            }, 500);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mTextToSpeech != null) {
                        mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
                    }
                }
            }).start();
        }
    }

    public void destroy() {
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
            // Clearing the static field makes any delayed speak still pending do nothing.
            mTextToSpeech = null;
        }
    }

    public void setLanguage(String language) {
        // Unlike onInit, this leaves mIsInitTTS unchanged whatever setLanguage returns.
        mTextToSpeech.setLanguage(new Locale(language));
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            mIsInitTTS = true;
            // An empty lang keeps the engine's default language and leaves the engine marked
            // ready.
            if (!lang.isEmpty()) {
                Locale localeSpeech = new Locale(lang);
                int result = mTextToSpeech.setLanguage(localeSpeech);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Missing or unsupported language data marks the engine not ready, so speak
                    // takes the delayed path.
                    mIsInitTTS = false;
                }
            }
        } else {
            mIsInitTTS = false;
        }
        Log.d("my", "speak INIT() " + mIsInitTTS);
    }
}
