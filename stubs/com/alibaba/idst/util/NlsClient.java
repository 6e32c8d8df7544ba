// Stand-in for Alibaba's NLS client (com.alibaba.idst.util.NlsClient): no registry here serves
// Alibaba's SDK and its cloud speech server can't be had. Its requests synthesise with Debian's
// espeak-ng instead (see SpeechSynthesizer).
package com.alibaba.idst.util;

import java.util.ArrayList;
import java.util.List;

public class NlsClient {
    private final List<SpeechSynthesizer> requests = new ArrayList<>();

    public synchronized SpeechSynthesizer createSynthesizerRequest(SpeechSynthesizerCallback callback) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer(callback);
        requests.add(synthesizer);
        return synthesizer;
    }

    /**
     * Ends every request that the client still holds; they make no further callbacks.
     */
    public synchronized void release() {
        for (SpeechSynthesizer synthesizer : requests) {
            synthesizer.stop();
        }
        requests.clear();
    }
}
