/*
 * Supplies the page fragments of one section to a pager, choosing a fragment kind by each page's
 * type and pointing it at the page's local file or translated remote URL. Fragments are kept in a
 * SparseArray keyed by position, filled by getItem and instantiateItem and emptied by destroyItem,
 * so getFragment returns a page only while the pager holds it. getItemPosition makes the pager
 * rebuild PDF reader pages after notifyDataSetChanged, while other pages stay in place. The page
 * list and count come from the section given at construction.
 */
package it.rcs.verticali.section.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.belnodex.platform.PathTranslator;
import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.fragment.PdfFragment;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.belnodex.platform.model.dto.BelnoDexLocalUrlDto;
import com.belnodex.platform.model.dto.BelnoDexRemoteUrlDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import it.rcs.verticali.account.ArchiveFragment;
import it.rcs.verticali.section.fragment.SectionWebFragment;

import java.io.File;
import java.util.HashMap;

public class PageFragmentAdapter extends FragmentStatePagerAdapter {

    public static String tag = PageFragmentAdapter.class.getName();

    private Context context;
    private SectionDto section;
    private final SparseArray<Fragment> fragments;
    /**
     * Passed to every SectionWebFragment made here; the three-argument constructor leaves it
     * false.
     */
    private boolean resolvePath;

    public PageFragmentAdapter(FragmentManager fm, Context context, SectionDto section) {
        super(fm);
        this.fragments = new SparseArray<>();
        this.context = context;
        this.section = section;
    }

    public PageFragmentAdapter(FragmentManager fm, Context context, SectionDto section, boolean resolvePath) {
        super(fm);
        this.fragments = new SparseArray<>();
        this.context = context;
        this.section = section;
        this.resolvePath = resolvePath;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Dropping the entry keeps getFragment from returning a fragment the pager has released.
        fragments.remove(position);
    }

    /**
     * A section made again with its saved state (the section pager's second lap) gets its pages
     * back from that state, not from getItem: they are kept here too.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        storeFragment(position, fragment);
        return fragment;
    }

    /**
     * Returns null for a position that is not currently instantiated.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // recupero dei dati della sezione
        Fragment fragment = null;
        // position indexes section.getPages() directly, so it must be below getCount().
        PageDto page = section.getPages().get(position);
        if (AppConstants.SectionKind.template_basic == page.getType()) { // gestione offline
            fragment = createTemplateFragment(section, page);
            storeFragment(position, fragment);
        } else if (AppConstants.SectionKind.pdf == page.getType()) {
            fragment = createPdfFragment(section, page);
            storeFragment(position, fragment);
        } else if (AppConstants.SectionKind.webview == page.getType()) {
            // Remote pages get a header map and a URL translated against the platform's current
            // pdeip; the local kinds instead resolve a file through LocalPageLoader.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            fragment = createWebFragment(PathTranslator.getInstance().translate(page.getContent().getUrl(), PlatformState.getInstance().getPdeip()), headers);
            storeFragment(position, fragment);
        } else if (AppConstants.SectionKind.template_precompiled == page.getType()) {
            fragment = createPrecompiledFragment(section, page);
            storeFragment(position, fragment);
        } else if (AppConstants.SectionKind.native_view == page.getType()) {
            // A native page shows the app's native screen, the archive; an unlisted type gives null.
            PathTranslator.getInstance().translate(page.getContent().getUrl(), PlatformState.getInstance().getPdeip());
            fragment = ArchiveFragment.newInstance();
            storeFragment(position, fragment);
        }
        return fragment;
    }

    private Fragment createWebFragment(String url, HashMap<String, String> headers) {
        BelnoDexRemoteUrlDto dto = new BelnoDexRemoteUrlDto(url);
        dto.setHeaders(headers);
        return SectionWebFragment.newInstance(dto, true, PlatformState.getInstance().indexOfSection(section.getId()), resolvePath);
    }

    private Fragment createPdfFragment(SectionDto sectionDto, PageDto pageDto) {
        LocalPageLoader loader = new LocalPageLoader(context);
        // The file name is derived from the page and the current pdeip, then resolved by the
        // loader for this section and page.
        File localFile = loader.getNamedPageFile(sectionDto, pageDto, loader.getPageFileName(pageDto, PlatformState.getInstance().getPdeip()));
        // The SDK's single-PDF reader; the plain page stands in while the SDK is not initialized.
        try {
            return com.lansano.config.PublicationManager.getInstance().loadIssueByName("", 1, localFile.getAbsolutePath(), null);
        } catch (Exception e) {
            return PdfFragment.newInstance(localFile.getAbsolutePath());
        }
    }

    private Fragment createTemplateFragment(SectionDto sectionDto,PageDto pageDto) {
       LocalPageLoader loader = new LocalPageLoader(context);
        File localIndexFile = loader.getPageHtmlFile(sectionDto, pageDto);
        // Each web fragment gets its section's index in the full platform list.
        int sectionIndex = PlatformState.getInstance().indexOfSection(sectionDto.getId());
       // Template pages load the page's HTML file and pass true as the second flag; precompiled
       // pages below load the stored page file and pass false.
       return SectionWebFragment.newInstance(new BelnoDexLocalUrlDto(localIndexFile.getAbsolutePath()), true, sectionIndex, resolvePath);
    }

    private Fragment createPrecompiledFragment(SectionDto sectionDto, PageDto pageDto) {
        LocalPageLoader loader = new LocalPageLoader(context);
        File localFile = loader.getStoredPageFile(sectionDto, pageDto);
        return SectionWebFragment.newInstance(new BelnoDexLocalUrlDto(localFile.getAbsolutePath()), false, PlatformState.getInstance().indexOfSection(sectionDto.getId()),resolvePath);
    }

    /** A PDF page is made again when its section changes: its file may have arrived since. */
    @Override
    public int getItemPosition(Object object) {
        // Only the SDK reader class matches. The PdfFragment made as a fallback in
        // createPdfFragment is a different class and keeps its place.
        return object instanceof com.lansano.pdf.view2.PdfFragment ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        // The count reads the live page list of the section passed in.
        return section.getPages().size();
    }

    /**
     * Overwrites any entry at the same position; getItem and instantiateItem may both store the
     * same fragment.
     */
    private void storeFragment(int position, Fragment fragment) {
        fragments.put(position, fragment);
    }

}
