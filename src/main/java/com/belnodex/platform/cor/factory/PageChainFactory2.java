/*
 * Builds the download pipeline for one page of a section: the page's kind decides which processing
 * items go into a CommandRunner, which also gets the section and page. Each item pairs a new
 * ProcessingState with a three-step chain: a metadata step, a FileDownloadHandler, then a
 * NotModifiedCheckHandler. The state's DownloadResult request holds the URL to fetch. Content and
 * resource URLs go through the PathTranslator singleton with the given pdeip, while template URLs
 * are built from the templatesFolder config property. Every call creates new items and steps, so
 * nothing is shared between runners.
 */
package com.belnodex.platform.cor.factory;

import com.belnodex.platform.PathTranslator;
import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants.SectionKind;
import com.belnodex.platform.cor.cache.ProcessingItem;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.cache.page.update.ContentMetadataStep;
import com.belnodex.platform.cor.cache.page.update.ResourcesMetadataStep;
import com.belnodex.platform.cor.cache.page.update.TemplateMetadataStep;
import com.belnodex.platform.cor.net.download.FileDownloadHandler;
import com.belnodex.platform.cor.execution.CommandRunner;
import com.belnodex.platform.cor.handlers.NotModifiedCheckHandler;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.net.request.BaseRequest.DownloadResult;
import com.belnodex.platform.i.file.FsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for building a processing chain for a page download.
 */
public class PageChainFactory2 {
  /**
   * Dispatches on page.getType(); the two template kinds share one builder, so a cover page
   * downloads exactly like a basic one.
   */
  public static CommandRunner<ProcessingState> buildChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {

    SectionKind pageKind = page.getType();

    if (SectionKind.template_basic == pageKind || SectionKind.template_cover == pageKind) {
      return buildBasicChain(section, page, pdeip);
    } else if (SectionKind.pdf == pageKind) {
      // A PDF page needs only its content file, so the runner gets a one-element list.
      List<ProcessingItem<ProcessingState>> pdfChain = new ArrayList<>();
      pdfChain.add(buildPdfChain(section, page, pdeip));
      return new CommandRunner<>(section, page, pdfChain);
    } else if (SectionKind.template_precompiled == pageKind) {
      return buildPrecompiledChain(section, page, pdeip);
    } else {
      // Any other kind yields no runner at all, so callers must handle null.
      return null;
    }
  }

  /**
   * List order is content then resources then template, or data then template, so a runner holds
   * three or two items and the template item is always last.
   */
  private static CommandRunner<ProcessingState> buildBasicChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {

    List<ProcessingItem<ProcessingState>> chain = new ArrayList<>();

    // Non-null resources split the work into two items, one for the content URL and one for the
    // resources source URL; without resources, a single item fetches the content URL.
    if (page.getResources() != null) {
      ProcessingItem<ProcessingState> contentChain = buildContentChain(section, page, pdeip);
      ProcessingItem<ProcessingState> etagChain = buildEtagChain(section, page, pdeip);
      chain.add(contentChain);
      chain.add(etagChain);
    } else {
      ProcessingItem<ProcessingState> dataChain = buildDataChain(section, page, pdeip);
      chain.add(dataChain);
    }

    ProcessingItem<ProcessingState> templateChain = buildTemplateChain(section, page, pdeip);

    chain.add(templateChain);

    return new CommandRunner<>(section, page, chain);
  }

  /**
   * Precompiled pages get no template item; the runner holds only the data item.
   */
  private static CommandRunner<ProcessingState> buildPrecompiledChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {
    List<ProcessingItem<ProcessingState>> chain = new ArrayList<>();

    ProcessingItem<ProcessingState> dataChain = buildPrecompiledDataChain(section, page, pdeip);

    chain.add(dataChain);

    return new CommandRunner<>(section, page, chain);
  }

  /**
   * Chain is metadata, then download, then a not-modified check; the request URL is the page
   * content URL translated against the given pdeip.
   */
  private static ProcessingItem<ProcessingState> buildPdfChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {

    ProcessingStep step1 = new ContentMetadataStep(section, page);
    ProcessingStep<ProcessingState, ProcessingState> step2 = new FileDownloadHandler(1);
    ProcessingStep<ProcessingState, ProcessingState> step3 = new NotModifiedCheckHandler();

    // Only step1 is handed to the ProcessingItem, so the download and 304 check are reachable only
    // through these links.
    step1.setNext(step2);
    step2.setNext(step3);

    DownloadResult request = new DownloadResult();
    request.setUrl(PathTranslator.getInstance().translate(page.getContent().getUrl(), pdeip));

    ProcessingState processingState = new ProcessingState();
    processingState.setRequest(request);

    return new ProcessingItem(processingState, step1);
  }

  /**
   * Same shape as the PDF chain but led by ResourcesMetadataStep while still requesting the
   * content URL; used for template pages without resources.
   */
  private static ProcessingItem<ProcessingState> buildDataChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {

    ProcessingStep step1 = new ResourcesMetadataStep(section, page);
    ProcessingStep<ProcessingState, ProcessingState> step2 = new FileDownloadHandler(1);
    ProcessingStep<ProcessingState, ProcessingState> step3 = new NotModifiedCheckHandler();

    step1.setNext(step2);
    step2.setNext(step3);

    DownloadResult request = new DownloadResult();
    request.setUrl(PathTranslator.getInstance().translate(page.getContent().getUrl(), pdeip));

    ProcessingState processingState = new ProcessingState();
    processingState.setRequest(request);

    return new ProcessingItem(processingState, step1);
  }

  /**
   * Builds the same chain and request as buildDataChain, for template_precompiled pages.
   */
  private static ProcessingItem<ProcessingState> buildPrecompiledDataChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {

    ProcessingStep step1 = new ResourcesMetadataStep(section, page);
    ProcessingStep<ProcessingState, ProcessingState> step2 = new FileDownloadHandler(1);
    ProcessingStep<ProcessingState, ProcessingState> step3 = new NotModifiedCheckHandler();

    step1.setNext(step2);
    step2.setNext(step3);


    DownloadResult request = new DownloadResult();
    request.setUrl(PathTranslator.getInstance().translate(page.getContent().getUrl(), pdeip));

    ProcessingState processingState = new ProcessingState();
    processingState.setRequest(request);

    return new ProcessingItem(processingState, step1);
  }

  private static ProcessingItem<ProcessingState> buildContentChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {

    ProcessingStep step1 = new ContentMetadataStep(section, page);
    ProcessingStep<ProcessingState, ProcessingState> step2 = new FileDownloadHandler(1);
    ProcessingStep<ProcessingState, ProcessingState> step3 = new NotModifiedCheckHandler();

    step1.setNext(step2);
    step2.setNext(step3);

    DownloadResult request = new DownloadResult();
    request.setUrl(PathTranslator.getInstance().translate(page.getContent().getUrl(), pdeip));

    ProcessingState processingState = new ProcessingState();
    processingState.setRequest(request);

    return new ProcessingItem(processingState, step1);
  }

  /**
   * The only builder whose URL comes from page.getResources().getSource(); buildBasicChain calls
   * it only after checking that resources is non-null.
   */
  private static ProcessingItem<ProcessingState> buildEtagChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {

    ResourcesMetadataStep step1 = new ResourcesMetadataStep(section, page);
    ProcessingStep<ProcessingState, ProcessingState> step2 = new FileDownloadHandler(1);
    ProcessingStep<ProcessingState, ProcessingState> step3 = new NotModifiedCheckHandler();

    step1.setNext(step2);
    step2.setNext(step3);

    DownloadResult request = new DownloadResult();
    request.setUrl(PathTranslator.getInstance().translate(page.getResources().getSource(), pdeip));

    ProcessingState processingState = new ProcessingState();
    processingState.setRequest(request);

    return new ProcessingItem(processingState, step1);
  }

  /**
   * Ignores section and pdeip: TemplateMetadataStep takes only the page, and the URL is not
   * translated.
   */
  private static ProcessingItem<ProcessingState> buildTemplateChain(SectionDto section, PageDto page, IndexPdeipDto pdeip) {

    ProcessingStep step1 = new TemplateMetadataStep(page);
    ProcessingStep<ProcessingState, ProcessingState> step2 = new FileDownloadHandler(1);
    ProcessingStep<ProcessingState, ProcessingState> step3 = new NotModifiedCheckHandler();

    step1.setNext(step2);
    step2.setNext(step3);

    String baseUrl = PlatformState.getInstance().getConfigProp("templatesFolder");
    // Adds a slash only when missing, so "templates" and "templates/" both become "templates/";
    // the templatesFolder property must be set, or endsWith is called on null.
    String templatesFolder = baseUrl.endsWith("/") ? baseUrl : baseUrl.concat("/");

    DownloadResult request = new DownloadResult();
    // The URL is the folder plus whatever FsUtils.getFileName returns for the template path.
    request.setUrl(templatesFolder.concat(FsUtils.getFileName(page.getTemplate().getPath(), true)));

    ProcessingState processingState = new ProcessingState();
    processingState.setRequest(request);

    return new ProcessingItem(processingState, step1);
  }

}
