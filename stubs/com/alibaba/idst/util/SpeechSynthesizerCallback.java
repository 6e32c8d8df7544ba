// Stand-in for Alibaba's NLS SpeechSynthesizerCallback (com.alibaba.idst.util): no registry here
// serves Alibaba's SDK.
package com.alibaba.idst.util;

public interface SpeechSynthesizerCallback {

    void onSynthesisStarted(String sessionId, int code);

    void onBinaryReceived(byte[] data, int code);

    void onMetaInfo(String sessionId, int code);

    void onSynthesisCompleted(String sessionId, int code);

    void onTaskFailed(String sessionId, int code);

    void onChannelClosed(String sessionId, int code);
}
