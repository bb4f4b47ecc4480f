package com.drarolin.robot.sdk.voice;

import com.drarolin.robot.sdk.base.version.Version;
import com.drarolin.robot.sdk.voice.audiodata.IRawDataListener;
import com.drarolin.robot.sdk.voice.grammar.GrammarConstraint;
import com.drarolin.robot.sdk.voice.recognition.IRecognitionListener;
import com.drarolin.robot.sdk.voice.recognition.IWakeupListener;

interface IRecognizer {
    Version getVersion();
    void registerWatcher(IBinder token, String packageName);
    void unregisterWatcher(String packageName);
    int getLanguage();
    void beamForming(boolean active);
    void addGrammarConstraint(in GrammarConstraint gc);
    void removeGrammarConstraint(in GrammarConstraint gc);
    void startRecognition(IWakeupListener wakeupListener, IRecognitionListener recognitionListener);
    void startNewRecognition(IWakeupListener wakeupListener, IRecognitionListener recognitionListener);
    void startWakeupMode(IWakeupListener wakeupListener);
    void startRecognitionMode(IRecognitionListener recognitionListener);
    void stopRecognition();
    void startBeamFormingListen(IRawDataListener rawDataListener);
    void stopBeamFormingListen();
    void setSoundEnabled(boolean enabled);
    void disconnectService();
}
