/*
 * Fetches a single-structure document and passes its first section on for high-priority
 * processing. processStructure turns the stored id into a download address through PathTranslator,
 * using PlatformState's pdeip value, and submits that address to the shared RequestQueue. When a
 * response arrives, the body is parsed as a StructureDto and its first section goes to
 * PlatformBroadcaster.queueSectionHigh. Download errors and parse errors are both logged and
 * broadcast through notifyRelativeFailed.
 */
package com.belnodex.platform.conf;

import com.belnodex.platform.PathTranslator;
import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.net.RequestCallback;
import com.belnodex.platform.net.RequestQueue;
import com.belnodex.platform.net.request.BaseRequest;
import com.belnodex.platform.util.XmlDtoReader;

public class StructureProcessor {

    private PlatformBroadcaster notifier;

    /**
     * AppContext must already be set up, since the broadcaster is built from its application
     * context.
     */
    public StructureProcessor(String cor) {
        notifier = new PlatformBroadcaster(AppContext.getInstance().getApplicationContext());
        this.structureId = cor;
    }

    private String       structureId;

    public void processStructure() {
        String structureDownloadUri = PathTranslator.getInstance().translate(structureId, PlatformState.getInstance().getPdeip());
        downloadRelativeStructure(structureDownloadUri);
    }

    /**
     * Logs the throwable and broadcasts its message, which can be null.
     */
    private void reportError(Throwable e) {
        Logger.error("TAG_COR_PROCESSING", e);
        notifier.notifyRelativeFailed(e.getMessage());
    }

    private void reportProgress(int percent) {
        notifier.notifyRelativeFailed(String.valueOf(percent));
    }

    private void downloadRelativeStructure(String cor) {
        Logger.debug("TAG_COR_PROCESSING", "DOWNLOADING RELATIVE STRUCTURE FILE " + cor);
        RequestQueue.getInstance().submit(cor, new RequestCallback() {
            @Override
            public void onProgress(int progress) {
                Logger.debug("TAG_COR_PROCESSING", "RELATIVE STRUCTURE FILE DOWNLOADED WITH ERROR " + progress);
                reportProgress(progress);
            }

            @Override
            public void onError(Throwable e) {
                Logger.debug("TAG_COR_PROCESSING", "RELATIVE STRUCTURE FILE DOWNLOADED WITH ERROR " + e.getMessage());

                reportError(e);
            }

            @Override
            public void onResponse(BaseRequest.DownloadResult result) {
                Logger.debug("TAG_COR_PROCESSING", "RELATIVE STRUCTURE FILE DOWNLOADED WITH SUCCESS");

                try {

                    StructureDto s = XmlDtoReader.parseXml(StructureDto.class, result.readBody());
                    // An empty section list throws here and, like a parse failure, ends in
                    // reportError; only the first section is used even when several are present.
                    SectionDto section = s.getSections().get(0);
                    notifier.queueSectionHigh(section, true);
                } catch (Exception e) {
                    reportError(e);
                }

            }
        });
    }
}
