package com.belnodex.platform.cor.factory;

import android.content.Context;

import com.belnodex.platform.PathTranslator;
import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.conf.AppConstants.SectionKind;
import com.belnodex.platform.cor.cache.ProcessingItem;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.cache.page.update.ContentMetadataStep;
import com.belnodex.platform.cor.cache.page.update.ContentUpdateStep;
import com.belnodex.platform.cor.cache.page.update.PageCacheUpsert;
import com.belnodex.platform.cor.cache.page.update.ResourcesMetadataStep;
import com.belnodex.platform.cor.cache.page.update.ResourcesUpdateStep;
import com.belnodex.platform.cor.cache.page.update.TemplateMetadataStep;
import com.belnodex.platform.cor.cache.transform.xslt.XsltStep;
import com.belnodex.platform.cor.execution.CommandRunner;
import com.belnodex.platform.cor.file.ops.FileCopyHandler;
import com.belnodex.platform.cor.file.ops.FileMoveHandler;
import com.belnodex.platform.cor.file.ops.FileOverwriteHandler;
import com.belnodex.platform.cor.handlers.NotModifiedCheckHandler;
import com.belnodex.platform.cor.net.download.FileDownloadHandler;
import com.belnodex.platform.cor.step.file.copy.FileCopyStep;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.IndexPdeipDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.HistoryEntry;
import com.belnodex.platform.net.request.BaseRequest.DownloadResult;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.belnodex.platform.storage2.ThemeFiles;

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
    public static CommandRunner<ProcessingState> buildPageChain(SectionDto section, PageDto page,
            IndexPdeipDto index, HistoryEntry parent) {
        // Both template types share one build path; pdf gets a single chain, precompiled gets its
        // own chains, and every other type yields null, which callers must handle.
        SectionKind type = page.getType();
        List<ProcessingItem<ProcessingState>> chains = new ArrayList<>();
        if (SectionKind.template_basic != type && SectionKind.template_cover != type) {
            if (SectionKind.pdf == type) {
                chains.add(createContentChain(section, page, index, parent));
            } else if (SectionKind.template_precompiled == type) {
                createPrecompiledChains(section, page, index, parent, chains);
            } else {
                return null;
            }
        } else {
            createTemplateChains(section, page, index, parent, chains);
        }
        CommandRunner<ProcessingState> runner = new CommandRunner<>(section, page, chains);
        runner.setIndex(index);
        return runner;
    }

    private static void createTemplateChains(SectionDto section, PageDto page, IndexPdeipDto index,
            HistoryEntry parent, List<ProcessingItem<ProcessingState>> chains) {
        // The template download chain goes first, so each page of this kind has its stylesheet
        // in the template store before its content is transformed.
        chains.add(createTemplateDownloadChain(section, page));
        createPrecompiledChains(section, page, index, parent, chains);
    }

    /**
     * A content chain, then a resources chain when the page has resources.
     */
    private static void createPrecompiledChains(SectionDto section, PageDto page, IndexPdeipDto index,
            HistoryEntry parent, List<ProcessingItem<ProcessingState>> chains) {
        chains.add(createContentChain(section, page, index, parent));
        if (page.getResources() != null) {
            chains.add(createResourcesChain(section, page, index, parent));
        }
    }

    /**
     * Stored validators, conditional download, stop on 304, the file into the page's staging
     * folder, then the new validators stored, so they are kept only for a file that is in place.
     */
    private static ProcessingItem<ProcessingState> createContentChain(SectionDto section, PageDto page,
            IndexPdeipDto index, HistoryEntry parent) {
        ThemeFiles storage = new ThemeFiles(getContext());
        String pageName = storage.getPageFileName(page, index);
        return createChain(PathTranslator.getInstance().translate(page.getContent().getUrl(), index),
                new ContentMetadataStep(section, page),
                new FileDownloadHandler(1),
                new NotModifiedCheckHandler(),
                new FileMoveHandler(storage.getPreProductionPageFile(section, page, pageName)),
                new ContentUpdateStep(section, page, parent));
    }

    /**
     * The resources archive is received in the download folder and extracted into the page's
     * staging folder.
     */
    private static ProcessingItem<ProcessingState> createResourcesChain(SectionDto section, PageDto page,
            IndexPdeipDto index, HistoryEntry parent) {
        ThemeFiles storage = new ThemeFiles(getContext());
        String url = PathTranslator.getInstance().translate(page.getResources().getSource(), index);
        return createChain(url,
                new ResourcesMetadataStep(section, page),
                new FileDownloadHandler(1),
                new NotModifiedCheckHandler(),
                new FileMoveHandler(storage.getDownloadPageFile(section, page, FsUtils.getFileName(url, true))),
                new FileCopyStep(storage.getDownloadPageDir(section, page), true),
                new ResourcesUpdateStep(section, page, parent));
    }

    /**
     * The template is fetched from the configured templates folder, so the index plays no part in
     * this URL, and installed in the template store shared by every page.
     */
    private static ProcessingItem<ProcessingState> createTemplateDownloadChain(SectionDto section, PageDto page) {
        String templateFileName = FsUtils.getFileName(page.getTemplate().getPath(), true);
        String templatesFolder = PlatformState.getInstance().getConfigProp("templatesFolder");
        String templatesUrl = !templatesFolder.endsWith("/") ? templatesFolder.concat("/") : templatesFolder;
        return createChain(templatesUrl.concat(templateFileName),
                new TemplateMetadataStep(page),
                new FileDownloadHandler(1),
                new NotModifiedCheckHandler(),
                new FileMoveHandler(new ThemeFiles(getContext()).getTemplateFile(templateFileName)),
                new PageCacheUpsert(section, page));
    }

    /**
     * Links the steps in the order given; the first one gets a request for the url.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static ProcessingItem<ProcessingState> createChain(String url, ProcessingStep... steps) {
        for (int i = 1; i < steps.length; i++) {
            steps[i - 1].setNext(steps[i]);
        }
        DownloadResult request = new DownloadResult();
        request.setUrl(url);
        ProcessingState state = new ProcessingState();
        state.setRequest(request);
        return new ProcessingItem<ProcessingState>(state, steps[0]);
    }

    public static ProcessingItem<ProcessingState> createXslChain(SectionDto section, PageDto page,
            IndexPdeipDto index, Map<String, String> params) {
        ThemeFiles storage = new ThemeFiles(getContext());
        // The transform reads the page data received in the staging folder and writes the page's
        // htm file beside it.
        File outputFile = storage.getPreProductionHtmlFile(section, page);
        File sourceFile = storage.getPreProductionPageFile(section, page, storage.getPageFileName(page, index));
        File templateFile = storage.getTemplateFile(FsUtils.getFileName(page.getTemplate().getPath(), true));
        URIResolver resolver = new URIResolver() {
            // Starts as the directory of the installed template file; each resolve call then
            // replaces it, so its value depends on the last href resolved.
            private String baseDirectory = FsUtils.getParentPath(templateFile.getAbsolutePath());

            @Override
            public Source resolve(String href, String base) throws TransformerException {
                Logger.debug("TAG_COR_PROCESSING", "RESOLVING HREF: " + href + ", BASE: " + base);
                // 截去 base 的前 7 个字符
                String basePath = base.substring(7);
                // An href with no directory part is resolved next to the including stylesheet, and
                // baseDirectory follows that stylesheet so later lookups start from the same
                // place.
                if ("".equalsIgnoreCase(FsUtils.getParentPath(href))) {
                    baseDirectory = FsUtils.getParentPath(basePath);
                    File file = new File(baseDirectory, href);
                    return new StreamSource(file);
                }
                // 带目录的引用从暂存模板目录下的 themes 中查找
                File stagingFolder = storage.getFolder(AppConstants.Folders.Folder.FOLDER_STAGING_TEMPLATE);
                // An href that carries a directory is looked up under "themes/" in the staging
                // template folder, whatever base says; only baseDirectory is still moved to the
                // including stylesheet's directory.
                File themeFile = new File(stagingFolder, "themes/" + href);
                baseDirectory = FsUtils.getParentPath(basePath);
                return new StreamSource(themeFile);
            }
        };
        XsltStep transformStep = new XsltStep(sourceFile, templateFile, resolver, params);
        ProcessingState state = new ProcessingState();
        // The state file is where the transform output is written. The chain has a single step
        // and no retry or checksum step.
        state.setFile(outputFile);
        return new ProcessingItem<ProcessingState>(state, transformStep);
    }

    public static ProcessingItem<ProcessingState> createFileChain(SectionDto section, PageDto page,
            IndexPdeipDto index) {
        ThemeFiles staging = new ThemeFiles(getContext());
        LocalPageLoader storage = new LocalPageLoader(getContext());
        // Files go from the staging folder into production. Template pages move the whole page
        // folder, pdf pages copy one file, and other types return null.
        ProcessingState state = new ProcessingState();
        if (SectionKind.template_basic != page.getType()
                && SectionKind.template_cover != page.getType()
                && SectionKind.template_precompiled != page.getType()) {
            if (SectionKind.pdf == page.getType()) {
                String pageName = staging.getPageFileName(page, index);
                state.setFile(staging.getPreProductionPageFile(section, page, pageName));
                return new ProcessingItem<ProcessingState>(state,
                        new FileCopyHandler(storage.getNamedPageFile(section, page, pageName)));
            }
            return null;
        }
        // The state file is the source; the handler holds the target folder.
        state.setFile(staging.getDownloadPageDir(section, page));
        return new ProcessingItem<ProcessingState>(state, new FileOverwriteHandler(
                storage.getPageDir(section.getGroupId(), section.getId(), page.getId())));
    }

    private static Context getContext() {
        return AppContext.getInstance().getApplicationContext();
    }
}
