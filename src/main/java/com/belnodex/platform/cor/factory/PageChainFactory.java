package com.belnodex.platform.cor.factory;

import com.belnodex.platform.Settings;
import com.belnodex.platform.UrlBuilder;
import com.belnodex.platform.app.AppContextHolder;
import com.belnodex.platform.conf.Config;
import com.belnodex.platform.cor.flow.BranchSwitch;
import com.belnodex.platform.cor.flow.RequestStep;
import com.belnodex.platform.cor.group.PageChainGroup;
import com.belnodex.platform.cor.handler.Branch;
import com.belnodex.platform.cor.handler.ChainContext;
import com.belnodex.platform.cor.handler.Handler;
import com.belnodex.platform.cor.handler.HandlerChain;
import com.belnodex.platform.cor.handler.archive.impl.ExtractHandler;
import com.belnodex.platform.cor.handler.file.impl.FileCleanupHandler;
import com.belnodex.platform.cor.file.ops.FileCopyHandler;
import com.belnodex.platform.cor.file.ops.FileMoveHandler;
import com.belnodex.platform.cor.handler.file.impl.FileWriteHandler;
import com.belnodex.platform.cor.handler.page.impl.ArchiveDoneHandler;
import com.belnodex.platform.cor.handler.page.impl.ArchiveStartHandler;
import com.belnodex.platform.cor.handler.page.impl.FileDoneHandler;
import com.belnodex.platform.cor.handler.page.impl.FileStartHandler;
import com.belnodex.platform.cor.handler.page.impl.TemplateDoneHandler;
import com.belnodex.platform.cor.handler.page.impl.TemplateStartHandler;
import com.belnodex.platform.cor.handler.retry.impl.RetryHandler;
import com.belnodex.platform.cor.handler.transform.impl.TransformHandler;
import com.belnodex.platform.cor.handler.verify.impl.ChecksumHandler;
import com.belnodex.platform.listener.PageListener;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.net.http.request.Request;
import com.belnodex.platform.storage.FallbackStorage;
import com.belnodex.platform.storage.FolderResolver;
import com.belnodex.platform.storage.PageStorage;
import com.belnodex.platform.storage.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * 根据页面类型构建下载与处理责任链
 *
 */
public class PageChainFactory {

    /**
     * 获取页面链
     * @return 对应页面类型的链集合，类型不支持时返回 null
     */
    public static PageChainGroup<ChainContext> createPageChains(SectionDto section, PageDto page,
            IndexPdeipDto index, PageListener listener) {
        // Both template types share one build path; pdf gets a single chain, precompiled gets its
        // own chain, and every other type yields null, which callers must handle.
        Config.PageType type = page.getType();
        if (Config.PageType.template_basic != type && Config.PageType.template_cover != type) {
            if (Config.PageType.pdf == type) {
                // The list is raw, as in the other builders, so PageChainGroup gets the chains
                // without any generic check.
                List chains = new ArrayList<>();
                chains.add(createPdfChain(section, page, index, listener));
                return new PageChainGroup<>(section, page, chains);
            }
            if (Config.PageType.template_precompiled == type) {
                return createPrecompiledChains(section, page, index, listener);
            }
            return null;
        }
        return createTemplateChains(section, page, index, listener);
    }

    private static PageChainGroup<ChainContext> createTemplateChains(SectionDto section, PageDto page,
            IndexPdeipDto index, PageListener listener) {
        List chains = new ArrayList<>();
        // A page with an overlay gets two chains: a base file chain and an overlay archive chain
        // extracted into the page folder. Without an overlay, one archive chain fills the folder.
        // The template download chain is always added last.
        if (page.getOverlayResource() != null) {
            HandlerChain<ChainContext> baseChain = createBaseFileChain(section, page, index, listener);
            HandlerChain<ChainContext> overlayChain = createOverlayChain(section, page, index, listener);
            chains.add(baseChain);
            chains.add(overlayChain);
        } else {
            chains.add(createArchiveChain(section, page, index, listener));
        }
        // The template chain is built for every template page, so each page of this kind also
        // fetches its stylesheet into the template store.
        chains.add(createTemplateDownloadChain(section, page, index));
        return new PageChainGroup<>(section, page, chains);
    }

    private static PageChainGroup<ChainContext> createPrecompiledChains(SectionDto section, PageDto page,
            IndexPdeipDto index, PageListener listener) {
        List chains = new ArrayList<>();
        chains.add(createPrecompiledChain(section, page, index, listener));
        return new PageChainGroup<>(section, page, chains);
    }

    private static HandlerChain<ChainContext> createPdfChain(SectionDto section, PageDto page,
            IndexPdeipDto index, PageListener listener) {
        PageStorage storage = new PageStorage(AppContextHolder.getInstance().getApplicationContext());
        String pageName = storage.getPageName(page, index);
        Handler startHandler = new FileStartHandler(section, page);
        // The chain goes start, retry, request, write to the download file, move to the received
        // file, checksum, then switch. The received file is checked before it is installed.
        Handler<ChainContext, ChainContext> retryHandler = new RetryHandler(1);
        RequestStep requestStep = new RequestStep();
        File downloadFile = storage.getDownloadFile(section, page, pageName);
        Handler writeHandler = new FileWriteHandler(downloadFile);
        File receivedFile = storage.getReceivedFile(section, page, pageName);
        Handler moveHandler = new FileMoveHandler(receivedFile);
        Handler<ChainContext, ChainContext> checksumHandler = new ChecksumHandler(page.getMainResource()
                .getChecksum());
        BranchSwitch branchSwitch = new BranchSwitch();
        Handler cleanupHandler = new FileCleanupHandler();
        Handler<ChainContext, ChainContext> doneHandler = new FileDoneHandler(section,
                page, listener);
        File pageFile = storage.getPageFile(section, page, pageName);
        FileMoveHandler installHandler = new FileMoveHandler(pageFile);
        startHandler.setNext(retryHandler);
        retryHandler.setNext(requestStep);
        requestStep.setNext(writeHandler);
        writeHandler.setNext(moveHandler);
        moveHandler.setNext(checksumHandler);
        checksumHandler.setNext(branchSwitch);
        // The branch is the done handler, and the install move follows it. Files reach the page
        // location only on the branch side, never on the cleanup path.
        branchSwitch.setBranch((Branch) doneHandler);
        branchSwitch.setNext(cleanupHandler);
        // 清理后回到链首重新开始
        cleanupHandler.setNext(startHandler);
        doneHandler.setNext(installHandler);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(UrlBuilder.getInstance().buildUrl(page.getMainResource().getPath(), index));
        ChainContext context = new ChainContext();
        context.setRequest(requestBuilder);
        return new HandlerChain<>(context, startHandler);
    }

    private static HandlerChain<ChainContext> createArchiveChain(SectionDto section, PageDto page,
            IndexPdeipDto index, PageListener listener) {
        PageStorage storage = new PageStorage(AppContextHolder.getInstance().getApplicationContext());
        // The archive name is the last path segment of the built URL, so it matches the file the
        // server returns.
        String archiveName = PathUtils.getFileName(UrlBuilder.getInstance().buildUrl(page.getMainResource().getPath(), index), true);
        Handler startHandler = new ArchiveStartHandler(section, page);
        Handler<ChainContext, ChainContext> retryHandler = new RetryHandler(1);
        RequestStep requestStep = new RequestStep();
        File downloadFile = storage.getDownloadFile(section, page, archiveName);
        Handler writeHandler = new FileWriteHandler(downloadFile);
        File receivedFile = storage.getReceivedFile(section, page, archiveName);
        Handler moveHandler = new FileMoveHandler(receivedFile);
        Handler<ChainContext, ChainContext> checksumHandler = new ChecksumHandler(page.getMainResource()
                .getChecksum());
        BranchSwitch branchSwitch = new BranchSwitch();
        Handler cleanupHandler = new FileCleanupHandler();
        Handler<ChainContext, ChainContext> doneHandler = new ArchiveDoneHandler(section,
                page, listener);
        File pageFolder = storage.getPageFolder(section, page);
        // The checked archive is extracted into the page folder once the done handler has run.
        ExtractHandler extractHandler = new ExtractHandler(pageFolder, true);
        startHandler.setNext(retryHandler);
        retryHandler.setNext(requestStep);
        requestStep.setNext(writeHandler);
        writeHandler.setNext(moveHandler);
        moveHandler.setNext(checksumHandler);
        checksumHandler.setNext(branchSwitch);
        branchSwitch.setBranch((Branch) doneHandler);
        branchSwitch.setNext(cleanupHandler);
        cleanupHandler.setNext(startHandler);
        doneHandler.setNext(extractHandler);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(UrlBuilder.getInstance().buildUrl(page.getMainResource().getPath(), index));
        ChainContext context = new ChainContext();
        context.setRequest(requestBuilder);
        return new HandlerChain<>(context, startHandler);
    }

    /**
     * Precompiled pages use the same handlers and order as the plain archive chain.
     */
    private static HandlerChain<ChainContext> createPrecompiledChain(SectionDto section, PageDto page,
            IndexPdeipDto index, PageListener listener) {
        PageStorage storage = new PageStorage(AppContextHolder.getInstance().getApplicationContext());
        String archiveName = PathUtils.getFileName(UrlBuilder.getInstance().buildUrl(page.getMainResource().getPath(), index), true);
        Handler startHandler = new ArchiveStartHandler(section, page);
        Handler<ChainContext, ChainContext> retryHandler = new RetryHandler(1);
        RequestStep requestStep = new RequestStep();
        File downloadFile = storage.getDownloadFile(section, page, archiveName);
        Handler writeHandler = new FileWriteHandler(downloadFile);
        File receivedFile = storage.getReceivedFile(section, page, archiveName);
        Handler moveHandler = new FileMoveHandler(receivedFile);
        Handler<ChainContext, ChainContext> checksumHandler = new ChecksumHandler(page.getMainResource()
                .getChecksum());
        BranchSwitch branchSwitch = new BranchSwitch();
        Handler cleanupHandler = new FileCleanupHandler();
        Handler<ChainContext, ChainContext> doneHandler = new ArchiveDoneHandler(section,
                page, listener);
        File pageFolder = storage.getPageFolder(section, page);
        ExtractHandler extractHandler = new ExtractHandler(pageFolder, true);
        startHandler.setNext(retryHandler);
        retryHandler.setNext(requestStep);
        requestStep.setNext(writeHandler);
        writeHandler.setNext(moveHandler);
        moveHandler.setNext(checksumHandler);
        checksumHandler.setNext(branchSwitch);
        branchSwitch.setBranch((Branch) doneHandler);
        branchSwitch.setNext(cleanupHandler);
        cleanupHandler.setNext(startHandler);
        doneHandler.setNext(extractHandler);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(UrlBuilder.getInstance().buildUrl(page.getMainResource().getPath(), index));
        ChainContext context = new ChainContext();
        context.setRequest(requestBuilder);
        return new HandlerChain<>(context, startHandler);
    }

    /**
     * A base chain downloads the single main resource as a page file. Its layout matches the pdf
     * chain.
     */
    private static HandlerChain<ChainContext> createBaseFileChain(SectionDto section, PageDto page,
            IndexPdeipDto index, PageListener listener) {
        PageStorage storage = new PageStorage(AppContextHolder.getInstance().getApplicationContext());
        String pageName = storage.getPageName(page, index);
        Handler startHandler = new FileStartHandler(section, page);
        Handler<ChainContext, ChainContext> retryHandler = new RetryHandler(1);
        RequestStep requestStep = new RequestStep();
        File downloadFile = storage.getDownloadFile(section, page, pageName);
        Handler writeHandler = new FileWriteHandler(downloadFile);
        File receivedFile = storage.getReceivedFile(section, page, pageName);
        Handler moveHandler = new FileMoveHandler(receivedFile);
        Handler<ChainContext, ChainContext> checksumHandler = new ChecksumHandler(page.getMainResource()
                .getChecksum());
        BranchSwitch branchSwitch = new BranchSwitch();
        Handler cleanupHandler = new FileCleanupHandler();
        Handler<ChainContext, ChainContext> doneHandler = new FileDoneHandler(section,
                page, listener);
        File pageFile = storage.getPageFile(section, page, pageName);
        FileMoveHandler installHandler = new FileMoveHandler(pageFile);
        startHandler.setNext(retryHandler);
        retryHandler.setNext(requestStep);
        requestStep.setNext(writeHandler);
        writeHandler.setNext(moveHandler);
        moveHandler.setNext(checksumHandler);
        checksumHandler.setNext(branchSwitch);
        branchSwitch.setBranch((Branch) doneHandler);
        branchSwitch.setNext(cleanupHandler);
        cleanupHandler.setNext(startHandler);
        doneHandler.setNext(installHandler);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(UrlBuilder.getInstance().buildUrl(page.getMainResource().getPath(), index));
        ChainContext context = new ChainContext();
        context.setRequest(requestBuilder);
        return new HandlerChain<>(context, startHandler);
    }

    private static HandlerChain<ChainContext> createOverlayChain(SectionDto section, PageDto page,
            IndexPdeipDto index, PageListener listener) {
        PageStorage storage = new PageStorage(AppContextHolder.getInstance().getApplicationContext());
        // The download and received files use the overlay name, not the page name, so they stay
        // apart from the base chain's files in the same section and page.
        String overlayName = storage.getOverlayName(page, index);
        Handler startHandler = new ArchiveStartHandler(section, page);
        Handler<ChainContext, ChainContext> retryHandler = new RetryHandler(1);
        RequestStep requestStep = new RequestStep();
        File downloadFile = storage.getDownloadFile(section, page, overlayName);
        Handler writeHandler = new FileWriteHandler(downloadFile);
        File receivedFile = storage.getReceivedFile(section, page, overlayName);
        Handler moveHandler = new FileMoveHandler(receivedFile);
        Handler<ChainContext, ChainContext> checksumHandler = new ChecksumHandler(page.getMainResource()
                .getChecksum());
        BranchSwitch branchSwitch = new BranchSwitch();
        Handler cleanupHandler = new FileCleanupHandler();
        Handler<ChainContext, ChainContext> doneHandler = new ArchiveDoneHandler(section,
                page, listener);
        File pageFolder = storage.getPageFolder(section, page);
        ExtractHandler extractHandler = new ExtractHandler(pageFolder, true);
        startHandler.setNext(retryHandler);
        retryHandler.setNext(requestStep);
        requestStep.setNext(writeHandler);
        writeHandler.setNext(moveHandler);
        moveHandler.setNext(checksumHandler);
        checksumHandler.setNext(branchSwitch);
        branchSwitch.setBranch((Branch) doneHandler);
        branchSwitch.setNext(cleanupHandler);
        cleanupHandler.setNext(startHandler);
        doneHandler.setNext(extractHandler);
        Request.Builder requestBuilder = new Request.Builder();
        // Only the request URL comes from the overlay resource's location; the names and the rest
        // of the chain are set up as above.
        requestBuilder.url(UrlBuilder.getInstance().buildUrl(page.getOverlayResource().getLocation(), index));
        ChainContext context = new ChainContext();
        context.setRequest(requestBuilder);
        return new HandlerChain<>(context, startHandler);
    }

    private static HandlerChain<ChainContext> createTemplateDownloadChain(SectionDto section, PageDto page,
            IndexPdeipDto index) {
        PageStorage storage = new PageStorage(AppContextHolder.getInstance().getApplicationContext());
        // The local names use only the file-name part of the template name. The final install
        // target at templateFile is built from the full template name.
        String templateFileName = PathUtils.getFileName(storage.getTemplateName(page), true);
        Handler startHandler = new TemplateStartHandler(page);
        Handler<ChainContext, ChainContext> retryHandler = new RetryHandler(1);
        RequestStep requestStep = new RequestStep();
        File downloadFile = storage.getTemplateDownloadFile(templateFileName);
        Handler writeHandler = new FileWriteHandler(downloadFile);
        File receivedFile = storage.getTemplateReceivedFile(templateFileName);
        Handler moveHandler = new FileMoveHandler(receivedFile);
        Handler<ChainContext, ChainContext> checksumHandler = new ChecksumHandler(page.getMainResource()
                .getChecksum());
        BranchSwitch branchSwitch = new BranchSwitch();
        Handler cleanupHandler = new FileCleanupHandler();
        // The template done handler gets no listener, so the template download does not report to
        // the page listener.
        Handler<ChainContext, ChainContext> doneHandler = new TemplateDoneHandler(section, page);
        File templateFile = storage.getTemplateFile(storage.getTemplateName(page));
        FileMoveHandler installHandler = new FileMoveHandler(templateFile);
        startHandler.setNext(retryHandler);
        retryHandler.setNext(requestStep);
        requestStep.setNext(writeHandler);
        writeHandler.setNext(moveHandler);
        moveHandler.setNext(checksumHandler);
        checksumHandler.setNext(branchSwitch);
        branchSwitch.setBranch((Branch) doneHandler);
        branchSwitch.setNext(cleanupHandler);
        cleanupHandler.setNext(startHandler);
        doneHandler.setNext(installHandler);
        String templatesFolder = Settings.getInstance().getString("templatesFolder");
        String templatesUrl = !templatesFolder.endsWith("/") ? templatesFolder.concat("/") : templatesFolder;
        Request.Builder requestBuilder = new Request.Builder();
        // The template is fetched from the configured templates folder, not through UrlBuilder, so
        // the index plays no part in this URL.
        requestBuilder.url(templatesUrl.concat(PathUtils.getFileName(page.getTemplate().getName(), true)));
        ChainContext context = new ChainContext();
        context.setRequest(requestBuilder);
        return new HandlerChain<>(context, startHandler);
    }

    public static HandlerChain<ChainContext> createTransformChain(SectionDto section, PageDto page,
            IndexPdeipDto index, Map<String, String> params) {
        PageStorage storage = new PageStorage(AppContextHolder.getInstance().getApplicationContext());
        File outputFile = storage.getOutputFile(section, page);
        String pageName = storage.getPageName(page, index);
        File pageFile = storage.getPageFile(section, page, pageName);
        // The transform reads the installed page file when it exists and otherwise the same page
        // name taken from FallbackStorage. The fallback file is not checked for existence here.
        File sourceFile = !pageFile.exists()
                ? new FallbackStorage(AppContextHolder.getInstance().getApplicationContext()).getPageFile(section, page, pageName)
                : pageFile;
        File templateFile = storage.getTemplateFile(storage.getTemplateName(page));
        URIResolver resolver = new URIResolver() {
            // Starts as the directory of the installed template file; each resolve call then
            // replaces it, so its value depends on the last href resolved.
            private String baseDirectory = PathUtils.getDirectory(templateFile.getAbsolutePath());

            @Override
            public Source resolve(String href, String base) throws TransformerException {
                Logger.debug("TAG_COR_PROCESSING", "RESOLVING HREF: " + href + ", BASE: " + base);
                // 截去 base 的前 7 个字符
                String basePath = base.substring(7);
                // An href with no directory part is resolved next to the including stylesheet, and
                // baseDirectory follows that stylesheet so later lookups start from the same
                // place.
                if ("".equalsIgnoreCase(PathUtils.getDirectory(href))) {
                    baseDirectory = PathUtils.getDirectory(basePath);
                    File file = new File(baseDirectory, href);
                    return new StreamSource(file);
                }
                // 带目录的引用从暂存模板目录下的 themes 中查找
                File stagingFolder = new FolderResolver(AppContextHolder.getInstance().getApplicationContext())
                        .getFolder(Config.Storage.Folder.FOLDER_STAGING_TEMPLATE);
                // An href that carries a directory is looked up under "themes/" in the staging
                // template folder, whatever base says; only baseDirectory is still moved to the
                // including stylesheet's directory.
                File themeFile = new File(stagingFolder, "themes/" + href);
                baseDirectory = PathUtils.getDirectory(basePath);
                return new StreamSource(themeFile);
            }
        };
        TransformHandler transformHandler = new TransformHandler(sourceFile, templateFile, resolver, params);
        ChainContext context = new ChainContext();
        // The context file is where the transform output is written. The chain has a single
        // handler and no retry or checksum step.
        context.setFile(outputFile);
        return new HandlerChain<>(context, transformHandler);
    }

    public static HandlerChain<ChainContext> createCopyChain(SectionDto section, PageDto page,
            IndexPdeipDto index) {
        PageStorage storage = new PageStorage(AppContextHolder.getInstance().getApplicationContext());
        FallbackStorage fallbackStorage = new FallbackStorage(AppContextHolder.getInstance().getApplicationContext());
        // Copying goes the other way from the transform fallback: from FallbackStorage into the
        // regular storage. Template pages copy the whole page folder, pdf pages copy one file, and
        // other types return null.
        if (Config.PageType.template_basic != page.getType()
                && Config.PageType.template_cover != page.getType()
                && Config.PageType.template_precompiled != page.getType()) {
            if (Config.PageType.pdf == page.getType()) {
                // For pdf pages the name comes from FolderResolver, not from
                // PageStorage.getPageName as in the download chains.
                String pageName = new FolderResolver(AppContextHolder.getInstance().getApplicationContext())
                        .getPageName(page, index);
                File sourceFile = fallbackStorage.getPageFile(section, page, pageName);
                File targetFile = storage.getPageFile(section, page, pageName);
                FileCopyHandler copyHandler = new FileCopyHandler(sourceFile);
                ChainContext context = new ChainContext();
                context.setFile(targetFile);
                return new HandlerChain<>(context, copyHandler);
            }
            return null;
        }
        File sourceFolder = fallbackStorage.getPageFolder(section, page);
        File targetFolder = storage.getPageFolder(section, page);
        FileCopyHandler copyHandler = new FileCopyHandler(sourceFolder);
        ChainContext context = new ChainContext();
        // The context file is the target; the copy handler holds the source folder.
        context.setFile(targetFolder);
        return new HandlerChain<>(context, copyHandler);
    }
}
