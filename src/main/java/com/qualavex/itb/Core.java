package com.qualavex.itb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.qualavex.itb.tmp.Speak;

import java.util.ArrayList;

/**
 * Speech for the whole app: says texts through tmp.Speak in the account's language and, for a
 * prompt, listens for the answer and hands the best result to VoiceCommand.getVoice. Everything
 * runs on the main thread, whichever thread calls.
 */
public class Core {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Context mContext;
    private static String mLangCode;
    private static Speak mSpeak;

    /**
     * langCode is the account's language code, such as "en-US".
     */
    public static void init(Context context, String langCode) {
        mContext = context.getApplicationContext();
        mLangCode = langCode;
        handler.post(() -> {
            if (mSpeak != null) {
                mSpeak.destroy();
            }
            mSpeak = new Speak(mContext, langCode.substring(0, 2));
        });
    }

    public static void speak(String text) {
        handler.post(() -> {
            if (mSpeak != null) {
                mSpeak.speak(text);
            }
        });
    }

    /**
     * Says the prompt, then starts listening ms milliseconds later.
     */
    public static void speak(String text, int ms) {
        speak(text);
        handler.postDelayed(Core::listen, ms);
    }

    private static void listen() {
        if (mContext == null) {
            return;
        }
        SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                recognizer.destroy();
                if (texts != null && !texts.isEmpty()) {
                    VoiceCommand.getVoice(texts.get(0));
                }
            }

            @Override
            public void onError(int error) {
                recognizer.destroy();
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLangCode);
        recognizer.startListening(intent);
    }
}
